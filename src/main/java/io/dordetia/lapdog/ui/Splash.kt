/*
 * Draws an animated splash screen driven by one millisecond clock that runs linearly from 0 to
 * TOTAL_MS. Every visual is a pure function of that clock through ramp, so each frame recomputes
 * everything from tMs.value: the mark's alpha and scale, the arc colours, the text fades and the
 * whole-screen fade-out. Shapes are SVG path strings parsed once into Paths in a design box
 * starting at MARK_X, MARK_Y. Both the tap handler and the end of the animation call onDone.
 */
package io.dordetia.lapdog.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.dordetia.lapdog.ui.theme.Hud
import io.dordetia.lapdog.ui.theme.body
import io.dordetia.lapdog.ui.theme.heading
import kotlin.math.max
import kotlin.math.min

/**
 * Filled layers are painted in list order, so later shapes cover earlier ones. The last entry is a
 * circle of radius 3.4 centred at (67, 43), built from two half arcs.
 */
private val DOG = listOf(
    path("M35 46 L38 12 L52 36 Z") to Color(0xFF8A93A0),
    path("M33.5 90 L30 62 L34 46 L40 38 L50 6 L62 32 L70 34 L76 40 L94 44 Q100 45 99 50 L97 52 L84 56 L95 60 Q96 63 93 63 L78 66 L66 76 L59.8 90 Z") to Color(0xFFF3F5F7),
    path("M49 13 L53 30 L60 31 Z") to Color(0xFFC9CFD6),
    path("M63.6,43 a3.4,3.4 0 1,0 6.8,0 a3.4,3.4 0 1,0 -6.8,0 Z") to Color(0xFF14171C),
)

/**
 * Repeats the first two DOG shapes so their outlines are stroked after all fills, over the layers
 * drawn later in DOG.
 */
private val DOG_OUTLINE = listOf(
    path("M35 46 L38 12 L52 36 Z") to Color(0xFF8A93A0),
    path("M33.5 90 L30 62 L34 46 L40 38 L50 6 L62 32 L70 34 L76 40 L94 44 Q100 45 99 50 L97 52 L84 56 L95 60 Q96 63 93 63 L78 66 L66 76 L59.8 90 Z") to Color(0xFFF3F5F7),
)

/**
 * Concentric arcs of radius 11, 19 and 27, each ending at the x where it starts. The list index is
 * the arc number arcLevel uses to stagger each pulse.
 */
private val ARCS = listOf(
    path("M107.4 47.8 A11 11 0 0 1 107.4 64.2"),
    path("M112.7 41.9 A19 19 0 0 1 112.7 70.1"),
    path("M118.1 35.9 A27 27 0 0 1 118.1 76.1"),
)

/**
 * The origin and size of the design box that the draw transform maps onto the canvas.
 */
private const val MARK_X = 28f
private const val MARK_Y = 4f
private const val MARK_W = 96f
private const val MARK_H = 88f

private val ARC_OFF = Color(0xFF242C3A)

private const val TOTAL_MS = 2100f
private const val BARK_AT = 420f
private const val ARC_STEP = 130f
private const val RISE = 90f
private const val HOLD = 330f
private const val FALL = 220f
/**
 * Worked example: in pulse 1, arc 2 starts at 420 + 900 + 2 × 130 = 1580 and holds full from 1670
 * to 2000. At TOTAL_MS its fall ramp is 100 / 220, so its level is about 0.55.
 */
private const val BARK_GAP = 900f
private const val FADE_OUT_AT = 1800f

/** Linear ramp clamped to 0..1. */
private fun ramp(t: Float, from: Float, to: Float): Float =
    min(1f, max(0f, (t - from) / (to - from)))

/**
 * Brightness of arc [arc] at [t]: the strongest of two bark pulses, each rising over [RISE],
 * holding for [HOLD], then falling over [FALL].
 */
private fun arcLevel(t: Float, arc: Int): Float {
    var peak = 0f
    for (pulse in 0 until 2) {
        val at = BARK_AT + pulse * BARK_GAP + arc * ARC_STEP
        val attack = ramp(t, at, at + RISE)
        // The attack ramp times one minus the fall ramp gives 0 before the pulse and after it
        // ends. Taking the max over pulses keeps the level within 0..1.
        peak = max(peak, attack * (1f - ramp(t, at + RISE + HOLD, at + RISE + HOLD + FALL)))
    }
    return peak
}

/** Parses SVG path data into a [Path]. */
private fun path(d: String): Path = PathParser().parsePathString(d).toPath()

/**
 * Splash screen: the dog mark fades and scales in, two bark pulses sweep the arcs from
 * [ARC_OFF] toward [Hud.accent], the title and tagline fade in, then the whole screen fades out
 * and [onDone] fires. Any tap fires [onDone] to skip.
 */
@Composable
fun Splash(onDone: () -> Unit) {
    // Remembered so the clock survives recomposition. LaunchedEffect(Unit) starts the animation
    // once per entry into composition.
    val tMs = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        tMs.animateTo(TOTAL_MS, tween(TOTAL_MS.toInt(), easing = LinearEasing))
        // Reached only after animateTo completes. If the splash leaves composition first,
        // cancellation skips this call.
        onDone()
    }
    // Reading the value here recomposes the screen on every animation frame.
    val t = tMs.value

    Column(
        modifier = Modifier
            .fillMaxSize()
            .alpha(1f - ramp(t, FADE_OUT_AT, TOTAL_MS))
            .background(Hud.bg)
            .pointerInput(Unit) { detectTapGestures { onDone() } },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val dogAlpha = ramp(t, 0f, 380f)

        Canvas(
            modifier = Modifier
                .size(192.dp, 176.dp)
                .alpha(dogAlpha),
        ) {
            // Scales the 96-unit width to the canvas width, growing from 0.88 to 1.0 of that as
            // dogAlpha rises. At full size the 96 × 88 box exactly fills the 192 × 176 dp canvas.
            val fit = (size.width / MARK_W) * (0.88f + 0.12f * dogAlpha)
            val tx = (size.width - MARK_W * fit) / 2f
            val ty = (size.height - MARK_H * fit) / 2f

            // Applied in order: centre the box, scale it, then move the design origin to (0, 0).
            withTransform({ translate(tx, ty); scale(fit, fit, Offset.Zero); translate(-MARK_X, -MARK_Y) }) {
                DOG.forEach { (p, color) ->
                    drawPath(p, color, style = Fill)
                }
                DOG_OUTLINE.forEach { (p, color) ->
                    drawPath(p, color, style = Stroke(width = 2f, join = StrokeJoin.Round))
                }
                ARCS.forEachIndexed { i, p ->
                    val a = arcLevel(t, i)
                    drawPath(p, color = lerp(ARC_OFF, Hud.accent, a), style = Stroke(width = 5f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                }
            }
        }

        // The title fades in from 520 to 900 ms while sliding up from 10 dp to 0.
        val titleAlpha = ramp(t, 520f, 900f)
        Text(
            text = "LapDog",
            modifier = Modifier
                .alpha(titleAlpha)
                .offset(y = 10.dp * (1f - titleAlpha)),
            textAlign = TextAlign.Center,
            style = heading(40.sp, spacing = 0.06f.sp),
        )
        Text(
            text = "Sits by the gate. Barks on every lap.",
            modifier = Modifier
                .padding(top = 8.dp)
                .alpha(ramp(t, 760f, 1100f)),
            textAlign = TextAlign.Center,
            style = body(14.sp, Hud.muted),
        )
    }
}
