/*
 * Unit-tests InverterInfo.parseData on 75-byte frames built in the test, with no Android runtime.
 * frame() sets the start byte, the control byte and the serial at offset 15, then writes each
 * given field big-endian at its offset. The tests check which frames are rejected and how each raw
 * field is scaled.
 */
package com.brireria.trannergymonitor

import com.brireria.trannergymonitor.model.Inverter
import com.brireria.trannergymonitor.model.InverterInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules InverterInfo.parseData reads a value frame by. */
class InverterInfoParseTest {
    private val inverter = Inverter()

    /** A 75-byte frame with these big-endian fields at their offsets. */
    private fun frame(vararg fields: Pair<Int, Int>, size: Int = 2) = ByteArray(75).apply {
        // Bytes 0 and 12 are the ones whose values decide rejection; the first test changes each
        // of them in turn.
        this[0] = 0x68
        this[12] = 0x81.toByte()
        "NLDN302013720001".toByteArray().copyInto(this, 15)
        for ((offset, value) in fields) {
            // Most significant byte first: 385 with size 2 gives 0x01 at the offset and 0x81 at
            // the next byte.
            for (i in 0 until size) this[offset + i] = (value shr (8 * (size - 1 - i))).toByte()
        }
    }

    @Test
    fun framesWithAWrongStartOrControlByteAreRejected() {
        assertNull(InverterInfo.parseData(frame().apply { this[0] = 0x69 }, inverter))
        assertNull(InverterInfo.parseData(frame().apply { this[12] = 0x80.toByte() }, inverter))
    }

    @Test
    fun fieldsAreScaledToTheirUnits() {
        val info = InverterInfo.parseData(
            frame(31 to 385, 33 to 3204, 39 to 48, 45 to 61, 51 to 2312, 57 to 5001, 59 to 1410, 69 to 852), inverter
        )!!
        assertEquals("NLDN302013720001", info.serialNumber)
        assertEquals(38.5f, info.temperature, 1e-4f)
        assertEquals(320.4f, info.uIn1, 1e-3f)
        assertEquals(4.8f, info.iIn1, 1e-4f)
        assertEquals(6.1f, info.iOut1, 1e-4f)
        assertEquals(231.2f, info.uOut1, 1e-3f)
        assertEquals(50.01f, info.fOut, 1e-3f)
        assertEquals(1410, info.pOut1)
        assertEquals(8.52f, info.eToday, 1e-4f)
        // eTotal is read from four bytes at offset 71, and 15204 tenths gives 1520.4.
        val total = InverterInfo.parseData(frame(71 to 15204, size = 4), inverter)!!
        assertEquals(1520.4f, total.eTotal, 1e-3f)
    }

    @Test
    fun aLowFrequencyIsTenfoldOnlyWhenByte14Is6() {
        val frequency = frame(57 to 500)
        assertEquals(5.0f, InverterInfo.parseData(frequency, inverter)!!.fOut, 1e-4f)
        // Setting byte 14 to 6 makes the same raw 500 read as 50.0 instead of 5.0.
        frequency[14] = 0x06
        assertEquals(50.0f, InverterInfo.parseData(frequency, inverter)!!.fOut, 1e-4f)
    }
}
