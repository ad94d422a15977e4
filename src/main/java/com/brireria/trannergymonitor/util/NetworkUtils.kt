/*
 * Reads the device's Wi-Fi IPv4 address as dotted text and derives a broadcast address from it. It
 * also reports whether Wi-Fi is enabled and joined to a network.
 */
package com.brireria.trannergymonitor.util

import android.content.Context
import android.net.wifi.WifiManager
import android.text.format.Formatter
import androidx.core.content.ContextCompat

object NetworkUtils {
    fun getIp(context: Context): String {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        return Formatter.formatIpAddress(wifiInfo.ipAddress)
    }

    fun getBroadcastAddress(ip: String): String {
        return ip.substring(0, ip.lastIndexOf('.')) + ".255"
    }

    fun isWifiConnected(context: Context): Boolean {
        val wifi = ContextCompat.getSystemService(context, WifiManager::class.java)
        // A networkId of -1 means the device is not joined to any network.
        return wifi != null &&
                wifi.isWifiEnabled &&
                wifi.connectionInfo.networkId != -1
    }
}
