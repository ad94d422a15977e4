package com.brireria.trannergymonitor.util

import java.util.Calendar
import java.util.Date

/**
 * Start of this date's day: 00:00:00.000 local time
 */
fun Date.startOfDay(): Date = Calendar.getInstance().apply {
    time = this@startOfDay
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.time

/**
 * End of this date's day: 23:59:59.999 local time
 */
fun Date.endOfDay(): Date = Calendar.getInstance().apply {
    time = startOfDay()
    add(Calendar.DAY_OF_MONTH, 1)
    // Stepping back 1 ms from the next midnight gives 23:59:59.999, even when that day has no 24
    // hours.
    add(Calendar.MILLISECOND, -1)
}.time

/**
 * Start of the first day of this date's month
 */
fun Date.startOfMonth(): Date = Calendar.getInstance().apply {
    time = startOfDay()
    set(Calendar.DAY_OF_MONTH, 1)
}.time

/**
 * End of the last day of this date's month
 */
fun Date.endOfMonth(): Date = Calendar.getInstance().apply {
    time = startOfMonth()
    // From the 1st, adding one month reaches next month's first midnight. Minus 1 ms then gives
    // the last instant of this month.
    add(Calendar.MONTH, 1)
    add(Calendar.MILLISECOND, -1)
}.time

/**
 * The extension Date.startOfDay() compiles to the same JVM signature, startOfDay(Date). Without
 * these names the two would clash.
 */
@JvmName("startOfDayOf")
fun startOfDay(date: Date) = date.startOfDay()

@JvmName("endOfDayOf")
fun endOfDay(date: Date) = date.endOfDay()

@JvmName("startOfMonthOf")
fun startOfMonth(date: Date) = date.startOfMonth()

@JvmName("endOfMonthOf")
fun endOfMonth(date: Date) = date.endOfMonth()
