package io.dordetia.lapdog.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.dordetia.lapdog.protocol.Format
import io.dordetia.lapdog.state.LapEntry
import io.dordetia.lapdog.ui.theme.Hud
import io.dordetia.lapdog.ui.theme.mono

@Composable
internal fun PracticeScreen(
    state: AppState,
    actions: AppActions,
    modifier: Modifier = Modifier,
) {
    val stats = state.stats
    // Picks the highest lap number, not the list's last element, so the card does not depend on
    // list order; null when there are no laps.
    val entry = stats.items.maxByOrNull { it.lap }

    Column(modifier = modifier.fillMaxWidth().padding(16.dp)) {
        // Last lap.
        HudCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Label(entry?.let { "Last lap \u00B7 ${it.lap}" } ?: "Last lap")
                    Text(
                        text = entry?.let { Format.lap(it.ms) } ?: "\u2014",
                        style = mono(34.sp),
                    )
                }
                val delta = stats.lastDeltaMs
                // The badge needs both a lap and a delta; either one missing hides it.
                if (entry != null && delta != null) {
                    // A zero delta is shown as the best badge instead of a signed delta.
                    val atBest = delta == 0L
                    Text(
                        text = if (atBest) "BEST" else Format.delta(delta),
                        style = mono(18.sp, color = if (atBest) Hud.best else Hud.slow),
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (atBest) Hud.selected else Hud.slowBg)
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                    )
                }
            }
        }

        LapList(
            list = stats.items,
            modifier = Modifier.weight(1f).padding(top = 14.dp),
        )
    }
}

@Composable
private fun LapList(list: List<LapEntry>, modifier: Modifier) {
    val minMs = list.minOfOrNull { it.ms }
    val maxMs = list.maxOfOrNull { it.ms }
    LazyColumn(
        modifier = modifier.semantics { contentDescription = "Laps" },
    ) {
        // Laps are keyed by lap number, so two entries with the same lap would give duplicate
        // keys, which LazyColumn rejects at runtime. Reversing puts the end of stats.items at the
        // top.
        items(list.reversed(), key = { it.lap }) { item ->
            val isBest = minMs != null && item.ms == minMs
            val isSlowest = maxMs != null && item.ms == maxMs
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp, horizontal = 4.dp),
            ) {
                // Best is tested before slowest, so when every lap has the same time (including a
                // single lap) each row shows the best marker, never the slowest one.
                val marker = when {
                    isBest -> "\u2605"
                    isSlowest -> "\u25BC"
                    else -> " "
                }
                Text(
                    text = marker,
                    style = mono(16.sp, weight = FontWeight.SemiBold, color = if (isBest) Hud.best else Hud.slow),
                    modifier = Modifier.width(28.dp),
                )
                Text(
                    text = "Lap ${item.lap}",
                    style = mono(15.sp, weight = FontWeight.SemiBold, color = if (isBest) Hud.ctrl else Hud.text),
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = Format.lap(item.ms),
                    style = mono(15.sp, weight = FontWeight.SemiBold, color = if (isBest) Hud.ctrl else Hud.text),
                )
            }
        }
    }
}
