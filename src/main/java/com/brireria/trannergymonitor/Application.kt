/*
 * Runs the app's startup and schedules a recurring background job that runs InverterInfoWorker
 * while a network connection is available. Because the work is registered under one unique name,
 * launching the app again leaves an existing schedule in place instead of adding a second one.
 */
package com.brireria.trannergymonitor

import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.orm.SugarApp
import com.brireria.trannergymonitor.worker.InverterInfoWorker
import java.util.concurrent.TimeUnit

class Application : SugarApp(), Configuration.Provider {
    // WorkManager starts on demand with this configuration the first time getInstance is called.
    override fun getWorkManagerConfiguration() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()

        setInverterInfoWorker()
    }

    /**
     * Called from onCreate on every app start. The KEEP policy means that, if work named
     * get_inverter_info is already queued, the existing request and its timing are kept and this
     * new request is dropped.
     */
    fun setInverterInfoWorker() {
        val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

        // The work repeats every 15 minutes and may run within the last 5 minutes of each period.
        val inverterInfoWork = PeriodicWorkRequest.Builder(InverterInfoWorker::class.java,
                TimeUnit.MINUTES.toMillis(15), TimeUnit.MILLISECONDS,
                TimeUnit.MINUTES.toMillis(5), TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()

        WorkManager.getInstance(this).enqueueUniquePeriodicWork("get_inverter_info",
                ExistingPeriodicWorkPolicy.KEEP, inverterInfoWork)
    }
}
