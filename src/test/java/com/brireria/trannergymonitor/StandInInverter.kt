package com.brireria.trannergymonitor

import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.util.Properties

/**
 * The stand-in inverter's settings (stubs/inverter/inverter.conf), and the app's Wi-Fi under
 * Robolectric, shared by the tests and the app's start.
 */
object StandInInverter {
    /**
     * The path is relative, so it resolves against the working directory, which must hold stubs/.
     */
    private val settings = Properties().apply { File("stubs/inverter/inverter.conf").reader().use { load(it) } }

    /**
     * A missing key throws a NullPointerException rather than returning null.
     */
    operator fun get(key: String): String = settings.getProperty(key)

    /** Wi-Fi on and connected with this IP (the host end of the device's network by default), or off for null. */
    fun connectWifi(ip: String? = this["HOST_IP"]) {
        val wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)
        wifi.isWifiEnabled = ip != null
        val info = ShadowWifiInfo.newInstance()
        if (ip != null) {
            shadowOf(info).setInetAddress(InetAddress.getByName(ip))
            // A network id other than -1 marks the Wi-Fi as joined to a network.
            shadowOf(info).setNetworkId(1)
        }
        shadowOf(wifi).setConnectionInfo(info)
    }
}

/**
 * WorkManager for this test's application, as the app's first WorkManager.getInstance makes it on
 * a phone: Robolectric makes an application for each test while WorkManager keeps its first
 * instance, and leaves the process name unset (a phone sets the package name), so that
 * WorkManager's scheduler would take the process for a secondary one and run nothing.
 */
fun freshWorkManager(): WorkManager {
    val app = RuntimeEnvironment.getApplication() as Application
    app.applicationInfo.processName = app.packageName
    val configuration = app.workManagerConfiguration
    // setDelegate makes WorkManager.getInstance return this instance for the rest of the test.
    return WorkManagerImpl(app, configuration, WorkManagerTaskExecutor(configuration.taskExecutor))
        .also { WorkManagerImpl.setDelegate(it) }
}

/** Runs the main looper while real time passes, until [done] or the timeout; returns [done]. */
fun runUntil(timeoutMillis: Long = 10000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < end && !done()) {
        // Looper time moves on by 50 ms and real time passes as well, so work on other threads can
        // progress too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
    // The condition is checked once more, so one met exactly at the deadline still counts.
    return done()
}

/** The texts of the shown text views in this view's tree, in drawing order. */
fun View.texts(): List<String> = when {
    // A hidden view or subtree adds no texts.
    !isShown -> emptyList()
    // Blank texts are dropped, so empty labels don't show up in the list.
    this is TextView -> listOfNotNull(text?.toString()?.takeIf { it.isNotBlank() })
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}
