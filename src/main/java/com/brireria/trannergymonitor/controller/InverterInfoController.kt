package com.brireria.trannergymonitor.controller

import com.orm.SugarRecord
import com.brireria.trannergymonitor.model.Inverter
import com.brireria.trannergymonitor.model.InverterInfo
import com.brireria.trannergymonitor.util.endOfDay
import com.brireria.trannergymonitor.util.startOfDay
import com.brireria.trannergymonitor.util.toByteArray
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Controller to get and add InverterInfos
 */
object InverterInfoController {

    private const val PORT = 8899
    private const val TIMEOUT = 5000

    /**
     * Get latest info of an inverter
     * @param inverter Inverter to get info for
     */
    fun getLatestInfo(inverter: Inverter): InverterInfo? {
        return SugarRecord.find(
                InverterInfo::class.java,
                "inverter = ${inverter.id}",
                emptyArray<String>(),
                null,
                "timestamp DESC",
                "1"
        ).getOrNull(0)
    }

    /**
     * Get info for the given inverter within a period of time.
     * @param inverter The inverter to get info for.
     * @param dateStart The start date of retrieving info.
     * @param dateEnd The end date of retrieving info.
     * @return A list of inverter info.
     */
    fun getInfo(inverter: Inverter, dateStart: Date, dateEnd: Date): List<InverterInfo> {
        val dateStartStartOfDay = dateStart.startOfDay().time
        val dateEndEndOfDay = dateEnd.endOfDay().time

        return SugarRecord.find(
                InverterInfo::class.java,
                "timestamp >= ${dateStartStartOfDay}" +
                        " AND timestamp <= ${dateEndEndOfDay}" +
                        " AND inverter = ${inverter.id}"
        )
    }

    /**
     * Get all info from the first and last entry of each month.
     * @param inverter The inverter to get info for.
     * @param dateStart The start date of retrieving info.
     * @param dateEnd The end date of retrieving info.
     * @return A list of inverter info.
     */
    fun getFirstLastOfMonthInfo(inverter: Inverter, dateStart: Date, dateEnd: Date): List<InverterInfo> {
        val dateStartStartOfDay = dateStart.startOfDay().time
        val dateEndEndOfDay = dateEnd.endOfDay().time

        val minQuery = "SELECT id FROM inverter_info WHERE inverter = ?" +
                " GROUP BY STRFTIME('%Y', (DATETIME(timestamp/1000, 'unixepoch', 'localtime'))), STRFTIME('%m', (DATETIME(timestamp/1000, 'unixepoch', 'localtime')))" +
                " HAVING MIN(id)"
        val maxQuery = "SELECT id FROM inverter_info WHERE inverter = ?" +
                " GROUP BY STRFTIME('%Y', (DATETIME(timestamp/1000, 'unixepoch', 'localtime'))), STRFTIME('%m', (DATETIME(timestamp/1000, 'unixepoch', 'localtime')))" +
                " HAVING MAX(id)"

        return SugarRecord.find(
                InverterInfo::class.java,
                "timestamp >= ${dateStartStartOfDay}" +
                        " AND timestamp <= ${dateEndEndOfDay}" +
                        " AND inverter = ${inverter.id}" +
                        " AND (id IN ($minQuery" +
                        " UNION $maxQuery))",
                inverter.id.toString(), inverter.id.toString()
        )
    }

    /**
     * Retrieve info from inverters ip, and send return this info.
     * Waits for incoming data for a specified amount of time before cancelling
     * @param inverter The inverter to collect data from
     * @return Inverter information on success, null on failure
     */
    suspend fun collectInfo(inverter: Inverter): InverterInfo? = withContext(Dispatchers.IO) {
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(inverter.ip, PORT), TIMEOUT)

                val dataJob = async { receiveInfoResponse(socket, inverter) }
                val requestJob = async { sendInfoRequest(socket, inverter) }

                if (requestJob.await()) {
                    // sending message successful
                    // wait for reply
                    withTimeoutOrNull(TIMEOUT.toLong()) {
                        dataJob.await()
                    }
                } else {
                    // sending message failed
                    // don't wait for reply
                    null
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // request failed
            null
        }
    }

    /**
     * Asynchronous function to send an info request to the inverter
     * @param inverter Inverter to get info from
     * @return True if command was sent to inverter successfully, false otherwise
     */
    private suspend fun sendInfoRequest(socket: Socket, inverter: Inverter): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                toByteArray(inverter.serialNumber!!.toInt())
                        ?.reversedArray()
                        ?.let { serialNumber ->
                            (
                                    byteArrayOf(0x68, 0x02, 0x40, 0x30) +
                                            serialNumber + serialNumber +
                                            byteArrayOf(0x01, 0x00, 0x00, 0x16)
                                    ).let { arr ->
                                // checksum over all bytes from index 1 up to the checksum position
                                val checksumIndex = arr.size - 2
                                var checksum = 0x00
                                for (index in 1 until checksumIndex) {
                                    checksum += arr[index].toInt() and 0xFF
                                }
                                arr[checksumIndex] = (checksum and 0xFF).toByte()

                                println("Sending info request")
                                socket.outputStream.write(arr)
                                return@withContext true
                            }
                        }
                false
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * Asynchronous function to receive response with inverter data
     * @param socket Socket to receive response on
     * @param inverter Inverter instance to use for parsing
     * @return Inverter info of response. Returns null if the connection ends or fails. Waits indefinitely for response.
     */
    private suspend fun receiveInfoResponse(socket: Socket, inverter: Inverter): InverterInfo? {
        return withContext(Dispatchers.IO) {
            try {
                println("Waiting for info")
                val buffer = ByteArray(1024)
                while (socket.inputStream.read(buffer) > 0) {
                    InverterInfo.parseData(buffer, inverter)?.let { info ->
                        println("Info received")
                        return@withContext info
                    }
                }
                null
            } catch (e: Exception) {
                null
            }
        }
    }
}
