package io.dordetia.lapdog.transport

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import io.dordetia.lapdog.protocol.LapFrame
import io.dordetia.lapdog.service.LapRepository
import io.dordetia.lapdog.state.Via
import kotlinx.coroutines.awaitCancellation

/**
 * Hears the timer's Bluetooth LE advertisements: each carries one frame as manufacturer data under
 * [LapFrame.BLE_COMPANY_ID]. Scans while [run] lasts; LapService checks the scan permission.
 */
class BleTransport(
    private val context: Context,
) : Transport {

    override val name: String get() = "BLE"

    @SuppressLint("MissingPermission")
    override suspend fun run() {
        // Without Bluetooth LE the transport returns at once.
        val scanner = context.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner ?: return
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val data = result.scanRecord?.getManufacturerSpecificData(LapFrame.BLE_COMPANY_ID) ?: return
                LapFrame.decode(data)?.let { LapRepository.onFrame(it, Via.BLE) }
            }
        }
        scanner.startScan(callback)
        try {
            awaitCancellation()
        } finally {
            scanner.stopScan(callback)
        }
    }
}
