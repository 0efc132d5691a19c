package io.dordetia.lapdog.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView

/**
 * Keeps the screen on while [keepOn] is set, and lets it go again when this leaves the composition.
 */
@Composable
internal fun KeepScreenOn(keepOn: Boolean) {
    val view = LocalView.current
    DisposableEffect(view, keepOn) {
        view.keepScreenOn = keepOn
        onDispose { view.keepScreenOn = false }
    }
}

/**
 * The whole app: the screen picked from the timer state, in LapDogTheme.
 */
@Composable
fun LapDogApp() {
    ComposableSingletonsMainActivity.themedApp()
}
