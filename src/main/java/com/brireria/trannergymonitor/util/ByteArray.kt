package com.brireria.trannergymonitor.util

import java.math.BigInteger

/**
 * Read byte array as int
 */
fun getInt(array: ByteArray, start: Int, bytes: Int): Int {
    // Reads bytes start..start+bytes-1, e.g. getInt(array, 2, 2) takes indices 2 and 3.
    return array.sliceArray(IntRange(start, bytes + start - 1)).toInt()
}

/**
 * Convert byte array to int
 */
fun ByteArray.toInt(): Int {
    // Big-endian and signed: byte 0x80 gives -128, and more than four bytes keep only the low 32
    // bits.
    return BigInteger(this).toInt()
}
