/*
 * Handles taps on a lap chart by measuring the distance from the tap to (x of each lap index, y of
 * its ms). The nearest lap's index goes to pick only when that distance is below px(28).
 */
package io.dordetia.lapdog.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import io.dordetia.lapdog.state.LapEntry

import kotlin.math.hypot

internal class LapChartTapHandler(
    private val laps: List<LapEntry>,
    private val x: (Int) -> Float,
    private val y: (Double) -> Float,
    private val px: (Int) -> Float,
    private val pick: (Int) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {
            fun dist(i: Int) = hypot((x(i) - it.x).toDouble(), (y(laps[i].ms.toDouble()) - it.y).toDouble()).toFloat()
            val nearest = laps.indices.minBy(::dist)
            if (dist(nearest) < px(28)) pick(nearest)
        })
    }
}
