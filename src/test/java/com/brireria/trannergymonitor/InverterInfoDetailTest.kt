/*
 * Checks the graph screen that a row of the inverter info screen opens. It covers the line chart
 * of today's readings, with seconds since local midnight on the x axis, a date range picked
 * through the date picker dialog, and the monthly energy bars. openDetail goes through the info
 * screen, so the detail screen gets the intent the app itself builds. pick drives the picker
 * fragment, which it finds by its tag.
 */
package com.brireria.trannergymonitor

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.brireria.trannergymonitor.activity.InverterInfoDetailActivity
import com.brireria.trannergymonitor.controller.InverterInfoController
import com.brireria.trannergymonitor.util.startOfDay
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class InverterInfoDetailTest {
    /** The detail screen that tapping this row of the info screen opens. */
    private fun openDetail(serial: String, row: Int): InverterInfoDetailActivity {
        val info = openInfo(serial)
        (info.row(row).parent as View).performClick()
        return Robolectric.buildActivity(InverterInfoDetailActivity::class.java, shadowOf(info).nextStartedActivity).setup().get()
    }

    private fun pick(screen: InverterInfoDetailActivity, date: Calendar) {
        // Idling first lets the picker fragment be added before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle()
        val picker = screen.supportFragmentManager.findFragmentByTag("Datepickerdialog") as DatePickerDialog
        // Selecting the day and then pressing OK sends the date as taps would; the last idle lets
        // the screen apply it.
        picker.onDayOfMonthSelected(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH))
        picker.dialog!!.findViewById<View>(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun graphsTodayAndAPickedRange() {
        val today = Date().startOfDay().time
        val inverter = savedInverter("5555", "127.0.0.1")
        // One reading three days back and two taken now; today's chart has to show only the two
        // from today.
        inverter.storeReadings(3f, at = today - 3 * 24 * 3600 * 1000L)
        inverter.storeReadings(1f, 2f)
        val screen = openDetail("5555", R.id.output_wattage)

        assertEquals("Output power", screen.title)
        val chart = screen.findViewById<LineChart>(R.id.graph)
        val points = chart.data!!.entries
        val stored = InverterInfoController.getInfo(inverter, Date(), Date())
        // Each point is (seconds after today's midnight, pOut1), so a reading at 10:00 gives x
        // 36000.
        assertEquals(stored.map { ((it.timestamp - today) / 1000).toFloat() to it.pOut1.toFloat() }, points.map { it.x to it.y })
        val time = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)
        // x values are seconds, so 3600 has to format as one hour after midnight in the short
        // local time style.
        assertEquals(time.format(Date(today + 3600 * 1000)), chart.xAxis.valueFormatter.getFormattedValue(3600f))

        screen.findViewById<TextView>(R.id.graphInfo).performClick()
        // A range from four days back to today covers all three stored readings, hence three
        // entries after the two picks.
        val start = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -4) }
        pick(screen, start)
        pick(screen, Calendar.getInstance())

        val day = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM)
        assertEquals("${day.format(start.time)} - ${day.format(Date())}", screen.findViewById<TextView>(R.id.graphInfo).text)
        assertEquals(3, chart.data!!.entries.size)
    }

    @Test
    fun monthlyBarsAreLastMinusFirstOfEachMonth() {
        // Day 10 of last month, so readings a few seconds before that moment still fall in last
        // month.
        val lastMonth = Calendar.getInstance().apply { add(Calendar.MONTH, -1); set(Calendar.DAY_OF_MONTH, 10) }
        val inverter = savedInverter("6666", "127.0.0.1")
        val other = savedInverter("6667", "127.0.0.1")
        other.storeReadings(900f, at = lastMonth.timeInMillis)
        // Each bar is this inverter's last minus first eTotal in its month: 1450.0 - 1400.5 = 49.5
        // last month and 1520.5 - 1490.0 = 30.5 this month. The other inverter's 900 and 990 must
        // not count.
        inverter.storeReadings(1400.5f, 1410.5f, 1450.0f, at = lastMonth.timeInMillis)
        inverter.storeReadings(1490.0f, 1520.5f)
        other.storeReadings(990f)
        val screen = openDetail("6666", R.id.energy_this_month)

        val bars = screen.findViewById<BarChart>(R.id.bars)
        assertEquals(listOf(0f to 49.5f, 1f to 30.5f), bars.data!!.entries.map { it.x to it.y })
        // Bar index 0 is labelled with last month and index 1 with this month, both in MM-yy form.
        val label = SimpleDateFormat("MM-yy")
        assertEquals(label.format(lastMonth.time), bars.xAxis.valueFormatter.getFormattedValue(0f))
        assertEquals(label.format(Date()), bars.xAxis.valueFormatter.getFormattedValue(1f))
    }
}
