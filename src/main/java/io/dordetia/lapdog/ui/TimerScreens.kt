package io.dordetia.lapdog.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.dordetia.lapdog.service.LapRepository
import io.dordetia.lapdog.state.TimerState
import io.dordetia.lapdog.state.Via
import io.dordetia.lapdog.ui.theme.Hud
import kotlinx.coroutines.delay

private val screenPadding = Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 24.dp)

@Composable
fun rememberNow(periodMs: Long = 100): Long {
    // The endless loop ends when this leaves composition, because produceState cancels its
    // coroutine; callers recompose about every periodMs.
    val now by produceState(initialValue = LapRepository.now()) {
        while (true) {
            value = LapRepository.now()
            delay(periodMs)
        }
    }
    return now
}

fun linkStatus(state: TimerState, running: Boolean, nowMs: Long): Pair<String, Color> {
    val heardAt = state.lastHeardAt
    // BLE counts as linked only if the timer was heard within the last 15 seconds
    val bleOk = state.lastHeardVia == Via.BLE && heardAt != null && nowMs - heardAt < 15_000
    // USB is checked first, so it is shown even when BLE was heard recently; running only picks
    // the label when neither link holds.
    return when {
        state.usbConnected -> "USB · ${if (!state.armed) "Timer ready" else "Timer armed"}" to Hud.ok
        bleOk -> "BLE · ${if (!state.armed) "Timer heard" else "Timer armed"}" to Hud.ok
        running -> "Listening for timer" to Hud.muted
        else -> "Not listening" to Hud.toggleOff
    }
}
