package io.dordetia.lapdog.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Placeholder icons: one plain shape each, drawn in the tint. */
object Icons {
    /** A ring. */
    @Composable
    fun Gear(tint: Color) = Canvas(Modifier.size(22.dp)) {
        drawCircle(tint, radius = size.minDimension * 0.32f, style = Stroke(size.minDimension * 0.16f))
    }

    /** A right-pointing triangle. */
    @Composable
    fun Forward(tint: Color) = Canvas(Modifier.size(20.dp)) {
        val w = size.width
        drawPath(Path().apply { moveTo(w * 0.35f, w * 0.2f); lineTo(w * 0.75f, w * 0.5f); lineTo(w * 0.35f, w * 0.8f); close() }, tint)
    }

    /** Two crossed bars. */
    @Composable
    fun Cross(tint: Color) = Canvas(Modifier.size(18.dp)) {
        val w = size.width
        drawLine(tint, Offset(w * 0.2f, w * 0.2f), Offset(w * 0.8f, w * 0.8f), w * 0.12f, StrokeCap.Round)
        drawLine(tint, Offset(w * 0.8f, w * 0.2f), Offset(w * 0.2f, w * 0.8f), w * 0.12f, StrokeCap.Round)
    }

    /** A diamond. */
    @Composable
    fun Bluetooth(tint: Color) = Canvas(Modifier.size(18.dp)) {
        val w = size.width
        drawPath(Path().apply { moveTo(w * 0.5f, 0f); lineTo(w * 0.85f, w * 0.5f); lineTo(w * 0.5f, w); lineTo(w * 0.15f, w * 0.5f); close() }, tint)
    }

    /** An upright bar, like a plug. */
    @Composable
    fun Usb(tint: Color, size: Dp = 20.dp) = Canvas(Modifier.size(size)) {
        val w = this.size.width
        drawRect(tint, Offset(w * 0.35f, w * 0.1f), Size(w * 0.3f, w * 0.8f))
    }

    /** A filled oval. */
    @Composable
    fun Cloud(tint: Color, size: Dp = 20.dp) = Canvas(Modifier.size(size)) {
        val w = this.size.width
        drawOval(tint, Offset(0f, w * 0.25f), Size(w, w * 0.5f))
    }
}
