package io.dordetia.lapdog.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import io.dordetia.lapdog.protocol.Format
import io.dordetia.lapdog.state.LapEntry
import io.dordetia.lapdog.state.LapStats
import io.dordetia.lapdog.state.Session
import io.dordetia.lapdog.state.TimerState
import io.dordetia.lapdog.state.Via
import io.dordetia.lapdog.ui.theme.Hud
import io.dordetia.lapdog.ui.theme.body
import io.dordetia.lapdog.ui.theme.mono

private val screenPadding =
    Modifier
        .fillMaxSize()
        .padding(horizontal = Hud.screenEdge, vertical = 14.dp)

@Composable
fun PracticeScreen(
    state: TimerState,
    session: Session,
    note: String?,
    onNewHeat: () -> Unit,
    onDisarm: () -> Unit,
) {
    val now = rememberNow()
    val stats = session.stats

    Column(
        modifier = Modifier.fillMaxSize().then(screenPadding),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        ArmedHeader(
            title = "ARMED",
            subtitle = "${state.heatName(session.heat)} · Practice",
            transport = if (state.lastHeardVia == Via.BLE) "BLE" else "USB",
            via = state.lastHeardVia,
        )

        // Running counter
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SectionLabel(
                if (session.started) "Lap ${stats.count + 1} · in progress"
                else "Waiting for the first pass",
            )
            // Before the first pass there is no timestamp, so the counter shows zero instead of
            // counting from an unrelated time.
            val elapsed = session.lastPassAt?.let { now - it } ?: 0L
            Text(
                text = Format.running(elapsed),
                style = mono(84.sp).copy(
                    letterSpacing = (-0.02).em,
                    lineHeight = 84.sp,
                ),
            )
        }

        // Most recent lap
        HudCard(horizontalPadding = 16.dp, verticalPadding = 16.dp) {
            hudCardContent(stats = stats, entry = stats.last)
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each stat shows a dash until enough laps exist to compute it.
            Stat(
                label = stats.best?.let { "Best · lap ${it.lap}" } ?: "Best",
                value = stats.best?.ms?.let { Format.lap(it) } ?: "—",
                modifier = Modifier.weight(1f),
                accent = Hud.best,
            )
            Stat(
                label = "Average",
                value = stats.averageMs?.let { Format.lap(it) } ?: "—",
                modifier = Modifier.weight(1f),
            )
            Stat(
                label = "Best 3 consec.",
                value = stats.bestThreeMs?.let { Format.lap(it) } ?: "—",
                modifier = Modifier.weight(1f),
            )
        }

        // The ignored-pass note appears only when there is something to describe.
        session.ignored.describe()?.let { IgnoredNote(it) }

        // The lap list takes the leftover height, which keeps the note and buttons pinned at the
        // bottom.
        LapList(laps = stats.laps, modifier = Modifier.weight(1f))

        if (note != null) {
            Text(note, style = body(13.sp, color = Hud.slow))
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both controls are enabled only while USB is connected, even when passes are being
            // heard over BLE.
            SecondaryButton(
                text = "New heat",
                onClick = onNewHeat,
                modifier = Modifier.weight(1f),
                enabled = state.usbConnected,
            )
            HoldButton(
                text = "HOLD TO DISARM",
                onComplete = onDisarm,
                modifier = Modifier.weight(2f),
                enabled = state.usbConnected,
            )
        }
        ControlHint(state)
    }
}

@Composable
private fun ColumnScope.hudCardContent(stats: LapStats, entry: LapEntry) {
    Column(
        modifier = Modifier
            .weight(1f)
            .padding(end = 12.dp),
    ) {
        Text(
            text = entry.ms?.let { Format.lap(it) } ?: "—",
            style = mono(30.sp, Hud.primary),
        )
        Text(
            text = when {
                // The best check must come first, because a lap that is both the last and the best
                // would otherwise read "Last lap".
                stats.last == entry && stats.best == entry -> "Best lap"
                stats.last == entry -> "Last lap"
                else -> "Good lap"
            },
            style = body(12.sp, Hud.primary),
        )
    }
    Column(horizontalAlignment = Alignment.End) {
        Text("LAP", style = body(9.sp, Hud.subtle, weight = FontWeight.SemiBold))
        Text("${entry.lap}", style = mono(16.sp))
    }
}
