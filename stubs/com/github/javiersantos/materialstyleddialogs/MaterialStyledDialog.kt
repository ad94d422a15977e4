// Stand-in for MaterialStyledDialogs, which no registry here serves: a header in a colour with an
// icon, a description and two buttons, handed on to material-dialogs' MaterialDialog.
package com.github.javiersantos.materialstyleddialogs

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.internal.button.DialogActionButton

class MaterialStyledDialog private constructor(private val dialog: MaterialDialog) {

    fun positiveButton(): DialogActionButton? = dialog.getActionButton(WhichButton.POSITIVE)

    fun negativeButton(): DialogActionButton? = dialog.getActionButton(WhichButton.NEGATIVE)

    fun show() = dialog.show()

    class Builder(private val context: Context) {
        private var description = 0
        private var icon = 0
        private var iconAnimation = 0
        private var headerColor = 0
        private var positiveText = 0
        private var negativeText = 0
        private var onPositive: ((MaterialStyledDialog) -> Unit)? = null

        fun setDescription(description: Int) = apply { this.description = description }
        fun setIcon(icon: Int) = apply { this.icon = icon }
        fun setIconAnimation(animation: Int) = apply { this.iconAnimation = animation }
        fun setHeaderColor(color: Int) = apply { this.headerColor = color }
        fun setPositiveText(text: Int) = apply { this.positiveText = text }
        fun setNegativeText(text: Int) = apply { this.negativeText = text }
        fun onPositive(callback: (MaterialStyledDialog) -> Unit) = apply { this.onPositive = callback }

        fun build(): MaterialStyledDialog {
            val density = context.resources.displayMetrics.density
            val iconView = ImageView(context).apply {
                setImageResource(icon)
                if (iconAnimation != 0) startAnimation(AnimationUtils.loadAnimation(context, iconAnimation))
            }
            val header = FrameLayout(context).apply {
                setBackgroundColor(ContextCompat.getColor(context, headerColor))
                addView(iconView, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
            }
            val text = TextView(context).apply {
                setText(description)
                val padding = (24 * density).toInt()
                setPadding(padding, padding, padding, 0)
            }
            val content = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(header, LinearLayout.LayoutParams(MATCH_PARENT, (96 * density).toInt()))
                addView(text)
            }
            val dialog = MaterialDialog(context).customView(view = content, noVerticalPadding = true)
            val styled = MaterialStyledDialog(dialog)
            dialog.positiveButton(positiveText) { onPositive?.invoke(styled) }
            // This builder takes no onNegative callback, unlike MaterialStyledDialogs' builder, so
            // here the negative button only closes the dialog through material-dialogs' default
            // auto-dismiss.
            dialog.negativeButton(negativeText)
            return styled
        }
    }
}
