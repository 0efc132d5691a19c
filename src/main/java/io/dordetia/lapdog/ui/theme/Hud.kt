/*
 * Holds the app's fixed colors as opaque ARGB constants (alpha byte 0xFF) grouped by role.
 * Theme.kt feeds several of them into the Material dark scheme and into the shared text styles.
 */
package io.dordetia.lapdog.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The Lapdog design-system palette.
 */
object Hud {
    // Surfaces & type
    val bg = Color(0xFF0A0C0F)
    val surface = Color(0xFF14171C)
    val line = Color(0xFF262B33)
    val divider = Color(0xFF1B1F26)
    val text = Color(0xFFF3F5F7)
    val textSoft = Color(0xFFC9CFD6)
    /**
     * Doubles as the Material onSurfaceVariant color and the sectionLabel text color, so changing
     * it shifts both.
     */
    val muted = Color(0xFFA0A8B3)

    // Brand accent
    val accent = Color(0xFF3D9BE9)
    /**
     * Paired with accent as onPrimary, so it must stay readable against accent.
     */
    val onAccent = Color(0xFF06121F)
    val selected = Color(0xFF0E1C2A)
    val selectedText = Color(0xFF8CC4F5)
    val accentRing = Color(0xFF0F2A40)
    val accentDim = Color(0xFF1E4566)

    // Best / anomaly
    val best = Color(0xFFC4A1FF)
    val bestTint = Color(0xFF1C1729)
    val bestTag = Color(0xFF2C2342)
    /**
     * Also serves as the Material error color in LapDogTheme.
     */
    val slow = Color(0xFFFF8A8A)
    val slowBg = Color(0xFF2A1416)
    val slowEdge = Color(0xFF4A2226)

    // Chart
    val grid = Color(0xFF1F242C)
    val avgLine = Color(0xFF5A626E)
    val chevron = Color(0xFF6B7480)

    // Semantic
    val ok = Color(0xFF3DD68C)
    val okTint = Color(0xFF0F2A1E)
    val bar = Color(0xFF3A414C)

    // Controls
    val toggleOff = Color(0xFF4A525E)
    val knobOff = Color(0xFF8A93A0)

    // Panel
    val panel = Color(0xFF050607)
    val panelText = Color(0xFFE8F0F2)
    val panelRowNo = Color(0xFF4D5560)
}
