/*
 * Defines the font families and TextStyle builders the UI uses, plus LapDogTheme, which wraps
 * content in MaterialTheme with a dark color scheme built from Hud and Plex Sans in body and label
 * typography. Each call to heading, mono or body returns a new TextStyle with defaults from Hud,
 * so callers override only size, color, weight or spacing. These styles set their own font family
 * and colors, so they do not depend on LapDogTheme. The "tnum" feature in mono keeps every digit
 * the same width, so changing numbers do not shift sideways.
 */
package io.dordetia.lapdog.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import io.dordetia.lapdog.R

/** Chakra Petch — display face for headings (Medium/SemiBold/Bold). */
val ChakraPetch: FontFamily = FontFamily(
    Font(R.font.chakra_petch_medium, FontWeight.Medium),
    Font(R.font.chakra_petch_semibold, FontWeight.SemiBold),
    Font(R.font.chakra_petch_bold, FontWeight.Bold),
)

/** IBM Plex Sans — UI/body text. */
val PlexSans: FontFamily = FontFamily(
    Font(R.font.ibm_plex_sans_regular, FontWeight.Normal),
    Font(R.font.ibm_plex_sans_medium, FontWeight.Medium),
    Font(R.font.ibm_plex_sans_semibold, FontWeight.SemiBold),
)

/** JetBrains Mono — telemetry numbers, used through [mono]. */
val JetBrainsMono: FontFamily = FontFamily(
    Font(R.font.jetbrains_mono_medium, FontWeight.Medium),
    Font(R.font.jetbrains_mono_bold, FontWeight.Bold),
)

/** Letterspaced 13sp section label in the muted color. */
val sectionLabel: TextStyle = TextStyle(
    color = Hud.muted,
    fontSize = 13.sp,
    fontWeight = FontWeight.SemiBold,
    fontFamily = PlexSans,
    letterSpacing = 0.08.em,
)

/** Condensed Chakra bold heading (titles/head). */
fun heading(size: TextUnit, color: Color = Hud.text, spacing: TextUnit = 0.04.em): TextStyle =
    TextStyle(color = color, fontSize = size, fontWeight = FontWeight.Bold, fontFamily = ChakraPetch, letterSpacing = spacing)

/** Mono telemetry text with tabular figures. */
fun mono(size: TextUnit, color: Color = Hud.text, weight: FontWeight = FontWeight.Bold): TextStyle =
    TextStyle(color = color, fontSize = size, fontWeight = weight, fontFamily = JetBrainsMono, fontFeatureSettings = "tnum")

/** Body/UI text in [PlexSans]. */
fun body(size: TextUnit = 15.sp, color: Color = Hud.text, weight: FontWeight = FontWeight.Normal): TextStyle =
    TextStyle(color = color, fontSize = size, fontWeight = weight, fontFamily = PlexSans)

/**
 * Material components inside content read their colors from the scheme built below. Text styled
 * with heading, mono or body carries its own font and colors and ignores the theme typography.
 */
@Composable
fun LapDogTheme(content: @Composable () -> Unit) {
    // Slots not listed keep darkColorScheme defaults, so Material components that use secondary or
    // tertiary colors will not show Hud colors.
    val scheme = darkColorScheme(
        primary = Hud.accent,
        onPrimary = Hud.onAccent,
        background = Hud.bg,
        onBackground = Hud.text,
        surface = Hud.surface,
        onSurface = Hud.text,
        onSurfaceVariant = Hud.muted,
        error = Hud.slow,
        outline = Hud.line,
    )
    // IBM Plex Sans is the default UI face for body and label text.
    val base = MaterialTheme.typography
    // base is read from the enclosing MaterialTheme before this one applies, so only the four
    // listed styles change family. Headlines, titles and the other label sizes keep their default
    // font.
    MaterialTheme(
        colorScheme = scheme,
        typography = base.copy(
            bodyLarge = base.bodyLarge.copy(fontFamily = PlexSans),
            bodyMedium = base.bodyMedium.copy(fontFamily = PlexSans),
            bodySmall = base.bodySmall.copy(fontFamily = PlexSans),
            labelLarge = base.labelLarge.copy(fontFamily = PlexSans),
        ),
        content = content,
    )
}
