/*
 * Checks the inverter info screen and provides helpers that the other test files share.
 * savedInverter stores an Inverter record, storeReadings writes readings for it into the past,
 * openInfo opens the screen as the app does and waits for its content, and row finds one value
 * row. The tests compare what the screen shows with the values of the device StandInInverter
 * describes, with stored readings when no answer comes, and with the energy offset that a long
 * press sets.
 */
package com.brireria.trannergymonitor

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.brireria.trannergymonitor.activity.InverterInfoActivity
import com.brireria.trannergymonitor.controller.InverterController
import com.brireria.trannergymonitor.model.Inverter
import com.brireria.trannergymonitor.model.InverterInfo
import com.brireria.trannergymonitor.view.InverterInfoView
import com.brireria.trannergymonitor.view.PrefixSuffixTextView
import com.orm.SugarRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/**
 * The inverter is saved before it is returned, so readings can refer to it.
 */
fun savedInverter(serial: String, ip: String) = Inverter().apply { serialNumber = serial; this.ip = ip }.also { it.save() }

/** Stores readings of this inverter with these energy totals, a second apart up to [at]. */
fun Inverter.storeReadings(vararg energyTotals: Float, at: Long = System.currentTimeMillis()) {
    energyTotals.forEachIndexed { i, total ->
        InverterInfo().apply {
            inverter = this@storeReadings
            // Timestamps step back one second per reading and end one second before at: three
            // totals at t give t-3000, t-2000 and t-1000.
            timestamp = at - (energyTotals.size - i) * 1000L
            // This serial differs from the inverter's, so the tests can tell stored readings from
            // fetched ones.
            serialNumber = "STORED"
            eTotal = total
            // Output power of 100, 200 and so on by index, which the detail test's line points are
            // compared against.
            pOut1 = 100 * (i + 1)
        }.save()
    }
}

/** The info screen opened as the app opens it, after its first fetch. */
fun openInfo(serial: String): InverterInfoActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), InverterInfoActivity::class.java).putExtra("INVERTER", serial)
    val screen = Robolectric.buildActivity(InverterInfoActivity::class.java, intent).setup().get()
    // Waits up to 15 seconds of real time for the content view, which the tests here expect to
    // become visible whether or not the device answers.
    runUntil(15000) { screen.findViewById<View>(R.id.content).visibility == View.VISIBLE }
    return screen
}

fun InverterInfoActivity.row(id: Int) = findViewById<InverterInfoView>(id)

@RunWith(RobolectricTestRunner::class)
class InverterInfoTest {
    @Test
    fun showsTheDevicesValuesAndStoresThem() {
        // The record uses the device's IP, so the fetch reaches it.
        savedInverter(StandInInverter["SERIAL"], StandInInverter["DEVICE_IP"])
        val screen = openInfo(StandInInverter["SERIAL"])

        // The one fetched reading is stored as the only InverterInfo record.
        assertEquals(1, SugarRecord.count<InverterInfo>(InverterInfo::class.java))
        assertEquals(StandInInverter["INVERTER_ID"], screen.findViewById<TextView>(R.id.serial_number).text)
        assertTrue(screen.findViewById<TextView>(R.id.timestamp).text.isNotBlank())
        assertEquals(StandInInverter["TEMPERATURE"], screen.findViewById<PrefixSuffixTextView>(R.id.temperature).text)
        val shown = mapOf(
            R.id.input_voltage to "INPUT_VOLTAGE", R.id.input_amperage to "INPUT_CURRENT",
            R.id.output_voltage to "OUTPUT_VOLTAGE", R.id.output_amperage to "OUTPUT_CURRENT",
            R.id.output_frequency to "FREQUENCY"
        )
        shown.forEach { (id, key) -> assertEquals(key, StandInInverter[key], screen.row(id).value) }
        // The device's energy counters grow while it runs
        for ((id, key) in mapOf(R.id.energy_total to "ENERGY_TOTAL", R.id.energy_today to "ENERGY_TODAY")) {
            // The counters may grow between the file's value and the read, so the check allows a
            // window from just above -0.1 to under 0.5.
            val grown = screen.row(id).value!!.toFloat() - StandInInverter[key].toFloat()
            assertTrue(key, grown > -0.1f && grown < 0.5f)
        }
        // The wattage is volts times amps rounded to a whole number; for example, 230.0 V times
        // 6.1 A gives 1403.
        val watts = (StandInInverter["OUTPUT_VOLTAGE"].toFloat() * StandInInverter["OUTPUT_CURRENT"].toFloat()).let { Math.round(it) }
        assertEquals("$watts", screen.row(R.id.output_wattage).value)
    }

    @Test
    fun withoutAnAnswerShowsTheLastStoredReading() {
        // No reading is fetched under serial 1111, so the screen shows the latest stored total,
        // 1502.7, and the record count stays at 2.
        savedInverter("1111", StandInInverter["DEVICE_IP"]).storeReadings(1490.1f, 1502.7f)
        val screen = openInfo("1111")

        assertEquals("1502.7", screen.row(R.id.energy_total).value)
        assertEquals(2, SugarRecord.count<InverterInfo>(InverterInfo::class.java))
        assertTrue("No info received from the inverter" in screen.window.decorView.texts())
    }

    @Test
    fun resettingTheEnergyTotalCountsFromZero() {
        savedInverter("2222", "127.0.0.1").storeReadings(1520.4f)
        val screen = openInfo("2222")
        val longPress = { (screen.row(R.id.energy_total).parent as View).performLongClick() }

        longPress()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.NEGATIVE).performClick()
        // Declining the dialog keeps the shown total.
        assertEquals("1520.4", screen.row(R.id.energy_total).value)

        longPress()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // After confirming, 1520.4 becomes the inverter's energyZero, and the shown total counts
        // from it as 0.0.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("0.0", screen.row(R.id.energy_total).value)
        assertEquals(1520.4f, InverterController.getInverter("2222")!!.energyZero)

        // A new unit takes the old one's place, so only the value is left when it is stripped.
        screen.row(R.id.energy_total).unit = "MWh"
        assertEquals("0.0", screen.row(R.id.energy_total).texts().last())
    }

    @Test
    fun energyThisMonthIsLastMinusFirstReading() {
        savedInverter("3333", "127.0.0.1").storeReadings(1490.1f, 1520.4f)
        // Energy this month is the last reading minus the first, 1520.4 - 1490.1 = 30.3. With a
        // single reading the row shows "?".
        assertEquals("30.3", openInfo("3333").row(R.id.energy_this_month).value)

        savedInverter("4444", "127.0.0.1").storeReadings(1490.1f)
        assertEquals("?", openInfo("4444").row(R.id.energy_this_month).value)
    }
}
