/*
 * Renders the calibration card in one of three states: a live run panel, a calibrated summary, or
 * a first-time prompt. The state is chosen from the guide's active flag and the calibration
 * snapshot inside the passed TimerState. Run progress comes from CalibrationGuide and Voice flows
 * collected with lifecycle awareness, while step counts and results come from that snapshot.
 * Starting and cancelling go through CalibrationGuide. Clearing first asks for confirmation, then
 * sends a command to LapRepository and refreshes. Private helpers build the progress line, the
 * result summary and one-decimal numbers.
 */
package io.dordetia.lapdog.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.dordetia.lapdog.protocol.Calibration
import io.dordetia.lapdog.protocol.CalibrationScript
import io.dordetia.lapdog.service.CalibrationGuide
import io.dordetia.lapdog.service.LapRepository
import io.dordetia.lapdog.service.Voice
import io.dordetia.lapdog.state.TimerState
import io.dordetia.lapdog.ui.theme.Hud
import io.dordetia.lapdog.ui.theme.body
import io.dordetia.lapdog.ui.theme.heading
import io.dordetia.lapdog.ui.theme.mono
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** The calibrate flow, unified: an idle summary + the calibrate button, or
 *  a live wizard panel with Cancel once a run is going. The run narrates
 *  through the shared [Voice]. */
@Composable
fun CalibrationCard(state: TimerState, enabled: Boolean) {
    // The guide's own flows drive the live panel, so it can show a run before the device snapshot
    // reports busy.
    val active by CalibrationGuide.active.collectAsStateWithLifecycle()
    val line by CalibrationGuide.line.collectAsStateWithLifecycle()
    val voice by Voice.status.collectAsStateWithLifecycle()
    val cal = state.calibration
    var confirmClear by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Called on every recomposition of this card, with the current context.
    Voice.init(context)

    HudCard(radius = 14.dp, padding = 16.dp, spacing = 12.dp) {
        // The live panel shows if either source says a run is going. If the snapshot is still busy
        // after the guide stops, the panel stays up with Cancel disabled, because Cancel is
        // enabled only by active.
        if (active || cal.busy) {
            Text("Calibrating", style = heading(18.sp))
            Text(progressText(cal), style = mono(15.sp, weight = FontWeight.Medium))
            // The floorOf check avoids dividing by zero. For example, floorAt 30 of floorOf 120
            // fills a quarter of the bar.
            if (cal.step == Calibration.Step.FLOOR && cal.floorOf > 0) {
                Progress(cal.floorAt.toFloat() / cal.floorOf)
            }
            if (cal.step == Calibration.Step.FLY) {
                // More passes than TARGET_PASSES give a fraction above 1, and Progress clamps that
                // to a full bar.
                Progress(cal.livePasses.toFloat() / CalibrationScript.TARGET_PASSES)
            }
            line?.let {
                // Live region: screen readers announce each new line.
                Text(
                    "\u201C$it\u201D",
                    style = body(14.sp, Hud.textSoft).copy(lineHeight = 20.sp),
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
            SecondaryButton("Cancel calibration", { CalibrationGuide.cancel() },
                Modifier.fillMaxWidth(), enabled = active)
        } else if (cal.on) {
            Row(verticalAlignment = Alignment.Top) {
                Text("Calibrated", style = heading(18.sp), modifier = Modifier.weight(1f))
                // Missing values drop out of the line. For example, gain 20 and floorDb -87.46
                // give "gain 20 · floor -87.5 dBFS", and a null floor leaves just "gain 20".
                val tuning = listOfNotNull(
                    cal.gain?.let { "gain $it" },
                    cal.floorDb?.let { "floor ${it.fmt1()} dBFS" },
                ).joinToString(" \u00B7 ")
                Text(tuning, style = mono(13.sp, Hud.muted, weight = FontWeight.Medium))
            }
            // Under the calibrated heading, a last result shows only when its verdict is OK.
            cal.last?.takeIf { it.verdict == Calibration.Verdict.OK }?.let {
                Text(resultText(it), style = body(13.sp, Hud.muted))
            }
            Text(
                "Thresholds are measured from the receiver floor. Recalibrate after " +
                    "changing channel, antenna or where the timer sits.",
                style = body(13.sp, Hud.muted).copy(lineHeight = 19.sp),
            )
            // With weights 1 and 0.6, Recalibrate gets 1/1.6, or 62.5%, of the width left after
            // the 8 dp gap.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                PrimaryButton("RECALIBRATE", { CalibrationGuide.start() }, enabled = enabled,
                    modifier = Modifier.weight(1f), height = 56.dp, fontSize = 16)
                SecondaryButton("Clear", { confirmClear = true },
                    modifier = Modifier.weight(0.6f), enabled = enabled)
            }
        } else {
            Text("Calibrate the gate", style = heading(18.sp))
            Text(
                "The timer measures your gate and sets its gain and thresholds. About 3 minutes " +
                    "and one battery: start with the quad's battery out, and the phone talks you " +
                    "through the rest, goggles on.",
                style = body(13.sp, Hud.muted).copy(lineHeight = 19.sp),
            )
            // Unlike the calibrated branch, this shows the last result whatever its verdict, so a
            // failed try stays visible.
            cal.last?.let { Text("Last try: ${resultText(it)}", style = body(13.sp, Hud.muted)) }
            PrimaryButton("CALIBRATE", { CalibrationGuide.start() }, enabled = enabled, height = 56.dp, fontSize = 18)
        }

        // Tells the user when spoken prompts fall back to tones.
        when (voice) {
            // This notice appears below whichever of the three states is showing.
            Voice.Status.NO_VOICE_DATA -> {
                Text(
                    "No voice installed for text-to-speech: you'll hear tones instead.",
                    style = body(13.sp, Hud.slow),
                )
                SecondaryButton("Install a voice", {
                    // Starts the install activity from the composition's context.
                    context.startActivity(Voice.installIntent())
                }, Modifier.fillMaxWidth())
            }
            Voice.Status.NO_ENGINE ->
                Text("This phone has no text-to-speech engine: you'll hear tones instead.",
                    style = body(13.sp, Hud.slow))
            else -> {}
        }

        // The last spoken line stays visible once the run ends.
        if (!active && line != null && !cal.busy) {
            // Shown only when the guide is inactive and the device is not busy, so the closing
            // line outlives the run.
            Text("\u201C${line}\u201D", style = body(13.sp, Hud.muted))
        }
    }

    // The dialog sits outside the card and shows only while confirmClear is true. Both dismiss and
    // Cancel reset that flag.
    if (confirmClear) {
        HudDialog("Clear calibration?", { confirmClear = false }) {
            Text(
                "The timer goes back to its defaults: gain 20 and Medium sensitivity, " +
                    "measured from the receiver's typical floor.",
                style = body(14.sp, Hud.textSoft).copy(lineHeight = 20.sp),
            )
            DialogButtons("CLEAR", {
                confirmClear = false
                // The flag is reset before the coroutine starts. Inside the coroutine, refresh
                // runs after send, so the reloaded state should reflect the cleared calibration.
                scope.launch { LapRepository.send("cal clear"); LapRepository.refresh() }
            }, { confirmClear = false })
        }
    }
}

/** Thin progress bar; a sliver always shows. */
@Composable
private fun Progress(fraction: Float) {
    Box(
        Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(Hud.line),
        contentAlignment = Alignment.TopStart,
    ) {
        // The coerceIn keeps at least 2% filled, so an empty bar still shows a sliver, and it caps
        // overshoot at the full width.
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0.02f, 1f)).fillMaxHeight().background(Hud.accent))
    }
}

/** The current calibration step as a short progress line. */
private fun progressText(cal: Calibration): String = when (cal.step) {
    // The count appears only once floorOf is positive. For example, 30 of 120 gives "Quad off ·
    // measuring the floor · 30/120".
    Calibration.Step.FLOOR ->
        "Quad off \u00B7 measuring the floor" +
            if (cal.floorOf > 0) " \u00B7 ${cal.floorAt}/${cal.floorOf}" else ""
    // Round 0 and a null flyGain are left out. For example, round 2, no gain, 1 live pass and 45 s
    // give "Round 2 · 1 pass · 45 s".
    Calibration.Step.FLY -> listOfNotNull(
        cal.round.takeIf { it > 0 }?.let { "Round $it" },
        cal.flyGain?.let { "gain $it" },
        if (cal.livePasses == 1) "1 pass" else "${cal.livePasses} passes",
        "${cal.flySeconds} s",
    ).joinToString(" \u00B7 ")
    // With no branch for other steps, this when must cover every Step value.
    Calibration.Step.IDLE -> "Get ready"
}

/**
 * Contrast and headroom are rounded to whole dB. For example, 5, 12.6 and 3.4 with lowContrast
 * give "5 passes · contrast 13 dB · headroom 3 dB · low contrast".
 */
private fun resultText(r: Calibration.Result): String = listOfNotNull(
    "${r.passes} passes",
    r.contrastDb?.let { "contrast ${it.roundToInt()} dB" },
    r.headroomDb?.let { "headroom ${it.roundToInt()} dB" },
    if (r.lowContrast) "low contrast" else null,
).joinToString(" \u00B7 ")

/**
 * Locale.ROOT keeps a dot as the decimal mark whatever the phone's locale is.
 */
private fun Float.fmt1(): String = String.format(Locale.ROOT, "%.1f", this)
