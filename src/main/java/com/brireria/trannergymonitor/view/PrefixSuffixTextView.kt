/*
 * A TextView that wraps any text set on it with an optional prefix and suffix, and strips them
 * again when the text is read. Callers therefore handle only the bare text. setText adds the
 * decorations and getText removes them. The prefix and suffix setters depend on that pair: they
 * read the bare text before changing the field, then set it again so the new decoration is
 * applied.
 */
package com.brireria.trannergymonitor.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.brireria.trannergymonitor.R
import com.brireria.trannergymonitor.util.notNull

class PrefixSuffixTextView: AppCompatTextView {

    private var _prefix: String? = null
    private var _suffix: String? = null

    var prefix: String?
        get() = _prefix
        set(newPrefix) {
            // The text is stripped while the old prefix or suffix is still set, then reassigned so
            // the new one is applied.
            val value = text
            _prefix = newPrefix
            // Example: with text "5" and prefix changing from "$" to "€", text returns "5", and
            // reassigning it displays "€5".
            text = value
        }
    var suffix: String?
        get() = _suffix
        set(newSuffix) {
            val value = text
            _suffix = newSuffix
            text = value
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
        val array = context.obtainStyledAttributes(attrs, R.styleable.PrefixSuffixTextView, defStyle, 0)

        // The backing fields are set directly, because the setters would re-set the text.
        _prefix = array.getString(R.styleable.PrefixSuffixTextView_prefix)
        _suffix = array.getString(R.styleable.PrefixSuffixTextView_suffix)

        array.recycle()
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType) {
        // Null text becomes "", so the prefix and suffix still show with no content.
        var curText: CharSequence? = text ?: ""

        prefix.notNull {
            // A blank prefix or suffix is ignored here, and getText ignores it the same way, so
            // the two stay symmetric.
            if (it.isNotBlank()) curText = "$prefix$curText"
        }
        suffix.notNull {
            if (it.isNotBlank()) curText = "${curText}$suffix"
        }

        super.setText(curText, type)
    }

    override fun getText(): CharSequence? {
        var curText: CharSequence? = super.getText()

        prefix.notNull {
            // The prefix is removed only if the shown text starts with it. Text that was set some
            // other way and lacks it comes back unchanged. For example, with suffix " W", "230 W"
            // reads back as "230".
            if (it.isNotBlank() && curText != null && curText!!.startsWith(it)) curText = curText!!.removePrefix(it)
        }
        suffix.notNull {
            if (it.isNotBlank() && curText != null && curText!!.endsWith(it)) curText = curText!!.removeSuffix(it)
        }
        return curText
    }

}
