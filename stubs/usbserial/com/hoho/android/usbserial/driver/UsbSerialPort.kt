// Stand-in for the USB serial driver library, which no registry here serves: the members the app calls.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection
import java.io.IOException

/** One serial port of a [UsbSerialDriver]. Calls block; failures throw [IOException]. */
interface UsbSerialPort {
    /** Claims the port's interfaces on [connection]; [close] closes the connection. */
    fun open(connection: UsbDeviceConnection)
    fun close()
    /** [stopBits] and [parity] take the constants below. */
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)
    /** Writes all of [src] within [timeoutMs]. */
    fun write(src: ByteArray, timeoutMs: Int)
    /** Reads up to [dest]'s length; returns 0 when nothing came within [timeoutMs]. */
    fun read(dest: ByteArray, timeoutMs: Int): Int
    /** The control lines; setting one sends both. */
    var dtr: Boolean
    var rts: Boolean

    companion object {
        // Values as the CDC line coding carries them (bCharFormat, bParityType).
        const val STOPBITS_1 = 0
        const val PARITY_NONE = 0
    }
}
