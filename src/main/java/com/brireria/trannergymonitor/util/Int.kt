package com.brireria.trannergymonitor.util

import java.nio.ByteBuffer

/**
 * Recreate int as byte array
 */
fun toByteArray(value: Int): ByteArray {
    // Big-endian four bytes, so 1 becomes [0, 0, 0, 1].
    return ByteBuffer.allocate(4).putInt(value).array()
}
