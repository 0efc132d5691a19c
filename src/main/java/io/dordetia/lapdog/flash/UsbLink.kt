package io.dordetia.lapdog.flash

import com.hoho.android.usbserial.driver.UsbSerialPort
import java.io.IOException

/** [SerialLink] backed by a usb-serial-for-android [UsbSerialPort]. */
class UsbLink(private val port: UsbSerialPort) : SerialLink {
    // Start from the lines' current state; if it can't be read, assume DTR high and RTS low.
    private var dtr = runCatching { port.dtr }.getOrDefault(true)
    private var rts = runCatching { port.rts }.getOrDefault(false)

    override fun write(bytes: ByteArray) {
        port.write(bytes, 2000)
    }

    override fun read(buf: ByteArray, timeoutMs: Int): Int {
        return try {
            port.read(buf, timeoutMs.coerceAtLeast(1))
        } catch (e: IOException) {
            throw FlashException("USB connection lost: ${e.message}")
        }
    }

    override fun setLines(dtr: Boolean, rts: Boolean) {
        // Only move the lines that change. RTS is raised before DTR is touched,
        // and dropped only after DTR has been set.
        if (rts) {
            if (!this.rts) port.rts = true // set RTS while DTR is still unchanged
            if (this.dtr != dtr) port.dtr = dtr // then touch DTR
        } else {
            if (this.dtr != dtr) port.dtr = dtr
            if (this.rts) port.rts = false
        }
        this.dtr = dtr
        this.rts = rts
    }
}
