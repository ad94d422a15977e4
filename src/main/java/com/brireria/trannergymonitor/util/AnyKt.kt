package com.brireria.trannergymonitor.util

/**
 * Run [f] if this variable is not null
 */
inline fun <T: Any> T?.notNull(f: T.() -> Unit) {
    // The receiver is the lambda's receiver, so a null value skips the call.
    this?.run(f)
}
