/*
 * A ListView that sizes its own layout height to fit every row. It recomputes the height in onDraw
 * only when the item count has changed since the last draw.
 */
package com.brireria.trannergymonitor.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ListView

class ContentWrappingListView(context: Context, attrs: AttributeSet) : ListView(context, attrs) {

    private var prevCount: Int = 0
    private var params: ViewGroup.LayoutParams? = null

    override fun onDraw(canvas: Canvas) {
        if (count != prevCount) {
            var height = 0
            if (count > 0) {
                // Each step reads child 0, so the average is just the first row's height plus 1
                // px. For example, 5 items with a 40 px first row give 5 * 41 = 205 px.
                height = (0 until count)
                        .map { getChildAt(0) }
                        .map { it.height + 1 }
                        .average()
                        .toInt()
            }

            prevCount = count
            params = layoutParams
            // The view needs layout params already set, or the !! throws.
            params!!.height = count * height

            // Assigning layoutParams requests a new layout; prevCount keeps this from repeating on
            // every draw.
            layoutParams = params
        }
        super.onDraw(canvas)
    }

}
