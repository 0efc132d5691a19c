package io.dordetia.lapdog.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import io.dordetia.lapdog.protocol.LapFrame
import io.dordetia.lapdog.state.Session
import io.dordetia.lapdog.ui.theme.Hud
import io.dordetia.lapdog.ui.theme.body
import io.dordetia.lapdog.ui.theme.mono
import kotlin.ranges.coerceIn

// Shows one segment per lap when a lap limit is set, otherwise a bar filled by the share of the time limit used.
@Composable
private fun RaceProgress(s: Session, elapsedMs: Long) {
    // The lap limit takes precedence when both limits are set. If neither is positive, nothing is
    // drawn.
    when {
        s.lapLimit > 0 -> {
            val done = s.laps.size
            Row(
                Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = "Race progress" },
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // There is always one segment per allowed lap. Laps beyond the limit add no
                // segments, and all segments stay filled.
                repeat(s.lapLimit) { i ->
                    val c = when {
                        i < done -> Hud.accent
                        // The next lap's segment is dimmed only while the race is running. Before
                        // the start or after racing it stays unfilled.
                        i == done && s.started && s.stage == LapFrame.Stage.RACING -> Hud.accentDim
                        else -> Hud.divider
                    }
                    Box(
                        Modifier
                            .weight(1f)
                            .height(8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(c),
                    )
                }
            }
        }
        s.timeLimitS > 0 -> {
            // This is the share of the time limit used. For example, 45 000 ms of a 60 s limit
            // gives 0.75. Clamping keeps an overrun at a full bar.
            val frac = (elapsedMs / (s.timeLimitS * 1000f)).coerceIn(0f, 1f)
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Hud.divider)
                    .semantics { contentDescription = "Race time used" },
                contentAlignment = Alignment.TopStart,
            ) {
                // The fill is drawn over the divider-coloured track, so a frac of 0 shows only the
                // track.
                Box(
                    Modifier
                        .fillMaxWidth(frac)
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Hud.accent),
                )
            }
        }
    }
}

@Composable
private fun RaceRow(position: String, label: String, time: String, color: Color, bold: Boolean, divider: Boolean = true) {
    Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(position, style = body(14.sp, Hud.muted), modifier = Modifier.width(64.dp))
        // The label "BEST" gets its own colour and letter spacing.
        Text(
            label,
            style = if (label == "BEST") body(12.sp, Hud.best).copy(letterSpacing = 0.06.em) else body(13.sp, Hud.muted),
            modifier = Modifier.weight(1f),
        )
        Text(time, style = mono(16.sp, color, if (bold) FontWeight.Bold else FontWeight.Medium))
    }
    // The divider is emitted after the Row, not inside it, so it lands in the caller's layout.
    if (divider) Box(Modifier.fillMaxWidth().height(1.dp).background(Hud.divider))
}
