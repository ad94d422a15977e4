// Stand-in for MPAndroidChart's LineChart and BarChart, which no registry here serves: plain views
// that keep their data and draw it as a line or as bars, scaled to the axis range, with the x
// labels drawn through the chart's XAxisRenderer.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.ChartData
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.renderer.XAxisRenderer
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.ViewPortHandler

abstract class Chart<T : ChartData<*>>(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Description and legend are kept but never drawn, and no y axis is drawn either, unlike
     * MPAndroidChart, which draws each of these when enabled.
     */
    val description = Description()
    val legend = Legend()
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    val viewPortHandler = ViewPortHandler()
    private val transformer = Transformer(viewPortHandler)
    private val labelTextSize = 10 * resources.displayMetrics.scaledDensity
    var xAxisRenderer = labelled(XAxisRenderer(viewPortHandler, xAxis, transformer))
        private set

    /** The plain charts take no gestures, so the touch switches have no effect. */
    var isDragEnabled = true
    private var drawGridBackground = false
    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val gridPaint = Paint().apply { color = Color.LTGRAY }

    var data: T? = null
        set(value) {
            field = value
            // Setting data redraws the view here, whereas MPAndroidChart's setData leaves the
            // refresh to a later invalidate() call.
            invalidate()
        }

    /**
     * The axis argument is ignored and the single transformer is returned, where MPAndroidChart
     * keeps separate transformers for the left and right axes.
     */
    fun getTransformer(which: YAxis.AxisDependency) = transformer

    fun setXAxisRenderer(renderer: XAxisRenderer) {
        xAxisRenderer = labelled(renderer)
    }

    private fun labelled(renderer: XAxisRenderer) = renderer.apply { labelPaint.textSize = labelTextSize }

    fun setGridBackgroundColor(color: Int) {
        gridPaint.color = color
    }

    fun setDrawGridBackground(enabled: Boolean) {
        drawGridBackground = enabled
    }

    fun setTouchEnabled(enabled: Boolean) {}

    fun setScaleEnabled(enabled: Boolean) {}

    fun setPinchZoom(enabled: Boolean) {}

    /** The x range that the data takes, before the axis's own bounds. */
    protected open fun dataXRange(entries: List<Float>) = (entries.minOrNull() ?: 0f) to (entries.maxOrNull() ?: 1f)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        viewPortHandler.setChartDimens(w.toFloat(), h.toFloat(), 3 * labelTextSize)
    }

    override fun onDraw(canvas: Canvas) {
        val entries = data?.entries ?: emptyList()
        val (xMin, xMax) = dataXRange(entries.map { it.x })
        transformer.prepareMatrix(
            xAxis.axisMinimum ?: xMin, xAxis.axisMaximum ?: xMax,
            axisLeft.axisMinimum ?: (entries.minOfOrNull { it.y } ?: 0f),
            axisLeft.axisMaximum ?: (entries.maxOfOrNull { it.y } ?: 1f)
        )
        if (drawGridBackground) canvas.drawRect(viewPortHandler.contentRect, gridPaint)
        data?.let { drawData(canvas, it, transformer) }
        xAxisRenderer.renderAxisLabels(canvas)
    }

    protected abstract fun drawData(canvas: Canvas, data: T, transformer: Transformer)
}

class LineChart(context: Context, attrs: AttributeSet?) : Chart<LineData>(context, attrs) {
    override fun drawData(canvas: Canvas, data: LineData, transformer: Transformer) {
        val bottom = viewPortHandler.contentRect.bottom
        for (set in data.dataSets) {
            val points = set.entries.sortedBy { it.x }.map { transformer.pixelX(it.x) to transformer.pixelY(it.y) }
            if (points.isEmpty()) continue
            val line = Path().apply {
                moveTo(points[0].first, points[0].second)
                points.drop(1).forEach { lineTo(it.first, it.second) }
            }
            if (set.isDrawFilledEnabled) {
                val fill = Path(line).apply {
                    lineTo(points.last().first, bottom)
                    lineTo(points[0].first, bottom)
                    close()
                }
                paint.style = Paint.Style.FILL
                paint.color = set.fillColor
                canvas.drawPath(fill, paint)
            }
            paint.style = Paint.Style.STROKE
            paint.color = set.color
            paint.strokeWidth = set.lineWidth * resources.displayMetrics.density
            canvas.drawPath(line, paint)
        }
    }
}

class BarChart(context: Context, attrs: AttributeSet?) : Chart<BarData>(context, attrs) {
    /** Each bar is one unit wide around its x value. */
    override fun dataXRange(entries: List<Float>) =
        super.dataXRange(entries).let { (min, max) -> min - .5f to max + .5f }

    override fun drawData(canvas: Canvas, data: BarData, transformer: Transformer) {
        paint.style = Paint.Style.FILL
        for (set in data.dataSets) {
            paint.color = set.color
            for (entry in set.entries) {
                canvas.drawRect(
                    transformer.pixelX(entry.x - .4f), transformer.pixelY(entry.y),
                    transformer.pixelX(entry.x + .4f), transformer.pixelY(0f), paint
                )
            }
        }
    }
}
