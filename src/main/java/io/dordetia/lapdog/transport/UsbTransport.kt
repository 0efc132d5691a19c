package io.dordetia.lapdog.transport

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.util.Log
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.ProbeTable
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import io.dordetia.lapdog.protocol.TimerLine
import io.dordetia.lapdog.service.LapRepository
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Link to the timer over its CDC-ACM USB serial port. Polls for the device,
 * asks for permission once, and runs a line-based session while it is open.
 */
class UsbTransport(
    private val context: Context,
) : Transport {

    override val name: String get() = "USB"

    override suspend fun run() = withContext(Dispatchers.IO) {
        // Without a UsbManager the transport returns at once.
        val usb = context.getSystemService(UsbManager::class.java) ?: return@withContext
        var permissionRequested = false
        while (isActive) {
            val driver = prober.findAllDrivers(usb).firstOrNull()
            if (driver == null) {
                delay(POLL_MS)
                continue
            }
            if (!usb.hasPermission(driver.device)) {
                // Permission is asked at most once per run; after a denial the loop just keeps
                // polling.
                if (!permissionRequested) {
                    permissionRequested = true
                    // Explicit to our package; FLAG_MUTABLE so the platform
                    // can fill in the granted-device extras.
                    val intent = Intent(ACTION_PERMISSION).setPackage(context.packageName)
                    val flags = PendingIntent.FLAG_MUTABLE
                    usb.requestPermission(
                        driver.device,
                        PendingIntent.getBroadcast(context, 0, intent, flags)
                    )
                }
                delay(POLL_MS)
                continue
            }
            val connection = usb.openDevice(driver.device)
            if (connection == null) {
                delay(POLL_MS)
                continue
            }
            // Only the device's first port is used.
            val port = driver.ports.first()
            try {
                port.open(connection)
                // 115200 baud, 8 data bits, 1 stop bit, no parity.
                port.setParameters(115_200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
                port.dtr = true
                session(port)
            } catch (e: IOException) {
                Log.i(TAG, "USB closed: ${e.message}")
            } finally {
                // This also runs when open or setParameters fails, so the repository hears the
                // link is down however the session ended.
                LapRepository.onUsb(connected = false)
                runCatching { port.close() }
            }
            delay(POLL_MS)
        }
    }

    private suspend fun session(port: UsbSerialPort) = coroutineScope {
        LapRepository.onUsb(connected = true)
        // Forwards queued outgoing commands to the port, one line each.
        val writer = launch {
            for (msg in LapRepository.outgoing) {
                // A failed write fails the whole session scope, ending it like a failed read.
                port.write((msg + "\n").toByteArray(), WRITE_TIMEOUT_MS)
            }
        }
        launch { LapRepository.refresh() }
        try {
            val buf = ByteArray(512)
            val sb = StringBuilder()
            while (isActive) {
                // Takeovers are polled between reads, so READ_TIMEOUT_MS
                // bounds the handover latency.
                val takeover = takeovers.tryReceive().getOrNull()?.takeIf { it.start() }
                // A takeover whose requester already gave up fails start() and is dropped unrun.
                if (takeover != null) {
                    writer.cancel()
                    // runCatching hands the block's failure to the requester; the session ends
                    // either way.
                    takeover.done.complete(runCatching { takeover.block(port) })
                    // Ending the session frees the port; the run loop
                    // reopens it afterwards.
                    throw IOException("port handed over")
                }
                val n = port.read(buf, READ_TIMEOUT_MS)   // blocks briefly
                for (i in 0 until n) {
                    // Each byte maps to one char from 0 to 255, so multibyte UTF-8 is not decoded.
                    val c = (buf[i].toInt() and 0xFF).toChar()
                    if (c == '\n') {
                        TimerLine.parse(sb.toString())?.let { LapRepository.onLine(it) }
                        sb.clear()
                    } else if (sb.length < 256) {
                        sb.append(c)
                    }
                }
            }
        } finally {
            // The writer loops on the outgoing channel, so without this cancel coroutineScope
            // would never return.
            writer.cancel()
        }
    }

    /** One queued handover (see [Companion.exclusive]). */
    internal class Takeover(
        val block: (UsbSerialPort) -> Unit,
    ) {
        val done = CompletableDeferred<Result<Unit>>()

        /** Pending until the session starts running the block; only then
         *  can the requester still give up. */
        private var state = 0 // 0 pending, 1 running, 2 given up

        /**
         * Both transitions start from state 0 under the same lock, so for any takeover exactly one
         * of start and giveUp returns true.
         */
        @Synchronized
        fun start(): Boolean = (state == 0).also { if (it) state = 1 }

        @Synchronized
        fun giveUp(): Boolean = (state == 0).also { if (it) state = 2 }
    }

    /**
     * takeovers is conflated, so a request sent before the previous one is polled replaces it; the
     * replaced request never completes, times out and gives up.
     */
    companion object {
        /** Pending takeovers, polled by the session's read loop. */
        internal val takeovers = Channel<Takeover>(Channel.CONFLATED)

        private const val TAG = "UsbTransport"
        private const val ACTION_PERMISSION = "io.dordetia.lapdog.USB_PERMISSION"
        private const val POLL_MS = 1500L
        private const val WRITE_TIMEOUT_MS = 500
        // Also how long a pending takeover may wait to be picked up.
        private const val READ_TIMEOUT_MS = 200
        // The timer's USB vid/pid, served by the CDC-ACM driver.
        private val prober = UsbSerialProber(
            ProbeTable().addProduct(0x303A, 0x1001, CdcAcmSerialDriver::class.java)
        )

        /**
         * Runs [block] with exclusive use of the timer's USB port, with normal
         * traffic paused. Fails if the timer isn't connected over USB or the
         * session doesn't pick the request up within [waitMs].
         */
        suspend fun exclusive(
            waitMs: Long = 3_000,
            block: (UsbSerialPort) -> Unit,
        ): Result<Unit> {
            // Checked first so a request isn't queued while no session is polling for it.
            if (!LapRepository.state.value.usbConnected)
                return Result.failure(IOException("timer not connected over USB"))
            val takeover = Takeover(block)
            takeovers.send(takeover)
            return withTimeoutOrNull(waitMs) { takeover.done.await() }
                // The block may have started just as the timeout fired —
                // settle the race, then wait for a running block to finish.
                ?: if (takeover.giveUp()) {
                    Result.failure(IOException("the USB link to the timer didn't respond"))
                } else withContext(NonCancellable) {
                    takeover.done.await()
                }
        }
    }
}
