/*
 * Helpers for an Android Context or activity. One resolves a theme attribute to a pixel size. One
 * turns a date picker dialog into a suspending call that returns the chosen date. One casts a
 * system service to the type the caller asks for.
 */
package com.brireria.trannergymonitor.util

import android.content.Context
import android.util.TypedValue
import androidx.appcompat.app.AppCompatActivity
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.brireria.trannergymonitor.R
import java.util.Calendar
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Retrieve a dimension from an attribute
 */
fun getDimensionFromAttribute(context: Context, attr: Int): Int {
    val value = TypedValue()
    // resolveAttribute follows references because the last argument is true; if the theme lacks
    // the attribute, the result is 0 rather than an error.
    return if (context.theme.resolveAttribute(attr, value, true))
        TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics)
    else
        0
}

/**
 * Add support for date picker
 */
suspend inline fun AppCompatActivity.pickDate(title: Int): Date {
    // The coroutine resumes only from onDateSet, so the caller gets a date only after the user
    // picks one.
    return suspendCoroutine { cont ->
        val tag = getString(title)
        val colorPrimary = resources.getColor(R.color.colorPrimary)
        DatePickerDialog.newInstance(
                object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(view: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                        // Calendar.getInstance starts at the current moment, so the returned Date
                        // keeps the current time of day on the picked date.
                        val cal = Calendar.getInstance()
                        cal.set(year, monthOfYear, dayOfMonth)
                        cont.resume(cal.time)
                    }
                }
        ).apply {
            setTitle(tag)
            vibrate(false)
            accentColor = colorPrimary
        }.show(supportFragmentManager, "Datepickerdialog")
    }
}

/**
 * Simplify system service calls
 */
inline fun <reified T> Context.systemService(service: String) = getSystemService(service) as T
