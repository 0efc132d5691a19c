/*
 * Holds the free-practice explainer as one composable lambda, created once with the object and
 * reused by TimerScreens.kt.
 */
package io.dordetia.lapdog.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import io.dordetia.lapdog.ui.theme.Hud
import io.dordetia.lapdog.ui.theme.body

/** Shared composable lambdas used by TimerScreens.kt. */
internal object ComposableSingletonsTimerScreens {
    /**
     * Being a ColumnScope extension, its two Text calls stack vertically; the muted description
     * keeps its 14sp size but gets a 20sp line height.
     */
    internal val freePracticeExplainer: @Composable ColumnScope.() -> Unit = {
        Text(text = "Free practice", style = body(size = 15.sp, weight = FontWeight.SemiBold))
        Text(text = "Arm, then fly. Your first pass through the gate starts lap 1. No limit — disarm when you land.", style = body(size = 14.sp, color = Hud.muted).copy(lineHeight = 20.sp))
    }
}
