// Stand-in for the USB serial driver library, which no registry here serves: the members the app calls.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.io.IOException

/** A CDC-ACM device: one port over its communication (class 2) and data (class 10) interfaces. */
class CdcAcmSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(Port())

    private inner class Port : UsbSerialPort {
        private var connection: UsbDeviceConnection? = null
        private lateinit var readEp: UsbEndpoint
        private lateinit var writeEp: UsbEndpoint
        private var controlIndex = 0

        override fun open(connection: UsbDeviceConnection) {
            // Kept first, so close() closes it even when opening fails.
            this.connection = connection
            // Some devices put both bulk endpoints on a single class 2 or class 10 interface.
            val ifaces = (0 until device.interfaceCount).map(device::getInterface).filter {
                it.interfaceClass == UsbConstants.USB_CLASS_COMM || it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA
            }
            for (i in ifaces) if (!connection.claimInterface(i, true)) throw IOException("could not claim interface ${i.id}")
            val bulk = ifaces.flatMap { i -> (0 until i.endpointCount).map(i::getEndpoint) }
                .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            readEp = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: throw IOException("no bulk IN endpoint")
            writeEp = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: throw IOException("no bulk OUT endpoint")
            controlIndex = (ifaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM } ?: ifaces[0]).id
        }

        override fun close() {
            connection?.close()
            connection = null
        }

        private fun conn() = connection ?: throw IOException("port not open")

        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            val b = baudRate
            control(SET_LINE_CODING, 0, byteArrayOf(b.toByte(), (b shr 8).toByte(), (b shr 16).toByte(),
                (b shr 24).toByte(), stopBits.toByte(), parity.toByte(), dataBits.toByte()))
        }

        override fun write(src: ByteArray, timeoutMs: Int) {
            if (conn().bulkTransfer(writeEp, src, src.size, timeoutMs) != src.size) throw IOException("write failed")
        }

        override fun read(dest: ByteArray, timeoutMs: Int): Int {
            val start = System.nanoTime()
            val n = conn().bulkTransfer(readEp, dest, dest.size, timeoutMs)
            // -1 means a timeout or a failure; a failure comes back before the timeout is up.
            if (n < 0 && (System.nanoTime() - start) / 1_000_000 < timeoutMs) throw IOException("read failed")
            return maxOf(n, 0)
        }

        override var dtr = false
            set(v) { field = v; lines() }
        override var rts = false
            set(v) { field = v; lines() }

        private fun lines() = control(SET_CONTROL_LINE_STATE, (if (dtr) 1 else 0) or (if (rts) 2 else 0), null)

        private fun control(request: Int, value: Int, data: ByteArray?) {
            if (conn().controlTransfer(REQUEST_TYPE, request, value, controlIndex, data, data?.size ?: 0, 5000) < 0)
                throw IOException("control request $request failed")
        }
    }

    private companion object {
        const val REQUEST_TYPE = 0x21 // host to device, class, interface
        const val SET_LINE_CODING = 0x20
        const val SET_CONTROL_LINE_STATE = 0x22
    }
}
