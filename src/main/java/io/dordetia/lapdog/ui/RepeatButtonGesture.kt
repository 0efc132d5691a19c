/*
 * Turns a press into repeated steps: one immediate step, then a launched loop that keeps stepping
 * until the pointer is released or cancelled.
 */
package io.dordetia.lapdog.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Steps once on press, then repeats with a shrinking interval until release.
internal suspend fun AwaitPointerEventScope.repeatGesture(
    scope: CoroutineScope,
    step: State<() -> Unit>,
) {
    awaitFirstDown()
    step.value()
    val accelerator = scope.launch {
        delay(450)
        var interval = 160L
        while (true) {
            step.value()
            delay(interval)
            // Shrinks the interval by 15% each step, down to 40 ms: 160, 136, 115, 97 and so on.
            interval = (interval * 0.85f).toLong().coerceAtLeast(40L)
        }
    }
    try {
        waitForUpOrCancellation()
    } finally {
        accelerator.cancel()
    }
}
