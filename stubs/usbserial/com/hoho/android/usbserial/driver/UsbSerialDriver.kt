// Stand-in for the USB serial driver library, which no registry here serves: the members the app calls.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

/** A driver bound to one USB device, with its serial ports. */
interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}
