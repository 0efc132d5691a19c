package io.dordetia.lapdog.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import io.dordetia.lapdog.protocol.Format
import io.dordetia.lapdog.protocol.LapFrame
import io.dordetia.lapdog.state.Session
import io.dordetia.lapdog.state.TimerState
import io.dordetia.lapdog.ui.theme.Hud
import io.dordetia.lapdog.ui.theme.body
import io.dordetia.lapdog.ui.theme.heading
import io.dordetia.lapdog.ui.theme.mono

@Composable
fun RaceScreen(
    state: TimerState,
    session: Session,
    doneMessage: String?,
    onRestart: () -> Unit,
    onStop: () -> Unit,
) {
    val nowMs = rememberNow()
    val stats = session.stats
    // Prefer the fixed race time once it exists, then the live time since go, else 0 before go.
    // With goAt 10_000 and now 12_500 this shows 2_500.
    val raceElapsed = session.raceMs ?: session.goAt?.let { nowMs - it } ?: 0L
    // A lap limit above zero wins. Zero or less means a timed race, shown in minutes.
    val limitStr =
        if (session.lapLimit > 0) "${session.lapLimit} laps" else Format.minutes(session.timeLimitS)

    Column(Modifier.fillMaxSize().then(screenPadding), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        ArmedHeader(
            label = "RACE",
            sub = "${state.heatName(session.heat)} · $limitStr",
            timer = "T ${Format.running(raceElapsed)}",
            via = state.lastHeardVia,
        )

        RaceProgress(session, raceElapsed)

        // Live readout for the current stage.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (session.stage) {
                LapFrame.Stage.STAGING -> {
                    Text("STAGING", style = heading(22.sp, Hud.muted, 0.1.em))
                    // A non-null OSD row 5 overrides the configured stage text, and "ARM NOW" is
                    // the last fallback.
                    Text(
                        state.osdRows[5] ?: state.settings?.textStage ?: "ARM NOW",
                        style = heading(64.sp, Hud.accent, 0.04.em),
                    )
                }
                LapFrame.Stage.FINISHED -> {
                    Text("FINISHED", style = heading(22.sp, Hud.accent, 0.1.em))
                    Text(
                        Format.lap(raceElapsed),
                        style =
                            mono(64.sp).copy(letterSpacing = (-0.02).em),
                    )
                }
                else -> {
                    // The lap in progress is one past the completed laps. The running row below
                    // uses the same count.
                    val nextN = stats.count + 1
                    Text(
                        buildAnnotatedString {
                            append(if (session.started) "LAP $nextN " else "HOLESHOT ")
                            if (session.lapLimit > 0 && session.started) {
                                withStyle(SpanStyle(color = Hud.muted)) { append("/ ${session.lapLimit}") }
                            }
                        },
                        style = heading(22.sp, letterSpacing = 0.1.em),
                    )
                    // Runs from the last gate pass, or from go before any pass, so this resets at
                    // every pass. It reads 0 before go.
                    val run = (session.lastPassAt ?: session.goAt)?.let { nowMs - it } ?: 0L
                    Text(
                        Format.running(run),
                        style =
                            mono(84.sp).copy(letterSpacing = (-0.02).em, lineHeight = 84.sp),
                    )
                }
            }
        }

        // Run of recent splits, newest last. Hole first, then laps, with the BEST lap flagged.
        Column(verticalArrangement = Arrangement.Top) {
            val rows = buildList {
                session.holeshotMs?.let { add(Triple("Hole", "Start → first gate", it)) }
                for (lap in stats.laps) {
                    add(Triple("Lap ${lap.lap}", if (stats.isBest(lap)) "BEST" else "", lap.ms))
                }
            }.takeLast(4)
            for ((name, tag, ms) in rows) {
                // Colour and BEST styling key off the tag text, so it must match the string set
                // for the best lap.
                RaceRow(name, tag, Format.lap(ms), if (tag == "BEST") Hud.best else Hud.text, best = tag == "BEST")
            }
            if (session.stage == LapFrame.Stage.RACING && session.started) {
                RaceRow("Lap ${stats.count + 1}", "", "running", Hud.muted, false, false)
            }
        }

        session.ignored.describe()?.let { IgnoredNote(it) }
        // Weight 1 takes the leftover height, which keeps the buttons at the bottom.
        TimerMessages(state, nowMs, Modifier.weight(1f))
        doneMessage?.let { Text(it, style = body(13.sp, Hud.slow)) }

        // Restart, or hold to stop the race / end the heat.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SecondaryButton("Restart", onRestart, Modifier.weight(1f), enabled = state.usbConnected)
            HoldButton(
                label = if (session.stage == LapFrame.Stage.FINISHED) "HOLD TO END HEAT" else "HOLD TO STOP RACE",
                onConfirmed = onStop,
                modifier = Modifier.weight(2f),
                usbConnected = state.usbConnected,
            )
        }
        ControlHint(state)
    }
}
