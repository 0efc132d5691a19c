/*
 * Holds one composable lambda, created once with the object, that draws the cloud icon at a given
 * tint and size.
 */
package io.dordetia.lapdog.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** Shared composable lambdas used by SyncScreen.kt. */
internal object ComposableSingletonsSyncScreen {
    internal val cloudIcon: @Composable (Color, Dp) -> Unit = { tint: Color, size: Dp ->
        Icons.Cloud(tint, size)
    }
}
