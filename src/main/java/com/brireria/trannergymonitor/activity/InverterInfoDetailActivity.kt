/*
 * Shows one property of one inverter as a chart over a date range. onCreate reads the inverter and
 * property name from the intent, and setData loads the readings and builds either monthly bars
 * (for energy_month) or a time-based line chart for any other property. setData fills start, end,
 * data and dataMonth before the setup and draw calls, because the axis formatters read those
 * fields whenever labels are drawn. Tapping the graphInfo label asks for a start and an end date,
 * then reruns setData for that range.
 */
package com.brireria.trannergymonitor.activity

import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.brireria.trannergymonitor.R
import com.brireria.trannergymonitor.controller.InverterController
import com.brireria.trannergymonitor.controller.InverterInfoController
import com.brireria.trannergymonitor.model.Inverter
import com.brireria.trannergymonitor.model.InverterInfo
import com.brireria.trannergymonitor.util.endOfDay
import com.brireria.trannergymonitor.util.endOfMonth
import com.brireria.trannergymonitor.util.getStringByIdentifier
import com.brireria.trannergymonitor.util.pickDate
import com.brireria.trannergymonitor.util.setOnClickCoroutine
import com.brireria.trannergymonitor.util.startOfDay
import com.brireria.trannergymonitor.util.startOfMonth
import com.brireria.trannergymonitor.view.CustomXAxisRenderer
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.roundToInt

class InverterInfoDetailActivity : AppCompatActivity() {
    private lateinit var inverter: Inverter
    private lateinit var propName: String
    /**
     * Chart entries: for bars, x is the month index; for the line chart, x is seconds since start.
     * Each entry carries its source reading or month list as data.
     */
    private lateinit var data: List<BarEntry>
    /**
     * Readings grouped by calendar month, oldest month first; list index i is the x of bar i.
     */
    private lateinit var dataMonth: List<List<InverterInfo>>

    /**
     * start is the start of the first picked day in milliseconds; end is endOfDay of the last
     * picked day plus one millisecond, and the line-chart axis is measured from their difference.
     */
    private var start: Long = 0
    private var end: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inverter_info_detail)

        actionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Inverter
        val inverterString = intent.getStringExtra("INVERTER")
        // Both non-null assertions throw if the extra is missing or no inverter matches it, so the
        // activity cannot open without a valid inverter.
        inverter = InverterController.getInverter(inverterString!!)!!

        // Property
        propName = intent.getStringExtra("PROPERTY")!!
        title = resources.getStringByIdentifier(propName, propName)

        // Set date picker for graphInfo
        findViewById<TextView>(R.id.graphInfo).setOnClickCoroutine(this) {
            val startDate = pickDate(R.string.pick_start_date)
            val endDate = pickDate(R.string.pick_end_date)
            setData(startDate, endDate)
        }

        // Set data: last 60 days for monthly energy, otherwise today
        if (propName == "energy_month") {
            // 60 days is 60 × 24 × 3600 × 1000 = 5,184,000,000 ms, which exceeds Int's maximum of
            // 2,147,483,647, so the 60L literal keeps the arithmetic in Long.
            setData(Date(System.currentTimeMillis() - 60L * 24 * 3600 * 1000), Date())
        } else {
            // Same date at both ends, so the range covers today only.
            setData(Date(), Date())
        }
    }

    private fun setData(startDate: Date, endDate: Date) {
        start = startOfDay(startDate).time
        end = endOfDay(endDate).time + 1

        if (propName == "energy_month") {
            // Change label
            val startDateString = SimpleDateFormat("MMMM yyyy").format(startDate)
            val endDateString = SimpleDateFormat("MMMM yyyy").format(endDate)
            // If both dates format to the same month and year, the label shows that month once.
            findViewById<TextView>(R.id.graphInfo).text = if (startDateString == endDateString) {
                startDateString
            } else {
                "$startDateString - $endDateString"
            }

            // Set data
            val results =
                InverterInfoController.getFirstLastOfMonthInfo(
                    inverter,
                    startOfMonth(startDate),
                    endOfMonth(endDate)
                )

            // A null result becomes an empty list. Grouping by (month, year) keeps the same month
            // of different years apart; Date.month and Date.year are the deprecated zero-based and
            // 1900-offset getters, which still give unique pairs.
            val infoPerMonth = (results ?: emptyList())
                .groupBy { info -> Date(info.timestamp).month to Date(info.timestamp).year }

            // groupBy never makes an empty group, so first() always finds a reading. Months are
            // ordered by their first reading's timestamp.
            dataMonth = infoPerMonth.values.sortedBy { month -> month.first().timestamp }
            // Each bar is the month's eTotal rise: latest reading minus earliest. For example,
            // 1200 then 1350 gives a bar of 150 at x = i. A month with a single reading gives 0.
            data = dataMonth.mapIndexed { i, info ->
                val last = info.maxByOrNull { it.timestamp }
                val first = info.minByOrNull { it.timestamp }
                BarEntry(
                    i.toFloat(),
                    (last?.eTotal ?: 0f) - (first?.eTotal ?: 0f),
                    info
                )
            }

            setupBars()
            drawBars()
        } else {
            // Change label
            val startDateString = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM)
                .format(startDate)
            val endDateString = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM)
                .format(endDate)
            findViewById<TextView>(R.id.graphInfo).text = if (startDateString == endDateString) {
                startDateString
            } else {
                "$startDateString - $endDateString"
            }

            // Set data
            data = InverterInfoController.getInfo(inverter, startDate, endDate)
                ?.map { info ->
                    BarEntry(
                        ((info.timestamp - start) / 1000).toFloat(),
                        info.getGraphableProperty(propName),
                        info
                    )
                } ?: emptyList()

            // Show graph
            setupGraph()
            drawGraph()
        }
    }

    /**
     * Configures the bar chart. Its label formatter reads dataMonth lazily, so the setup only
     * works after setData has filled that field.
     */
    private fun setupBars() {
        // Set basic properties
        val chart = findViewById<BarChart>(R.id.bars)
        chart.visibility = View.VISIBLE
        chart.setBackgroundColor(Color.TRANSPARENT)
        chart.setGridBackgroundColor(Color.TRANSPARENT)
        chart.description.isEnabled = false
        chart.setDrawGridBackground(true)
        chart.legend.isEnabled = false

        // Set x axis
        val xAxis = chart.xAxis
        xAxis.valueFormatter = object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                // The axis value is rounded to the nearest month index; values with no matching
                // month get an empty label.
                val month = dataMonth.getOrNull(value.roundToInt())
                return if (month != null) {
                    val timestamp = month.first().timestamp
                    val dateFormat = SimpleDateFormat("MM-yy")
                    dateFormat.format(Date(timestamp))
                } else {
                    ""
                }
            }
        }
        xAxis.granularity = 1f
        xAxis.isGranularityEnabled = true
        // Forces one more label than there are months and centres labels between axis steps, so
        // each month label lines up with its bar.
        xAxis.setLabelCount(dataMonth.size + 1, true)
        xAxis.setCenterAxisLabels(true)
        xAxis.position = XAxis.XAxisPosition.BOTTOM

        // Set y axis
        val yAxis = chart.axisLeft
        // Values start at zero; only the left axis is shown.
        yAxis.axisMinimum = 0f
        val yAxisRight = chart.axisRight
        yAxisRight.isEnabled = false
    }

    private fun drawBars() {
        // Set data
        val dataSet = BarDataSet(data, propName)
        dataSet.setDrawIcons(false)
        dataSet.color = resources.getColor(R.color.colorPrimary)
        dataSet.setDrawValues(false)
        dataSet.isHighlightEnabled = false

        val chart = findViewById<BarChart>(R.id.bars)
        val dataSets = listOf(dataSet)
        val barData = BarData(dataSets)
        chart.data = barData

        // Draw graph
        chart.invalidate()
        chart.refreshDrawableState()

        // Send touch event
        // Force redraw of text
        val offset = 10L
        // The synthetic down event is stamped 10 ms in the past and the up event now, so the chart
        // receives a short tap. Highlighting is off on the data set, so the tap selects nothing.
        chart.dispatchTouchEvent(  // ACTION DOWN
            MotionEvent.obtain(
                SystemClock.uptimeMillis() - offset, SystemClock.uptimeMillis() - offset,
                MotionEvent.ACTION_DOWN, 10f, 10f, 0
            )
        )
        chart.dispatchTouchEvent(  // ACTION UP
            MotionEvent.obtain(
                SystemClock.uptimeMillis() - offset, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 20f, 20f, 0
            )
        )
    }

    private fun setupGraph() {
        // Set basic properties
        val chart = findViewById<LineChart>(R.id.graph)
        chart.visibility = View.VISIBLE
        chart.setBackgroundColor(Color.TRANSPARENT)
        chart.setGridBackgroundColor(Color.TRANSPARENT)
        chart.description.isEnabled = false
        chart.setTouchEnabled(true)
        chart.setDrawGridBackground(true)
        chart.isDragEnabled = true
        chart.setScaleEnabled(true)
        chart.setPinchZoom(false)
        chart.legend.isEnabled = false

        // Set x axis
        val xAxis = chart.xAxis
        xAxis.axisMinimum = 0f
        // The axis spans the whole range in seconds, so one day gives a maximum of about 86,400.
        xAxis.axisMaximum = ((end - start) / 1000).toFloat()
        xAxis.valueFormatter = object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                // Spans longer than 25 hours (90,000,000 ms) add the day and month above the time,
                // separated by a newline; a single day, about 24 hours, shows the time only.
                return if (end - start > 25 * 3600 * 1000) {
                    val dateFormat = SimpleDateFormat("d-MM")
                    val timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)
                    // Converts the axis seconds back to an absolute time in milliseconds.
                    val date = Date(start + value.toLong() * 1000)
                    dateFormat.format(date) + "\n" + timeFormat.format(date)
                } else {
                    val timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)
                    timeFormat.format(Date(start + value.toLong() * 1000))
                }
            }
        }
        chart.setXAxisRenderer(
            CustomXAxisRenderer(chart.viewPortHandler, xAxis, chart.getTransformer(YAxis.AxisDependency.LEFT))
        )
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        // Forces exactly seven labels, spread evenly from 0 to axisMaximum.
        chart.xAxis.setLabelCount(7, true)

        // Set y axis
        val yAxis = chart.axisLeft
        yAxis.axisMinimum = 0f
        val yAxisRight = chart.axisRight
        yAxisRight.isEnabled = false
    }

    private fun drawGraph() {
        // Set data
        val dataSet = LineDataSet(data, propName)
        dataSet.setDrawIcons(false)
        dataSet.color = resources.getColor(R.color.colorPrimaryDark)
        dataSet.setDrawCircles(false)
        dataSet.lineWidth = 1f
        dataSet.setDrawFilled(true)
        dataSet.fillColor = resources.getColor(R.color.colorPrimary)
        dataSet.setDrawValues(false)
        dataSet.isHighlightEnabled = false

        val chart = findViewById<LineChart>(R.id.graph)
        val dataSets = listOf(dataSet)
        val lineData = LineData(dataSets)
        chart.data = lineData

        // Draw graph
        chart.invalidate()
        chart.refreshDrawableState()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The action-bar up arrow behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
