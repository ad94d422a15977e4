package com.brireria.trannergymonitor.util

/**
 * Run [f] if this variable is not null
 */
inline fun <T: Any> T?.notNull(f: (T) -> Unit) {
    // The value is the lambda's argument, so a null value skips the call.
    this?.let(f)
}
