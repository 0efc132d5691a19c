package io.dordetia.lapdog.ui

import androidx.compose.runtime.DisposableEffectResult

import io.dordetia.lapdog.service.LapRepository
import io.dordetia.lapdog.state.TimerState

/**
 * On-dispose action, posed as a [DisposableEffectResult].
 *
 * Turns RSSI reporting off again when the USB link is still up.
 */
class RssiOffOnDispose(private val state: TimerState) : DisposableEffectResult {
    override fun dispose() {
        // The check skips the command while USB is down, so it only goes over a live link.
        if (state.usbConnected) LapRepository.fire("rssi off")
    }
}
