// Stand-in for MPAndroidChart's XAxisRenderer, which no registry here serves: draws the x axis
// labels, each label's text taken from the axis's ValueFormatter.
package com.github.mikephil.charting.renderer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.ViewPortHandler

open class XAxisRenderer(
    protected val viewPortHandler: ViewPortHandler,
    protected val xAxis: XAxis,
    protected val transformer: Transformer
) {
    val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textAlign = Paint.Align.CENTER
    }

    /** The axis values that get a label: labelCount evenly spaced, or the midpoints between them. */
    fun labelValues(): List<Float> {
        // Spacing ignores granularity, unlike MPAndroidChart, which rounds the label step and
        // keeps it at least the granularity.
        val count = xAxis.labelCount.coerceAtLeast(2)
        val step = (transformer.xMax - transformer.xMin) / (count - 1)
        val offset = if (xAxis.isCenterAxisLabelsEnabled) step / 2 else 0f
        val labels = if (xAxis.isCenterAxisLabelsEnabled) count - 1 else count
        return (0 until labels).map { transformer.xMin + offset + it * step }
    }

    fun renderAxisLabels(c: Canvas) {
        if (!xAxis.isEnabled) return
        val rect = viewPortHandler.contentRect
        val y = if (xAxis.position == XAxis.XAxisPosition.BOTTOM) rect.bottom + labelPaint.textSize * 1.2f
        else rect.top - labelPaint.textSize / 2
        for (value in labelValues()) {
            drawLabel(c, xAxis.valueFormatter.getFormattedValue(value), transformer.pixelX(value), y)
        }
    }

    open fun drawLabel(c: Canvas, formattedLabel: String, x: Float, y: Float) {
        c.drawText(formattedLabel, x, y, labelPaint)
    }
}
