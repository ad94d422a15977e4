package com.brireria.trannergymonitor.util

import android.content.res.Resources

/**
 * Return default if identifier is not found
 */
fun Resources.getStringByIdentifier(identifier: String, default: String = ""): String {
    // Looks up by name at runtime, so the string need not exist at compile time.
    val resId = this.getIdentifier(identifier, "string", "com.brireria.trannergymonitor")
    return if (resId != 0) getString(resId) else default
}
