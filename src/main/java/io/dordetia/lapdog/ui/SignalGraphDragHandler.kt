package io.dordetia.lapdog.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Pointer-input block that drags the signal graph's enter/exit thresholds,
 * posed as a [PointerInputEventHandler].
 */
internal class SignalGraphDragHandler(
    private val maxDb: Float,
    private val enter: MutableState<Float>,
    private val exit: MutableState<Float>,
    private val dragging: MutableState<Boolean?>,
    private val onChange: (Float, Float) -> Unit,
) : PointerInputEventHandler {

    /**
     * Top edge maps to top and bottom to 0. For example, y at a quarter of the height gives 0.75
     * * top. Clamping keeps drags past the edges in range.
     */
    private fun dbAt(scope: PointerInputScope, top: Float, y: Float): Float =
        ((1f - y / scope.size.height) * top).coerceIn(0f, top)

    override suspend fun PointerInputScope.invoke() {
        detectVerticalDragGestures(
            onDragStart = { offset ->
                val v = dbAt(this, maxDb, offset.y)
                // true grabs the enter threshold, false the exit threshold, whichever is nearer
                dragging.value = abs(v - enter.value) <= abs(v - exit.value)
            },
            onDragEnd = {
                dragging.value = null
                onChange(enter.value, exit.value)
            },
            onDragCancel = {
                dragging.value = null
                onChange(enter.value, exit.value)
            },
        ) { change, _ ->
            // snap to half-dB steps
            val v = ((dbAt(this, maxDb, change.position.y) * 2).roundToInt()) / 2f
            if (dragging.value == true) {
                // Enter stays at least 0.5 dB above exit. For example, with exit at 10, enter
                // stops at 10.5.
                enter.value = v.coerceAtLeast(exit.value + 0.5f)
            } else {
                // Exit stays 0.5 dB below enter and never drops under 0.
                exit.value = v.coerceAtMost(enter.value - 0.5f).coerceAtLeast(0f)
            }
        }
    }
}
