// Stand-in for MPAndroidChart's chart data (entries, data sets), which no registry here serves.
package com.github.mikephil.charting.data

open class Entry(val x: Float, val y: Float, val data: Any? = null)

class BarEntry(x: Float, y: Float, data: Any? = null) : Entry(x, y, data)

/** The plain charts draw no values, icons or circles and highlight nothing, so those switches have no effect. */
open class DataSet(val entries: List<Entry>, val label: String) {
    /**
     * Starts black, unlike MPAndroidChart's own default data set colour.
     */
    var color = 0xFF000000.toInt()
    var isHighlightEnabled = true

    fun setDrawValues(enabled: Boolean) {}

    fun setDrawIcons(enabled: Boolean) {}
}

class LineDataSet(entries: List<Entry>, label: String) : DataSet(entries, label) {
    var lineWidth = 1f
    var fillColor = color
    var isDrawFilledEnabled = false
        private set

    fun setDrawCircles(enabled: Boolean) {}

    fun setDrawFilled(enabled: Boolean) {
        isDrawFilledEnabled = enabled
    }
}

class BarDataSet(entries: List<Entry>, label: String) : DataSet(entries, label)

open class ChartData<T : DataSet>(val dataSets: List<T>) {
    val entries get() = dataSets.flatMap { it.entries }
}

class LineData(dataSets: List<LineDataSet>) : ChartData<LineDataSet>(dataSets)

class BarData(dataSets: List<BarDataSet>) : ChartData<BarDataSet>(dataSets)
