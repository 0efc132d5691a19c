/*
 * Turns a press into a timed hold: a launched coroutine fills the progress while the pointer stays
 * down, and an early release cancels that fill.
 */
package io.dordetia.lapdog.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Fills the progress over the rest of the hold time; releasing early animates it back to zero.
internal suspend fun AwaitPointerEventScope.holdGesture(
    scope: CoroutineScope,
    progress: Animatable<Float, AnimationVector1D>,
    holdMs: Int,
    onHeld: () -> Unit,
) {
    awaitFirstDown()
    val activation = scope.launch {
        // Starts from the current value, so the fill gets shorter as progress grows: progress 0.5
        // with holdMs 1000 gives 500 ms.
        val remainingMs = ((1f - progress.value) * holdMs).toInt()
        progress.animateTo(1f, tween(remainingMs, easing = LinearEasing))
        onHeld()
        progress.snapTo(0f)
    }
    waitForUpOrCancellation()
    // Still active means the fill did not finish, so onHeld has not run.
    if (activation.isActive) {
        activation.cancel()
        scope.launch { progress.animateTo(0f, tween(150)) }
    }
}
