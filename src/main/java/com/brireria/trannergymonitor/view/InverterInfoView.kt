/*
 * A compound view that shows a title above a value, with an optional unit appended to the value.
 * The constructors read title, value and unit from XML attributes and inflate the layout into this
 * view. They then take the two inflated children by position. Later changes through title,
 * setValue or unit rewrite both text views from the stored fields.
 */
package com.brireria.trannergymonitor.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.brireria.trannergymonitor.R
import com.brireria.trannergymonitor.util.notNull
import com.brireria.trannergymonitor.util.systemService

class InverterInfoView: LinearLayout {

    private lateinit var titleView: TextView
    private lateinit var valueView: PrefixSuffixTextView

    private var _title: String? = null
    private var _value: String? = null
    private var _unit: String? = null

    public var title: String?
        get() = _title
        set(newTitle) {
            _title = newTitle
            invalidateText()
        }
    /**
     * value is read-only as a property; it changes only through setValue, which also refreshes the
     * display.
     */
    public val value: String?
        get() = _value
    fun setValue(newValue: String?) {
        _value = newValue
        invalidateText()
    }
    public var unit: String?
        get() = _unit
        set(newUnit) {
            _unit = newUnit
            invalidateText()
        }

    constructor(context: Context): super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.InverterInfoView, defStyle, 0)

        // Views are not inflated yet, so set the backing fields without invalidating
        _title = array.getString(R.styleable.InverterInfoView_title)
        _value = array.getString(R.styleable.InverterInfoView_value)
        _unit = array.getString(R.styleable.InverterInfoView_unit)

        array.recycle()

        context.systemService<LayoutInflater>(Context.LAYOUT_INFLATER_SERVICE)
                .inflate(R.layout.view_inverter_info, this, true)

        orientation = VERTICAL
        // This relies on the layout's order: child 0 must be a TextView and child 1 a
        // PrefixSuffixTextView, or the casts throw.
        titleView = getChildAt(0) as TextView
        valueView = getChildAt(1) as PrefixSuffixTextView

        // This first refresh pushes the attribute values into the freshly inflated children.
        invalidateText()
    }

    private fun invalidateText() {
        titleView.text = title
        // The value goes through PrefixSuffixTextView.setText, which adds any suffix already set.
        valueView.text = value
        // A null or blank unit leaves the existing suffix unchanged. A unit "W" sets the suffix "
        // W", so a value "230" shows as "230 W".
        unit.notNull {
            if (it.isNotBlank()) valueView.suffix = " $it"
        }
    }
}
