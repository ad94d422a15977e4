package com.brireria.trannergymonitor.controller

import android.content.Context
import com.orm.SugarRecord
import com.brireria.trannergymonitor.model.Inverter
import com.brireria.trannergymonitor.util.NetworkUtils
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.charset.Charset
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object InverterController {

    private const val PORT = 48899
    private const val DISCOVERY_MESSAGE = "WIFIKIT-214028-READ"
    private const val BROADCAST_DELAY = 2000L

    /**
     * Get an inverter from the database by its serial number
     *
     * @param serialNumber  The inverter's serial number
     * @return              The [Inverter], if applicable
     */
    fun getInverter(serialNumber: String): Inverter? {
        // Only the first match is returned, so if the serial number is stored more than once the
        // rest are ignored; no match gives null.
        return SugarRecord.find(Inverter::class.java, "serial_number = ?",
            serialNumber).getOrNull(0)
    }

    /**
     * Get the inverters that are stored in the database
     *
     * @return  [List]<[Inverter]> with stored inverters
     */
    fun getInverters(): MutableList<Inverter> {
        return SugarRecord.find(Inverter::class.java, null)
    }

    /**
     * Discover inverters on the local network.
     *
     * @param context  Android context
     */
    fun discoverInverters(context: Context, timeout: Int = 5000,
                          onComplete: (() -> Unit)? = null,
                          onDiscover: (Inverter) -> Unit) {
        GlobalScope.launch {
            val discoverer = Discoverer(NetworkUtils.getIp(context))
            discoverer.onDiscover(onDiscover)
            discoverer.startDiscovery()
            // The timeout is in milliseconds; with the default 5000 about three broadcasts go out
            // before discovery is stopped.
            delay(timeout.toLong())
            discoverer.stopDiscovery()
            // onComplete is called right after cancellation is requested, so a packet already
            // being handled may still reach onDiscover afterwards.
            onComplete?.invoke()
        }
    }

    class Discoverer(private val localIp: String) {
        private var job: Job? = null
        private var receiveSocket: DatagramSocket? = null

        /**
         * Set from the caller's thread but read on an IO thread, so the reference is volatile to
         * make the new value visible there.
         */
        @Volatile
        private var onDiscover: ((Inverter) -> Unit)? = null

        /**
         * Start discovery in a new coroutine
         */
        fun startDiscovery() {
            // Both coroutines run as children of one job, so cancelling it in stopDiscovery stops
            // sending and receiving together.
            job = GlobalScope.launch {
                listOf(
                    async { sendData() },
                    async { receiveData() }
                ).awaitAll()
            }
        }

        /**
         * Stop discovery by cancelling the job and closing the receiving socket, which frees the
         * port for the next discovery
         */
        fun stopDiscovery() {
            job?.cancel()
            receiveSocket?.close()
        }

        /**
         * Broadcast discovery message
         */
        suspend fun sendData() = withContext(Dispatchers.IO) {
            // Set up udp socket
            val socket: DatagramSocket
            try {
                socket = DatagramSocket()
            } catch (e: Exception) {
                return@withContext
            }

            try {
                socket.use {
                    // Construct message
                    val message = DISCOVERY_MESSAGE.toByteArray(Charset.forName("UTF-8"))
                    val packet = DatagramPacket(
                        message, message.size,
                        InetAddress.getByName(NetworkUtils.getBroadcastAddress(localIp)), PORT
                    )

                    // Broadcasts repeat every BROADCAST_DELAY until the job is cancelled; the
                    // cancellation thrown from delay lands in the catch below, and use closes the
                    // socket.
                    while (true) {
                        println("Sending packet")
                        // Send message
                        socket.send(packet)
                        delay(BROADCAST_DELAY)
                    }
                }
            } catch (e: Exception) {
                // Sending stops on socket errors or cancellation
            }
        }

        /**
         * Listen for messages on network
         */
        suspend fun receiveData() = withContext(Dispatchers.IO) {
            // Set up udp socket
            val socket: DatagramSocket
            try {
                // Binding the fixed port fails if another socket already holds it, and discovery
                // then runs without a receiver while sendData keeps broadcasting.
                socket = DatagramSocket(PORT).also { receiveSocket = it }
            } catch (e: Exception) {
                println("Stop receiving data")
                return@withContext
            }

            try {
                socket.use {
                    val byteMessage = ByteArray(1024)
                    val packet = DatagramPacket(byteMessage, byteMessage.size)
                    // The buffer is reused for every packet; only the first packet.length
                    // bytes belong to the current one, since receive updates that length.
                    while (true) {
                        // Wait for packet
                        println("Waiting for packet")
                        // receive blocks the IO thread and does not respond to coroutine
                        // cancellation by itself; only a packet arriving or the socket closing
                        // ends the wait.
                        socket.receive(packet)
                        println("Received packet")
                        // Convert received packet to string
                        val message = String(
                            byteMessage, 0, packet.length, Charset.forName("UTF-8")
                        ).trim()
                        // The socket on PORT also hears this device's own broadcast, so the echoed
                        // discovery message is skipped along with blank packets.
                        if (message.isEmpty() || message == DISCOVERY_MESSAGE) continue

                        // The response is formatted as follows:
                        // IP,MAC,Serial Number
                        val messages = message.split(",")
                        // Each reply is read as repeated IP,MAC,serial triples; a trailing group
                        // with fewer than three fields is dropped, so "a,b,c,d" yields one
                        // inverter.
                        for (i in 0 until messages.size / 3) {
                            val inverter = Inverter()
                            inverter.ip = messages[i * 3]
                            inverter.mac = messages[i * 3 + 1]
                            inverter.serialNumber = messages[i * 3 + 2]
                            println("New inverter")
                            onDiscover?.invoke(inverter)
                        }
                    }
                }
            } catch (e: Exception) {
                // Receiving stops on socket errors or cancellation
            }
            println("Stop receiving data")
        }

        /**
         * Set action to perform when inverter is discovered
         *
         * @param onDiscover Block to perform when inverter is discovered
         */
        fun onDiscover(onDiscover: (Inverter) -> Unit) {
            this.onDiscover = onDiscover
        }
    }
}
