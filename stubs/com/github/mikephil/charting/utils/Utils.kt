// Stand-in for MPAndroidChart's view port and value-to-pixel transformer, which no registry here
// serves.
package com.github.mikephil.charting.utils

import android.graphics.RectF

/** The chart's drawing area: its size less room for the axis labels. */
class ViewPortHandler {
    val contentRect = RectF()

    fun setChartDimens(width: Float, height: Float, labelRoom: Float) {
        contentRect.set(labelRoom, labelRoom / 2, width - labelRoom / 2, height - 2 * labelRoom)
    }
}

/** Maps chart values into the view port. */
class Transformer(private val viewPortHandler: ViewPortHandler) {
    var xMin = 0f
        private set
    var xMax = 1f
        private set
    private var yMin = 0f
    private var yMax = 1f

    fun prepareMatrix(xMin: Float, xMax: Float, yMin: Float, yMax: Float) {
        this.xMin = xMin
        this.xMax = if (xMax > xMin) xMax else xMin + 1
        this.yMin = yMin
        this.yMax = if (yMax > yMin) yMax else yMin + 1
    }

    fun pixelX(x: Float) = viewPortHandler.contentRect.let { it.left + (x - xMin) / (xMax - xMin) * it.width() }

    fun pixelY(y: Float) = viewPortHandler.contentRect.let { it.bottom - (y - yMin) / (yMax - yMin) * it.height() }
}
