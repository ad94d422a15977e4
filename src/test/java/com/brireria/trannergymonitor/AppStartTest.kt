/*
 * Checks two parts of the app's start under Robolectric. The first test shows that setting up the
 * periodic inverter poll twice leaves a single enqueued unique work entry. The second shows that
 * the splash screen opens the find screen unless the "settings" preference default_inverter names
 * a saved inverter, and in that case it opens the info screen with that serial as the INVERTER
 * extra.
 */
package com.brireria.trannergymonitor

import android.content.Context
import android.content.Intent
import androidx.core.content.edit
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkInfo
import com.brireria.trannergymonitor.activity.FindInvertersActivity
import com.brireria.trannergymonitor.activity.InverterInfoActivity
import com.brireria.trannergymonitor.activity.SplashActivity
import com.brireria.trannergymonitor.model.Inverter
import com.brireria.trannergymonitor.worker.InverterInfoWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication() as Application

    @Test
    fun startSchedulesOnePeriodicPoll() {
        // The WorkManager has to be bound to this test's application before the app enqueues
        // anything, or the query below would read the instance an earlier test left behind.
        val workManager = freshWorkManager()
        // It is called twice so that finding exactly one entry shows the unique name keeps a
        // single request rather than adding one per call.
        app.setInverterInfoWorker()
        app.setInverterInfoWorker()
        val work = workManager.getWorkInfosForUniqueWork("get_inverter_info").get()
        assertEquals(1, work.size)
        assertEquals(WorkInfo.State.ENQUEUED, work[0].state)
        assertTrue(InverterInfoWorker::class.java.name in work[0].tags)
    }

    private fun splashOpens(): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Two seconds of main-looper time, which this test relies on covering the splash's wait;
        // without it nextStartedActivity would still be null.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun splashOpensTheDefaultInverterOrTheFindScreen() {
        assertEquals(FindInvertersActivity::class.java.name, splashOpens().component!!.className)

        val settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // A default serial that has no saved inverter behind it still falls back to the find
        // screen.
        settings.edit { putString("default_inverter", "42") }
        assertEquals(FindInvertersActivity::class.java.name, splashOpens().component!!.className)

        // The info screen opens only once an inverter with serial 42 has been saved.
        Inverter().apply { serialNumber = "42" }.save()
        val opened = splashOpens()
        assertEquals(InverterInfoActivity::class.java.name, opened.component!!.className)
        assertEquals("42", opened.getStringExtra("INVERTER"))
    }
}
