/*
 * Draws one lap row of a lazy list. The index picks a LapEntry, which is compared with best and
 * max to show the zero-padded lap number, a bar whose length follows the lap time, the formatted
 * time, and either BEST or the gap to best. Best entries use the best color in all three places.
 * The object holds the list and both times and is invoked once per index.
 */
package io.dordetia.lapdog.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.dordetia.lapdog.protocol.Format
import io.dordetia.lapdog.state.LapEntry
import io.dordetia.lapdog.ui.theme.Hud
import io.dordetia.lapdog.ui.theme.mono

/**
 * best marks entries whose ms equals it; best and max together set the scale of the bar.
 */
class LapListItemContent(
    @JvmField val items: List<LapEntry>,
    @JvmField val best: Long?,
    @JvmField val max: Long?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val entry = items[index]
        // Every entry equal to best is marked, so tied laps are all highlighted.
        val isBest = best != null && entry.ms == best
        // Position of this lap between the best and the slowest lap, 0 when all laps are equal
        val range = (max ?: 0L) - (best ?: 0L)
        // Example: best 60000, max 90000, lap 75000 gives range 30000 and frac 0.5; best!! relies
        // on best being set whenever range is positive.
        val frac =
            if (range > 0L) (entry.ms - best!!).toFloat() / range else 0f

        Row(
            Modifier
                .fillMaxWidth()
                .height(40.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "%02d".format(entry.lap),
                Modifier.width(36.dp),
                style = mono(14.sp, Hud.muted, FontWeight.Medium),
            )
            Box(
                Modifier
                    .weight(1f)
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Hud.divider),
            ) {
                // Fill fraction runs from 0.4 at frac 0 to 1.0 at frac 1, so even the best lap
                // shows a bar; frac 0.5 gives 0.7.
                Box(
                    Modifier
                        .fillMaxWidth(0.4f + frac * 0.6f)
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(if (isBest) Hud.best else Hud.bar),
                )
            }
            Text(
                Format.lap(entry.ms),
                Modifier.width(96.dp),
                textAlign = TextAlign.End,
                style = mono(16.sp, if (isBest) Hud.best else Hud.text),
            )
            // Other entries show entry.ms minus best, e.g. 75000 − 60000 = 15000 passed to
            // Format.delta; best!! needs best to be non-null here.
            Text(
                if (isBest) "BEST" else Format.delta(entry.ms - best!!),
                Modifier.width(64.dp),
                textAlign = TextAlign.End,
                style = mono(
                    13.sp,
                    if (isBest) Hud.best else Hud.muted,
                    FontWeight.Medium
                ),
            )
        }
        // A 1 dp divider emitted after the Row, as a second child of the same item.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Hud.divider)
        )
    }
}
