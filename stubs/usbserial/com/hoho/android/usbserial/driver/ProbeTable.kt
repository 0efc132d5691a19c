// Stand-in for the USB serial driver library, which no registry here serves: the members the app calls.
package com.hoho.android.usbserial.driver

/** Which driver serves which USB vendor/product id. */
class ProbeTable {
    private val products = mutableMapOf<Pair<Int, Int>, Class<out UsbSerialDriver>>()

    fun addProduct(vendorId: Int, productId: Int, driver: Class<out UsbSerialDriver>): ProbeTable =
        apply { products[vendorId to productId] = driver }

    internal fun find(vendorId: Int, productId: Int) = products[vendorId to productId]
}
