package com.brireria.trannergymonitor.view

import android.graphics.Canvas
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.renderer.XAxisRenderer
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.ViewPortHandler

/**
 * X axis renderer that draws a label holding "\n" as one line under the other.
 */
class CustomXAxisRenderer(viewPortHandler: ViewPortHandler, xAxis: XAxis, transformer: Transformer) :
    XAxisRenderer(viewPortHandler, xAxis, transformer) {

    override fun drawLabel(c: Canvas, formattedLabel: String, x: Float, y: Float) {
        // Each line goes one font spacing lower. For example, "10:00\nMon" draws "Mon" under
        // "10:00", and a label without "\n" draws as one line.
        formattedLabel.split("\n").forEachIndexed { i, line ->
            super.drawLabel(c, line, x, y + i * labelPaint.fontSpacing)
        }
    }
}
