package io.dordetia.lapdog.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import io.dordetia.lapdog.state.TimerState
import io.dordetia.lapdog.state.Via
import io.dordetia.lapdog.ui.theme.Hud
import io.dordetia.lapdog.ui.theme.body
import io.dordetia.lapdog.ui.theme.heading
import io.dordetia.lapdog.ui.theme.mono

private fun readPracticeFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writePracticeFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readRaceFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeRaceFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readLapsFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeLapsFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

// Practice while the first flag is off; otherwise a timed race or a lap-count race.
private fun chooseArmChoice(function: (ArmChoice) -> Unit, racers: Int, laps: Int, practice: MutableState<Boolean>, race: MutableState<Boolean>) {
    // The race flag is read only when the practice flag is on. Racers reaches only RaceTime and
    // laps only RaceLaps, so the unused count is dropped.
    val choice: ArmChoice = if (!(readPracticeFlag(practice))) ArmChoice.Practice else if (readRaceFlag(race)) ArmChoice.RaceTime(racers) else ArmChoice.RaceLaps(laps)
    function(choice)
}

/**
 * A card with a label over either a list of lines or a value and a sub line.
 */
@Composable
private fun InfoCard(label: String, value: String, sub: String, modifier: Modifier, monoSub: Boolean = true, lines: List<String>? = null) {
    HudCard(modifier) {
        Label(label)
        // A non-null list wins, and value and sub are then ignored. An empty list leaves the card
        // with just its label.
        if (lines != null) {
            for (line in lines) {
                Text(text = line, maxLines = 1, style = mono(16.sp))
            }
        } else {
            Text(text = value, maxLines = 1, style = mono(20.sp))
            Text(
                text = sub,
                maxLines = 1,
                style = if (monoSub) mono(12.sp, color = Hud.muted, weight = FontWeight.Medium) else body(12.sp, Hud.muted),
            )
        }
    }
}

/**
 * Status row for the armed screens: a title, a detail line, the link icon and a
 * trailing value.
 */
@Composable
private fun ArmedHeader(name: String, wire: String, race: String, via: Via?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Dot(Hud.accent, 12.dp, Hud.accentRing)
        HSpacer(10.dp)
        Text(name, style = heading(18.sp, Hud.accent, 0.1.em))
        HSpacer(10.dp)
        // Weight 1f gives the detail line all the leftover width, which pushes the icon and
        // trailing value to the row's end. One line keeps it inside the 44dp height.
        Text(
            wire,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            style = body(14.sp, Hud.muted),
        )
        // A null via shows no icon. The spacer after it still runs, so the trailing value keeps
        // its 6dp gap either way.
        when (via) {
            Via.BLE -> Icons.Bluetooth(tint = Hud.muted)
            Via.USB -> Icons.Usb(tint = Hud.muted)
            else -> {}
        }
        HSpacer(6.dp)
        Text(race, style = mono(14.sp, color = Hud.muted, weight = FontWeight.Medium))
    }
}

/**
 * Hint on how to disarm from the timer itself; hidden while USB is connected.
 */
@Composable
private fun ControlHint(state: TimerState) {
    if (!state.usbConnected) {
        Text(
            "Long-press BOOT on the timer to disarm",
            modifier = Modifier.fillMaxWidth(),
            style = body(13.sp, Hud.muted),
            textAlign = TextAlign.Center,
        )
    }
}
