package io.dordetia.lapdog.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by HeatScreens.kt. */
internal object `ComposableSingletons$HeatScreensKt` {
    // Bottom padding item at the end of the heat list.
    internal val `lambda$-394788430`: @Composable LazyItemScope.() -> Unit = {
        Spacer(72.dp)
    }
}
