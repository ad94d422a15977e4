/*
 * Holds one reading from an inverter, stored through SugarRecord and linked to the Inverter it
 * came from. parseData builds a reading from a raw packet: it checks two marker bytes, then scales
 * fields read with getInt at fixed offsets. getInfo turns the stored values into label and text
 * pairs for display, folding per-phase values into one entry when phases two and three are both
 * zero. getGraphableProperty maps the names listed by getGraphableProperties back to numbers for
 * charting. totalEnergy corrects the lifetime counter by the inverter's energyZero offset.
 */
package com.brireria.trannergymonitor.model

import com.orm.SugarRecord
import com.brireria.trannergymonitor.util.getInt

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

class InverterInfo : SugarRecord() {
    var inverter: Inverter? = null
    /**
     * Milliseconds since the epoch, set by parseData from the local clock at parse time rather
     * than from the packet.
     */
    var timestamp: Long = 0

    // DMU
    var temperature = 0f // °C

    // Input
    var uIn1 = 0f // Voltage
    var uIn2 = 0f
    var uIn3 = 0f
    var iIn1 = 0f // Amperage
    var iIn2 = 0f
    var iIn3 = 0f

    // Output
    var uOut1 = 0f // Voltage
    var uOut2 = 0f
    var uOut3 = 0f
    var iOut1 = 0f // Amperage
    var iOut2 = 0f
    var iOut3 = 0f
    var pOut1 = 0 // Power
    var pOut2 = 0
    var pOut3 = 0

    var fOut = 0f // Frequency

    // Other
    var serialNumber = ""
    var eTotal = 0f // Energy
    var eToday = 0f

    /**
     * Lifetime energy minus the owning inverter's energyZero, so eTotal 1234.5 with energyZero
     * 1000 gives 234.5; without an inverter or an offset it is eTotal unchanged.
     */
    val totalEnergy
        get() = if (inverter?.energyZero != null) eTotal - inverter!!.energyZero!! else eTotal

    /**
     * Unnumbered names alias phase 1, wattage is widened from Int, and an unknown name yields -1f;
     * each name from getGraphableProperties has a branch here.
     */
    fun getGraphableProperty(prop: String): Float =
        when (prop) {
            "input_voltage" -> uIn1
            "input_voltage_1" -> uIn1
            "input_voltage_2" -> uIn2
            "input_voltage_3" -> uIn3
            "input_amperage" -> iIn1
            "input_amperage_1" -> iIn1
            "input_amperage_2" -> iIn2
            "input_amperage_3" -> iIn3
            "output_voltage" -> uOut1
            "output_voltage_1" -> uOut1
            "output_voltage_2" -> uOut2
            "output_voltage_3" -> uOut3
            "output_amperage" -> iOut1
            "output_amperage_1" -> iOut1
            "output_amperage_2" -> iOut2
            "output_amperage_3" -> iOut3
            "output_wattage" -> pOut1.toFloat()
            "output_wattage_1" -> pOut1.toFloat()
            "output_wattage_2" -> pOut2.toFloat()
            "output_wattage_3" -> pOut3.toFloat()
            "output_frequency" -> fOut

            "energy_total" -> totalEnergy
            "energy_today" -> eToday

            "temperature" -> temperature
            else -> -1f
        }

    /**
     * Entries come out in a fixed order: timestamp, serial, temperature, energy, then input and
     * output voltage and amperage, frequency and wattage; String.format uses the default locale,
     * so the decimal separator can vary.
     */
    fun getInfo(): List<Pair<String, String>> {
        val list = ArrayList<Pair<String, String>>()

        val date = Date(timestamp)
        list.add(
            Pair(
                "timestamp",
                SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date)
            )
        )

        list.add(Pair("serial_number", serialNumber))
        list.add(Pair("temperature", String.format("%.1f °C", temperature)))

        list.add(Pair("energy_total", String.format("%.1f kWh", totalEnergy)))
        list.add(Pair("energy_today", String.format("%.1f kWh", eToday)))

        // When phases 2 and 3 are both zero only an unnumbered key is added; otherwise phase 1
        // always gets a _1 key and the other phases appear only if nonzero, so uIn1=230, uIn2=0,
        // uIn3=231 gives input_voltage_1 and input_voltage_3. Each group below repeats this rule.
        if (uIn2 == 0f && uIn3 == 0f)
            list.add(Pair("input_voltage", String.format("%.1f V", uIn1)))
        else {
            list.add(Pair("input_voltage_1", String.format("%.1f V", uIn1)))
            if (uIn2 != 0f) list.add(Pair("input_voltage_2", String.format("%.1f V", uIn2)))
            if (uIn3 != 0f) list.add(Pair("input_voltage_3", String.format("%.1f V", uIn3)))
        }
        if (iIn2 == 0f && iIn3 == 0f)
            list.add(Pair("input_amperage", String.format("%.1f A", iIn1)))
        else {
            list.add(Pair("input_amperage_1", String.format("%.1f A", iIn1)))
            if (iIn2 != 0f) list.add(Pair("input_amperage_2", String.format("%.1f A", iIn2)))
            if (iIn3 != 0f) list.add(Pair("input_amperage_3", String.format("%.1f A", iIn3)))
        }

        if (uOut2 == 0f && uOut3 == 0f)
            list.add(Pair("output_voltage", String.format("%.1f V", uOut1)))
        else {
            list.add(Pair("output_voltage_1", String.format("%.1f V", uOut1)))
            if (uOut2 != 0f) list.add(Pair("output_voltage_2", String.format("%.1f V", uOut2)))
            if (uOut3 != 0f) list.add(Pair("output_voltage_3", String.format("%.1f V", uOut3)))
        }
        if (iOut2 == 0f && iOut3 == 0f)
            list.add(Pair("output_amperage", String.format("%.1f A", iOut1)))
        else {
            list.add(Pair("output_amperage_1", String.format("%.1f A", iOut1)))
            if (iOut2 != 0f) list.add(Pair("output_amperage_2", String.format("%.1f A", iOut2)))
            if (iOut3 != 0f) list.add(Pair("output_amperage_3", String.format("%.1f A", iOut3)))
        }
        // Frequency has no per-phase split and keeps two decimals.
        list.add(Pair("output_frequency", String.format("%.2f Hz", fOut)))

        // Wattage is an Int, so it prints without decimals under the same folding rule.
        if (pOut2 == 0 && pOut3 == 0)
            list.add(Pair("output_wattage", "$pOut1 W"))
        else {
            list.add(Pair("output_wattage_1", "$pOut1 W"))
            if (pOut2 != 0) list.add(Pair("output_wattage_2", "$pOut2 W"))
            if (pOut3 != 0) list.add(Pair("output_wattage_3", "$pOut3 W"))
        }

        return list
    }

    companion object {
        /**
         * Returns null when the marker bytes at offsets 0 and 12 do not match; otherwise each
         * measurement is read from a fixed byte offset.
         */
        fun parseData(bytes: ByteArray, inverter: Inverter): InverterInfo? {
            if (bytes[0] != 0x68.toByte() || bytes[12] != 0x81.toByte()) return null

            val info = InverterInfo()
            info.inverter = inverter
            info.timestamp = System.currentTimeMillis()

            // Offsets 15 to 30 inclusive, 16 bytes, become the serial number as UTF-8 text, with
            // no trimming.
            info.serialNumber = bytes.sliceArray(IntRange(15, 30)).toString(Charsets.UTF_8)

            // These readings are scaled by 0.1, so a raw 2305 gives 230.5.
            info.temperature = getInt(bytes, 31, 2) * .1f // In Celsius

            info.uIn1 = getInt(bytes, 33, 2) * .1f // Voltage
            info.uIn2 = getInt(bytes, 35, 2) * .1f
            info.uIn3 = getInt(bytes, 37, 2) * .1f
            info.iIn1 = getInt(bytes, 39, 2) * .1f // Amperage
            info.iIn2 = getInt(bytes, 41, 2) * .1f
            info.iIn3 = getInt(bytes, 43, 2) * .1f

            info.iOut1 = getInt(bytes, 45, 2) * .1f // Amperage
            info.iOut2 = getInt(bytes, 47, 2) * .1f
            info.iOut3 = getInt(bytes, 49, 2) * .1f
            info.uOut1 = getInt(bytes, 51, 2) * .1f // Voltage
            info.uOut2 = getInt(bytes, 53, 2) * .1f
            info.uOut3 = getInt(bytes, 55, 2) * .1f

            val fOut = getInt(bytes, 57, 2) * .01f // Frequency
            // When byte 14 equals 0x06, a value between 0 and 10 is multiplied by ten: raw 500
            // scales to 5.0 and is stored as 50.0. Otherwise the scaled value is kept.
            info.fOut = if (bytes[14] == (0x06).toByte() && (fOut > 0 && fOut < 10)) fOut * 10 else fOut

            // Power is stored as the raw integer, with no scaling.
            info.pOut1 = getInt(bytes, 59, 2) // Power
            info.pOut2 = getInt(bytes, 61, 2)
            info.pOut3 = getInt(bytes, 63, 2)

            // Today's energy uses a 0.01 scale and the total uses 0.1, so a raw 12345 gives 123.45
            // and 1234.5 kWh respectively.
            info.eToday = getInt(bytes, 69, 2) * .01f // Energy (kWh)
            info.eTotal = getInt(bytes, 71, 4) * .1f

            return info
        }

        /**
         * Names offered for charting; getGraphableProperty has a branch for each of them.
         */
        fun getGraphableProperties() = listOf(
            "temperature",
            "energy_total",
            "energy_today",
            "input_voltage",
            "input_voltage_1",
            "input_voltage_2",
            "input_voltage_3",
            "input_amperage",
            "input_amperage_1",
            "input_amperage_2",
            "input_amperage_3",
            "output_voltage",
            "output_voltage_1",
            "output_voltage_2",
            "output_voltage_3",
            "output_amperage",
            "output_amperage_1",
            "output_amperage_2",
            "output_amperage_3",
            "output_frequency",
            "output_wattage",
            "output_wattage_1",
            "output_wattage_2",
            "output_wattage_3"
        )
    }
}
