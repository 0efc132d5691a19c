// Stands in for the timer device on its USB side: a Robolectric shadow of UsbDeviceConnection that
// routes the serial driver's transfers to the plugged TimerStandIn. A connection opened before an
// unplug stays dead, as a real one does.
package io.dordetia.lapdog.standin

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

@Implements(UsbDeviceConnection::class)
class ShadowTimerConnection : ShadowUsbDeviceConnection() {
    private val timer = TimerStandIn.current
    private val epoch = timer?.epoch ?: -1

    @Implementation
    override fun claimInterface(intf: UsbInterface?, force: Boolean): Boolean = timer?.claim(epoch) ?: false

    @Implementation
    override fun releaseInterface(intf: UsbInterface?): Boolean = true.also { timer?.release(epoch) }

    @Implementation
    override fun controlTransfer(type: Int, req: Int, value: Int, index: Int, buf: ByteArray?, len: Int, timeout: Int): Int =
        if (timer?.control(epoch, type, req, value) == true) len else -1

    @Implementation
    override fun controlTransfer(type: Int, req: Int, value: Int, index: Int, buf: ByteArray?, off: Int, len: Int, timeout: Int): Int =
        controlTransfer(type, req, value, index, buf, len, timeout)

    @Implementation
    override fun bulkTransfer(ep: UsbEndpoint?, buf: ByteArray?, len: Int, timeout: Int): Int =
        bulkTransfer(ep, buf, 0, len, timeout)

    @Implementation
    override fun bulkTransfer(ep: UsbEndpoint?, buf: ByteArray?, off: Int, len: Int, timeout: Int): Int {
        val t = timer ?: return -1
        if (ep == null || buf == null) return -1
        return if (ep.direction == UsbConstants.USB_DIR_OUT) t.write(epoch, buf.copyOfRange(off, off + len))
        else t.read(epoch, buf, off, len, timeout)
    }

    @Implementation
    protected fun close() { timer?.release(epoch) }
}
