package io.dordetia.lapdog.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by HeatScreens.kt. */
internal object ComposableSingletonsHeatScreens {
    // Bottom padding item at the end of the heat list.
    internal val listFooter: @Composable LazyItemScope.() -> Unit = {
        Spacer(72.dp)
    }
}
