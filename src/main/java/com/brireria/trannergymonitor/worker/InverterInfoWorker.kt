/*
 * When Wi-Fi is connected, collects info from every inverter concurrently and saves each non-null
 * result; the worker reports success whether or not that happens.
 */
package com.brireria.trannergymonitor.worker

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.brireria.trannergymonitor.controller.InverterController
import com.brireria.trannergymonitor.controller.InverterInfoController
import com.brireria.trannergymonitor.util.NetworkUtils

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class InverterInfoWorker(
    val context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = coroutineScope {
        println("Running inverter info worker")
        try {
            // Without Wi-Fi the run ends as success, so WorkManager does not schedule a retry.
            if (!NetworkUtils.isWifiConnected(context)) {
                return@coroutineScope Result.success()
            }

            val inverters = InverterController.getInverters()
            inverters.map {
                // Calls run concurrently as children of coroutineScope; nulls are dropped, and
                // saving starts only after every call has finished.
                async { InverterInfoController.collectInfo(it) }
            }.awaitAll().filterNotNull().forEach { it.save() }
        } catch (e: Throwable) {
            // Failures while collecting or saving are ignored; the work still succeeds
        }
        Result.success()
    }

}
