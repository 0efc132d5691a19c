package io.dordetia.lapdog.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.Modifier
import io.dordetia.lapdog.protocol.Calibration
import io.dordetia.lapdog.protocol.Presets
import io.dordetia.lapdog.protocol.TimerSettings
import io.dordetia.lapdog.state.TimerState
import io.dordetia.lapdog.ui.theme.Hud
import io.dordetia.lapdog.ui.theme.mono

/** One row in the trigger-panel legend: a two-digit index and its text.
 *  Row 5 is drawn in the accent colour when it shows the GO text. */
@Composable
private fun PanelRow(number: Int, text: String, state: TimerState) {
    // With no settings, row 5 is compared against the default "GO!", so it is highlighted only
    // while its text matches the current GO text.
    val isGo = number == 5 && text == (state.settings?.textGo ?: "GO!")
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // The fixed 22dp width keeps texts aligned; "%02d" renders 5 as "05".
        Text(
            String.format("%02d", number),
            modifier = Modifier.width(22.dp),
            style = mono(13.sp, Hud.panelRowNo, FontWeight.Medium),
        )
        Text(
            text,
            style = mono(13.sp, if (isGo) Hud.accent else Hud.panelText, FontWeight.Medium),
        )
    }
}

// ----------------------------------------------------------- formatting --

/** Sensitivity readout: the preset matching the settings against the
 *  calibration reference levels when both are known, otherwise the
 *  settings' own sensitivity label; upper-cased either way. */
private fun sensitivityLabel(settings: TimerSettings, cal: Calibration): String {
    // Copying the reference levels into locals lets the null check below pass them to Presets.of
    // as non-null; if either is missing, the settings' own label is used.
    val enter = cal.refEnterDb
    val exit = cal.refExitDb
    return if (enter != null && exit != null)
        Presets.of(settings.enterDb, settings.exitDb, enter, exit).label.uppercase()
    else settings.sensitivity.label.uppercase()
}
