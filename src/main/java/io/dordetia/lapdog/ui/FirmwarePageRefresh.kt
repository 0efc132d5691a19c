package io.dordetia.lapdog.ui

import androidx.compose.runtime.MutableState
import io.dordetia.lapdog.update.TimerFirmware

// Refreshes the firmware index, ignoring any failure, then clears the checking flag.
internal suspend fun refreshFirmware(checking: MutableState<Boolean>) {
    runCatching { TimerFirmware.refresh() }
    // Reached after success or any failure, so the flag always clears.
    checking.value = false
}
