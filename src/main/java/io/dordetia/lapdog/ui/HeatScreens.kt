/*
 * Screens for stored heats: a history list grouped by day, with swipe-to-delete and a timed undo,
 * and a detail screen with stat tiles, a lap chart, lap edits and sharing. HistoryScreen deletes
 * through deleteHistoryRecords, which removes records from HeatStore and puts them into the undo
 * state; the Undo bar hands them back to HeatStore.restore. HeatScreen keeps the picked lap index.
 * Each edit from LapEditCard or the restore button saves the changed record to HeatStore and moves
 * the pick. Tiles, chart and list all read the same record stats, and the best lap they measure
 * from is worked out once per composition.
 */
package io.dordetia.lapdog.ui

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.dordetia.lapdog.protocol.Format
import io.dordetia.lapdog.service.HeatStore
import io.dordetia.lapdog.state.HeatRecord
import io.dordetia.lapdog.state.LapEdits
import io.dordetia.lapdog.state.LapEntry
import io.dordetia.lapdog.state.PersonalBests
import io.dordetia.lapdog.ui.theme.Hud
import io.dordetia.lapdog.ui.theme.body
import io.dordetia.lapdog.ui.theme.heading
import io.dordetia.lapdog.ui.theme.mono
import java.time.ZoneId
import kotlinx.coroutines.delay

/** A vertical gap of [height], e.g. a lazy list's footer. */
@Composable
fun Spacer(height: Dp) = androidx.compose.foundation.layout.Spacer(Modifier.height(height))

/** The title row: a back arrow, the title and an optional text action. */
@Composable
private fun TopBar(title: String, onBack: () -> Unit, action: String? = null, onAction: () -> Unit = {}) {
    // The back arrow is the forward icon rotated half a turn, inside a rounded 12dp-padded touch
    // area with its own "Back" description.
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.clip(RoundedCornerShape(22.dp)).clickable(role = Role.Button, onClick = onBack)
                .semantics { contentDescription = "Back" }.padding(12.dp),
        ) {
            Box(Modifier.rotate(180f)) { Icons.Forward(Hud.textSoft) }
        }
        Text(title, Modifier.weight(1f), style = heading(22.sp), maxLines = 1)
        // With no action text, the row holds only the arrow and the title, and the title's weight
        // takes the rest of the width.
        if (action != null) {
            Text(
                action,
                Modifier.clip(RoundedCornerShape(8.dp)).clickable(role = Role.Button, onClick = onAction).padding(12.dp),
                style = body(15.sp, Hud.accent, FontWeight.SemiBold),
            )
        }
    }
}

/** Every stored heat, newest first, under a header for each day; a swipe deletes, with an undo. */
@Composable
fun HistoryScreen(heats: List<HeatRecord>, onBack: () -> Unit, onOpenHeat: (HeatRecord) -> Unit) {
    BackHandler(onBack = onBack)
    val text = remember { HeatText() }
    // Recomputed only when the heat list changes, like the day grouping below.
    val bests = remember(heats) { PersonalBests.of(heats) }
    // Bumped on each undo and passed to every day's rows together with the undo state.
    val restored = remember { mutableIntStateOf(0) }
    val undo = remember { mutableStateOf<List<HeatRecord>?>(null) }
    // groupBy keeps the order in which days first appear, so days follow the order of the list and
    // each day's heats keep their order.
    val days = remember(heats) { heats.groupBy { it.date(ZoneId.systemDefault()) } }
    val gone = undo.value
    // Each delete hands a new list, so the undo is offered for UNDO_MS from the latest one.
    LaunchedEffect(gone) {
        if (gone != null) {
            delay(HeatStore.UNDO_MS)
            // After the delay the bar disappears; the deleted records are no longer offered back.
            undo.value = null
        }
    }
    Column(Modifier.fillMaxSize()) {
        TopBar("All heats", onBack)
        if (heats.isEmpty()) Text("No heats yet", Modifier.padding(20.dp), style = body(15.sp, Hud.muted))
        // The list still draws its footer when there are no heats, under the "No heats yet" text.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(horizontal = 20.dp)) {
            days.forEach { (day, list) ->
                item(key = day.toString()) {
                    Text(text.dayLabel(day), Modifier.padding(top = 16.dp, bottom = 4.dp), style = heading(15.sp, Hud.textSoft))
                }
                // Row content is built once per day from that day's heats and the shared undo,
                // restore counter, text and bests.
                val rows = HistoryItemContent(list, restored, undo, text, bests, onOpenHeat)
                items(
                    list.size,
                    HistoryItemKey({ (it as HeatRecord).id }, list),
                    HistoryItemContentType(HistoryItemNoContentType, list),
                ) { i -> with(rows) { Item(i) } }
            }
            item(content = ComposableSingletonsHeatScreens.listFooter)
        }
        if (gone != null) {
            Row(
                Modifier.fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(12.dp)).background(Hud.surface)
                    .border(1.dp, Hud.line, RoundedCornerShape(12.dp)).padding(start = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With one record the bar names it; with more it gives the count, e.g. "3 heats
                // deleted".
                Text(
                    if (gone.size == 1) "${gone[0].name} deleted" else "${gone.size} heats deleted",
                    Modifier.weight(1f),
                    style = body(14.sp, Hud.textSoft),
                )
                Text(
                    "Undo",
                    Modifier.clickable(role = Role.Button) {
                        // Restoring first and then clearing the undo hides the bar and cancels its
                        // timer.
                        HeatStore.restore(gone)
                        restored.intValue++
                        undo.value = null
                    }.padding(16.dp),
                    style = body(15.sp, Hud.accent, FontWeight.SemiBold),
                )
            }
        }
    }
}

/** Deletes [records] through HeatStore and offers them back in [undoState]. */
fun deleteHistoryRecords(undoState: MutableState<List<HeatRecord>?>, records: List<HeatRecord>) {
    // Deletion goes by id, but the full records are kept in the undo state so Undo can hand them
    // back whole.
    HeatStore.delete(records.map { it.id })
    undoState.value = records
}

/** [content] that a swipe towards the start removes, calling [onDelete]. */
@Composable
fun SwipeToDelete(onDelete: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Only an end-to-start swipe is allowed, and onDismiss runs onDelete once the box reports the
    // dismiss.
    val state = rememberSwipeToDismissBoxState()
    SwipeToDismissBox(
        state = state,
        backgroundContent = {
            val swiping = state.dismissDirection == SwipeToDismissBoxValue.EndToStart
            Box(
                Modifier.fillMaxSize().background(if (swiping) Hud.slowBg else Hud.bg).padding(horizontal = 20.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // The label sits at the end edge, where the swiped row uncovers it. Its background
                // takes the slowBg colour only while the swipe runs towards the start.
                Text("Delete", style = body(14.sp, Hud.slow, FontWeight.SemiBold))
            }
        },
        modifier = modifier,
        enableDismissFromStartToEnd = false,
        onDismiss = { onDelete() },
    ) { content() }
}

/** One history row: name and mode, the meta line (time first), the best lap, PB when it holds the personal best. */
@Composable
fun HeatRow(rec: HeatRecord, text: HeatText, isBestLap: Boolean, onOpen: () -> Unit) {
    // A heat with no best lap shows no time column, only its text and the chevron.
    val best = rec.stats.best
    Row(
        Modifier.fillMaxWidth().background(Hud.bg).clickable(onClick = onOpen).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("${rec.name} · ${text.mode(rec)}", style = heading(17.sp))
            Text(text.meta(rec), style = body(13.sp, Hud.muted))
        }
        if (best != null) {
            Column(horizontalAlignment = Alignment.End) {
                // The time takes the best colour and gains a PB tag only when the caller says this
                // heat holds the personal best.
                Text(Format.lap(best.ms), style = mono(15.sp, if (isBestLap) Hud.best else Hud.text))
                if (isBestLap) Text("PB", style = mono(11.sp, Hud.best))
            }
        }
        Icons.Forward(Hud.chevron)
    }
}

/** One heat: its stats, the lap chart, the laps with their edits, the ignored passes; Share sends it as text. */
@Composable
fun HeatScreen(record: HeatRecord, bests: PersonalBests, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val text = remember { HeatText() }
    val context = LocalContext.current
    // Remembered per record id, so a record with a different id opens with no lap picked.
    var picked by remember(record.id) { mutableStateOf<Int?>(null) }
    val laps = record.laps
    val stats = record.stats
    // An edit is saved at once; the caller hands the saved record back.
    val edit = { h: HeatRecord, pick: Int? ->
        HeatStore.save(h)
        picked = pick
    }
    Column(Modifier.fillMaxSize()) {
        TopBar(record.name, onBack, "Share") {
            // A plain-text send intent goes through the system chooser, so the user picks the app
            // to share to.
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text.share(record, bests))
            context.startActivity(Intent.createChooser(send, "Share ${record.name}"))
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(horizontal = 20.dp)) {
            item {
                Column(Modifier.padding(bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Label(text.mode(record), 13)
                    Text(text.subtitle(record), style = body(14.sp, Hud.textSoft))
                    Text(text.meta(record), style = mono(13.sp, Hud.muted, FontWeight.Medium))
                }
            }
            item { Tiles(tiles(record, bests, text)) }
            // Split laps never count as best; a heat of split laps only measures from its fastest.
            val best = stats.best?.ms ?: laps.minOfOrNull { it.ms }
            // The chart only appears with at least one lap, which LapChart needs for its min and
            // max.
            if (laps.isNotEmpty()) item { LapChart(laps, picked, best) { picked = it } }
            val i = picked
            // The range check skips a pick that no longer points at a lap, e.g. index 5 after a
            // merge leaves five laps.
            if (i != null && i in laps.indices) item { LapEditCard(record, i, edit) }
            item {
                Column(Modifier.padding(top = 20.dp, bottom = 6.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    SectionLabel(if (record.edited) "Laps · edited" else "Laps")
                    if (record.edited) {
                        // Restoring clears the pick, since the old index may not match the
                        // original laps.
                        SecondaryButton("Restore original laps", { edit(LapEdits.restore(record), null) }, Modifier.fillMaxWidth())
                    }
                }
            }
            // Rows get the best and slowest times so they can mark both. Each is keyed by its lap
            // number.
            val row = LapListItemContent(laps, best, stats.slowest?.ms)
            // Called, not handed over as the item content: the compiler's bridge for a class
            // implementing a composable function type takes the wrong arguments.
            items(
                laps.size,
                LapListKeyLambda({ it.lap }, laps),
                LapListContentTypeLambda(LapListDefaultLambda, laps),
            ) { i -> row.invoke(this, i) }
            // The section appears only when the heat kept some ignored passes, with one note per
            // pass.
            if (record.passes.isNotEmpty()) item {
                Column(Modifier.padding(top = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SectionLabel("Ignored passes")
                    record.passes.forEach { IgnoredNote(text.pass(it)) }
                }
            }
            item(content = ComposableSingletonsHeatScreens.listFooter)
        }
    }
}

/** The stats tiles: best, average, best 3, consistency; holeshot and race time for races. */
private fun tiles(h: HeatRecord, bests: PersonalBests, text: HeatText): List<Tile> {
    // The list holds four tiles, or six for a race; missing values show as a dash.
    val s = h.stats
    val none = "—"
    val list = mutableListOf(
        Tile("Best", s.best?.let { Format.lap(it.ms) } ?: none,
            s.best?.let { "lap ${it.lap}" + if (bests.isBestLap(h)) " · personal best" else "" } ?: "fastest lap"),
        Tile("Average", s.averageMs?.let(Format::lap) ?: none, LapsLabel(s.count)),
        Tile("Best 3", s.bestThreeMs?.let(Format::lap) ?: none,
            s.bestThree?.let { "laps ${it.first().lap}–${it.last().lap}" } ?: "3 laps in a row"),
        Tile("Consistency", s.stdDevMs?.let(text::consistency) ?: none, "spread of lap times"),
    )
    if (h.isRace) {
        list += Tile("Holeshot", h.holeshotMs?.let(Format::lap) ?: none, "start to first pass")
        list += Tile(
            "Race time", h.raceTimeMs?.let(Format::lap) ?: none,
            when {
                // A lap limit wins over a time limit: 7 laps against a limit of 10 reads "7/10
                // laps".
                h.lapLimit > 0 -> "${s.count}/${h.lapLimit} laps"
                h.timeLimitS > 0 -> "${Format.minutes(h.timeLimitS)} limit"
                else -> text.laps(s.count)
            },
        )
    }
    return list
}

@Composable
private fun Tiles(tiles: List<Tile>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Tiles go two to a row, with equal weights, so six tiles make three rows of halves.
        tiles.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { t ->
                    HudCard(Modifier.weight(1f), padding = 12.dp, spacing = 2.dp) {
                        // The colour is chosen by label, so only the tile labelled exactly "Best"
                        // takes the best colour; "Best 3" does not.
                        Stat(t.label, t.value, color = if (t.label == "Best") Hud.best else Hud.text, size = 18)
                        Text(t.note, style = body(12.sp, Hud.muted), maxLines = 1)
                    }
                }
                if (row.size == 1) Box(Modifier.weight(1f))
            }
        }
    }
}

/** Lap times as points, left to right, faster higher, over a dashed average, the [best] marked; a tap near a point picks its lap. */
@Composable
private fun LapChart(laps: List<LapEntry>, picked: Int?, best: Long?, pick: (Int) -> Unit) {
    val density = LocalDensity.current
    var box by remember { mutableStateOf(IntSize.Zero) }
    // minOf and maxOf throw on an empty list, so callers must pass at least one lap.
    val lo = laps.minOf { it.ms }.toDouble()
    val hi = laps.maxOf { it.ms }.toDouble()
    // Turns a dp count into pixels at the current density.
    val px = { dp: Int -> with(density) { dp.dp.toPx() } }
    // 16dp in from each edge; one lap sits in the middle, as do equal laps.
    val x = { i: Int -> px(16) + (box.width - px(32)) * (if (laps.size > 1) i / (laps.size - 1f) else 0.5f) }
    // Slower laps map lower, since screen y grows downwards. With laps of 40 000 to 50 000 ms in a
    // 160px box at density 1, a 45 000 ms lap lands at 16 + 128 × 0.5 = 80px.
    val y = { ms: Double -> px(16) + (box.height - px(32)) * (if (hi > lo) ((ms - lo) / (hi - lo)).toFloat() else 0.5f) }
    val average = laps.sumOf { it.ms }.toDouble() / laps.size
    HudCard(Modifier.padding(top = 10.dp), padding = 0.dp) {
        // The size is stored on each change so x and y map into the real box. The tap handler gets
        // the same mapping and restarts when the laps change.
        Canvas(
            Modifier.fillMaxWidth().height(160.dp).onSizeChanged { box = it }
                .pointerInput(laps, LapChartTapHandler(laps, x, y, px, pick))
                .semantics { contentDescription = "Lap chart" },
        ) {
            val dash = PathEffect.dashPathEffect(floatArrayOf(px(4), px(4)))
            // The average is a dashed line, 4dp on and 4dp off, at the height its time maps to.
            drawLine(Hud.avgLine, Offset(0f, y(average)), Offset(size.width, y(average)), px(1), pathEffect = dash)
            val points = laps.indices.map { Offset(x(it), y(laps[it].ms.toDouble())) }
            // With one point the range 1..0 is empty, so only its dot is drawn.
            for (k in 1..points.lastIndex) drawLine(Hud.bar, points[k - 1], points[k], px(2))
            points.forEachIndexed { i, p ->
                if (i == picked) drawCircle(Hud.accentRing, px(12), p)
                // Every lap whose time equals best is marked, so a tie marks more than one dot.
                // The 12dp ring of a picked lap is drawn before its 5dp dot, so it shows as a
                // halo.
                drawCircle(if (laps[i].ms == best) Hud.best else Hud.accent, px(5), p)
            }
        }
    }
}

/** The picked lap and its edits. */
@Composable
private fun LapEditCard(h: HeatRecord, i: Int, edit: (HeatRecord, Int?) -> Unit) {
    // The caller only passes an index that is within the laps.
    val lap = h.laps[i]
    HudCard(Modifier.padding(top = 10.dp)) {
        Text("Lap ${lap.lap} · ${Format.lap(lap.ms)}", style = mono(16.sp))
        // Split keeps the pick on the same index.
        SecondaryButton("Split", { edit(LapEdits.split(h, i), i) }, Modifier.fillMaxWidth())
        // Merging into the previous lap moves the pick back one index, onto the merged lap. The
        // button is disabled when LapEdits says the merge cannot be done.
        SecondaryButton(
            "Merge with previous", { edit(LapEdits.mergeWithPrevious(h, i), i - 1) },
            Modifier.fillMaxWidth(), LapEdits.canMergePrevious(h, i),
        )
        // Merging with the next lap keeps the pick on the same index, which holds the merged lap.
        SecondaryButton(
            "Merge with next", { edit(LapEdits.mergeWithNext(h, i), i) },
            Modifier.fillMaxWidth(), LapEdits.canMergeNext(h, i),
        )
    }
}
