/*
 * Shows a dialog offering newer timer firmware while the timer is plugged in over USB, not armed,
 * not hidden and not calibrating. It observes the index and skips flows of TimerFirmware and asks
 * TimerFirmware.offer for a release, showing nothing when none comes back. Every button sets a
 * local dismissed flag that stays set until the cable is unplugged.
 */
package io.dordetia.lapdog.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.dordetia.lapdog.state.TimerState
import io.dordetia.lapdog.ui.theme.Hud
import io.dordetia.lapdog.ui.theme.body
import io.dordetia.lapdog.update.TimerFirmware

/**
 * When the firmware index offers something newer than what the timer reported, ask whether to
 * flash it. Flashing itself is left to [onUpdate].
 */
@Composable
fun TimerUpdatePrompt(state: TimerState, hidden: Boolean, onUpdate: () -> Unit) {
    val context = LocalContext.current
    val index by TimerFirmware.index.collectAsStateWithLifecycle()
    val skips by TimerFirmware.skips.collectAsStateWithLifecycle()
    // Kept across recompositions but lost if the composable leaves the composition.
    var dismissed by remember { mutableStateOf(false) }

    // Unplugging clears the dismissal; plugging in starts TimerFirmware.
    LaunchedEffect(state.usbConnected) {
        if (!state.usbConnected) dismissed = false else TimerFirmware.start(context)
    }

    // Without settings the board and firmware are unknown, so nothing can be offered.
    val settings = state.settings ?: return
    if (!state.usbConnected || state.armed || hidden || dismissed || state.calibration.busy) return

    // Keyed on index and skips, so a refreshed index or a newly skipped version runs offer again;
    // a null result ends composition here.
    val release = remember(index, skips, settings.board, settings.firmware) {
        TimerFirmware.offer(settings.board, settings.firmware)
    } ?: return
    // Skips are recorded under the board name, or null when the timer reports none.
    val board = settings.board.ifEmpty { null }

    HudDialog(title = "Timer update", onDismiss = { dismissed = true }) {
        Text(
            "v${release.version} is available for your timer (it has v${settings.firmware}). " +
                "Updating takes about 30 s over this USB cable and keeps its settings.",
            style = body(14.sp, Hud.textSoft).copy(lineHeight = 20.sp),
        )
        // Dismissing first keeps the prompt closed after onUpdate is called.
        PrimaryButton("UPDATE", {
            dismissed = true
            onUpdate()
        }, height = 56.dp, fontSize = 18)
        SecondaryButton(
            "Skip this version",
            { TimerFirmware.skip(board, release.version); dismissed = true },
            modifier = Modifier.fillMaxWidth(),
        )
        // No skip is recorded, so the same release is offered again after the next replug.
        SecondaryButton("Not now", { dismissed = true }, modifier = Modifier.fillMaxWidth())
    }
}
