/*
 * Holds two composable lambdas as fields of one object, so each is created once with the object
 * and reused rather than rebuilt: one draws the USB icon, the other a muted "Always" label.
 */
package io.dordetia.lapdog.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import io.dordetia.lapdog.ui.theme.Hud
import io.dordetia.lapdog.ui.theme.body

/** Shared composable lambdas used by SettingsScreen.kt. */
internal object ComposableSingletonsSettingsScreen {
    internal val usbIcon: @Composable (Color, Dp) -> Unit = { tint: Color, size: Dp ->
        Icons.Usb(tint, size)
    }

    /**
     * As a RowScope extension, it can only be placed as content inside a Row-scoped slot.
     */
    internal val alwaysLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Always", style = body(size = 13.sp, color = Hud.muted))
    }
}
