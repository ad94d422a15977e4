/*
 * Runs InverterInfoWorker once through a WorkManager bound to the test application and checks
 * which readings it stores. It stores one for the inverter the device answers and none for a
 * serial the device does not report; with Wi-Fi off it stores nothing. In both tests the work
 * still ends as SUCCEEDED.
 */
package com.brireria.trannergymonitor

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import com.brireria.trannergymonitor.model.InverterInfo
import com.brireria.trannergymonitor.worker.InverterInfoWorker
import com.orm.SugarRecord
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InverterInfoWorkerTest {
    /** Runs the worker through WorkManager, as the periodic poll does, and waits for its end. */
    private fun runWorker(): WorkInfo.State {
        val workManager = freshWorkManager()
        val request = OneTimeWorkRequest.from(InverterInfoWorker::class.java)
        workManager.enqueue(request)
        // The state is read again on each call, because it moves on while the looper runs.
        val state = { workManager.getWorkInfoById(request.id).get()!!.state }
        // Allows up to 20 seconds of real time, since the worker reaches the device over the
        // network.
        runUntil(20000) { state().isFinished }
        return state()
    }

    @Test
    fun pollStoresAReadingOfEachAnsweringInverter() {
        StandInInverter.connectWifi()
        savedInverter(StandInInverter["SERIAL"], StandInInverter["DEVICE_IP"])
        // A second inverter on the same IP under serial 9999 gets no reading stored.
        savedInverter("9999", StandInInverter["DEVICE_IP"])

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker())
        val readings = SugarRecord.listAll(InverterInfo::class.java)
        // The single reading carries the serial the device reports, and it links to the inverter
        // saved with SERIAL.
        assertEquals(listOf(StandInInverter["INVERTER_ID"]), readings.map { it.serialNumber })
        assertEquals(StandInInverter["SERIAL"], readings[0].inverter!!.serialNumber)
    }

    @Test
    fun withoutWifiThePollSucceedsAndStoresNothing() {
        // null turns Wi-Fi off.
        StandInInverter.connectWifi(null)
        savedInverter(StandInInverter["SERIAL"], StandInInverter["DEVICE_IP"])

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker())
        assertEquals(0, SugarRecord.count<InverterInfo>(InverterInfo::class.java))
    }
}
