// Stand-in for MPAndroidChart's chart components (axes, description, legend), which no registry
// here serves: they hold the settings the charts in charts/ draw with.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.ValueFormatter

open class ComponentBase {
    var isEnabled = true
}

class Description : ComponentBase()

class Legend : ComponentBase()

open class AxisBase : ComponentBase() {
    var valueFormatter = ValueFormatter()
    /**
     * Unlike MPAndroidChart, setting this does not turn on isGranularityEnabled.
     */
    var granularity = 1f
    var isGranularityEnabled = false
    var labelCount = 6
        private set
    var isForceLabelsEnabled = false
        private set
    var isCenterAxisLabelsEnabled = false
        private set

    /** Set bounds of the axis; null follows the data. */
    var axisMinimum: Float? = null
    var axisMaximum: Float? = null

    fun setLabelCount(count: Int, force: Boolean) {
        labelCount = count
        isForceLabelsEnabled = force
    }

    fun setCenterAxisLabels(enabled: Boolean) {
        isCenterAxisLabelsEnabled = enabled
    }
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }

    var position = XAxisPosition.TOP
}

class YAxis : AxisBase() {
    enum class AxisDependency { LEFT, RIGHT }
}
