package io.dordetia.lapdog.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import io.dordetia.lapdog.state.TimerState
import io.dordetia.lapdog.ui.theme.Hud
import io.dordetia.lapdog.ui.theme.mono

// Draws the race message panel of the timer: rows below 15 on top, the rest at the bottom.
@Composable
private fun TimerMessages(
    state: TimerState,
    nowMs: Long,
    modifier: Modifier,
) {
    Column(
        modifier.semantics { contentDescription = "Race messages from the timer" },
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            SectionLabel("From the timer", Modifier.weight(1f))
            // The age shows only once osdAt is set; 2300 ms elapsed reads "2.3 s ago".
            state.osdAt?.let { at ->
                val ago = String.format("%.1f", (nowMs - at) / 1000f)
                Label("${state.osdVia?.label ?: ""} · $ago s ago")
            }
        }
        // The weight fills the remaining height, and SpaceBetween then pushes the rows from 15 up
        // to the bottom edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(12.dp))
                .background(Hud.panel)
                .border(1.dp, Hud.line, RoundedCornerShape(12.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            // Sorting once by row index makes both halves draw in ascending order whatever order
            // osdRows holds, and both filters reuse it.
            val rows = state.osdRows.toSortedMap()
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                rows.filterKeys { it < 15 }.forEach { (i, t) -> PanelRow(i, t, state) }
                // This only appears when there are no rows at all; if every row is 15 or above,
                // the top half stays empty.
                if (rows.isEmpty()) Text(
                    "Nothing yet", style = mono(13.sp, Hud.panelRowNo, FontWeight.Medium)
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                rows.filterKeys { it >= 15 }.forEach { (i, t) -> PanelRow(i, t, state) }
            }
        }
    }
}
