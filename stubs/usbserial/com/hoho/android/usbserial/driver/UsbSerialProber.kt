// Stand-in for the USB serial driver library, which no registry here serves: the members the app calls.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/** Finds the attached devices that [table] knows, each with its driver. */
class UsbSerialProber(private val table: ProbeTable) {
    fun findAllDrivers(usb: UsbManager): List<UsbSerialDriver> = usb.deviceList.values.mapNotNull { d ->
        table.find(d.vendorId, d.productId)?.getConstructor(UsbDevice::class.java)?.newInstance(d)
    }
}
