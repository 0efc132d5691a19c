/*
 * Shared building blocks for the HUD look: panels, buttons, captions, chips, a segmented picker
 * and status dots, all coloured and styled from the Hud theme. They build on each other: HudDialog
 * wraps its content in a HudCard, DialogButtons pairs a SecondaryButton with a PrimaryButton, Stat
 * puts a Label over its figure, and StatusChip and IgnoredNote each draw a Dot beside their text.
 * The buttons that take an enabled flag turn it off by changing colours and dropping input, not by
 * hiding themselves.
 */
package io.dordetia.lapdog.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import io.dordetia.lapdog.ui.theme.Hud
import io.dordetia.lapdog.ui.theme.body
import io.dordetia.lapdog.ui.theme.heading
import io.dordetia.lapdog.ui.theme.mono
import io.dordetia.lapdog.ui.theme.sectionLabel

/** A surface panel with a hairline border; its children stack with [spacing] between them. */
@Composable
fun HudCard(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    radius: Dp = 14.dp,
    spacing: Dp = 10.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same shape feeds both clip and border, so the background and the hairline follow the
    // same corners.
    val shape = RoundedCornerShape(radius)
    // The caller's modifier comes first, and padding comes last, so the inset sits inside the
    // border and only the children are pushed in.
    Column(
        modifier.fillMaxWidth().clip(shape).background(Hud.surface).border(1.dp, Hud.line, shape).padding(padding),
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}

/** Full-width accent button. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = 56.dp,
    fontSize: Int = 16,
) {
    val shape = RoundedCornerShape(12.dp)
    // When disabled, the button gets the divider colour and muted text, and clickable(enabled =
    // false) ignores taps while still reporting the Button role.
    Box(
        modifier.fillMaxWidth().height(height).clip(shape)
            .background(if (enabled) Hud.accent else Hud.divider)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = heading(fontSize.sp, if (enabled) Hud.onAccent else Hud.muted), textAlign = TextAlign.Center)
    }
}

/** Outlined button on the surface colour. */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val shape = RoundedCornerShape(12.dp)
    // Unlike PrimaryButton, this one does not fill the width by itself; callers pass a weight or
    // fillMaxWidth. When disabled, only the text colour changes.
    Box(
        modifier.height(56.dp).clip(shape).background(Hud.surface).border(1.dp, Hud.line, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick).padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = body(15.sp, if (enabled) Hud.text else Hud.toggleOff, FontWeight.SemiBold), textAlign = TextAlign.Center)
    }
}

/** Press and hold until the fill reaches the end to confirm; letting go early rewinds it. */
@Composable
fun HoldButton(text: String, onComplete: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // Progress is remembered so the fill survives recomposition, and the coroutine scope lets the
    // gesture code animate it.
    val progress = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // The gesture block below restarts only when enabled changes, so it reads onComplete through
    // this updated state and never calls a stale lambda.
    val complete by rememberUpdatedState(onComplete)
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier.height(56.dp).clip(shape).background(Hud.surface)
            .border(1.dp, if (enabled) Hud.accentDim else Hud.line, shape)
            .semantics(mergeDescendants = true) {
                role = Role.Button
                // Accessibility services get a long-click action that completes at once, without
                // the hold. Returning true reports it as handled.
                if (enabled) onLongClick(text) { complete(); true } else disabled()
            }
            .pointerInput(enabled) {
                // Keyed on enabled, so detection restarts when the flag flips; while disabled the
                // block installs no gesture at all. holdGesture gets the scope, the fill, 1_000
                // and the completion callback.
                if (enabled) awaitEachGesture { holdGesture(scope, progress, 1_000) { complete() } }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The fill is drawn before the text so the label stays on top. Its width is progress.value
        // as a fraction of the button, so 0.5f covers the left half.
        Box(Modifier.align(Alignment.CenterStart).fillMaxHeight().fillMaxWidth(progress.value).background(Hud.accentDim))
        Text(text, style = heading(16.sp, if (enabled) Hud.selectedText else Hud.toggleOff), textAlign = TextAlign.Center)
    }
}

/** A small label over a mono figure. */
@Composable
fun Stat(label: String, value: String, modifier: Modifier = Modifier, color: Color = Hud.text, size: Int = 20) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Label(label)
        // The figure is held to one line so a long value cannot grow the tile.
        Text(value, style = mono(size.sp, color), maxLines = 1)
    }
}

/** Muted caption text. */
@Composable
fun Label(text: String, size: Int = 12) {
    Text(text, style = body(size.sp, Hud.muted))
}

/** Letterspaced upper-case heading of a section. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() ignores the device locale, so the heading reads the same in every
    // language setting.
    Text(text.uppercase(), modifier = modifier, style = sectionLabel)
}

/** A modal panel with a title; dismissed by a tap outside or back. */
@Composable
fun HudDialog(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Both a tap outside and the back key end up in onDismiss; the caller decides whether to
    // close.
    Dialog(onDismissRequest = onDismiss) {
        HudCard(padding = 20.dp, radius = 16.dp, spacing = 14.dp) {
            Text(title, style = heading(20.sp))
            content()
        }
    }
}

/** Cancel and a confirming action, side by side. */
@Composable
fun DialogButtons(confirm: String, onConfirm: () -> Unit, onCancel: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Equal weights split the row into halves, and PrimaryButton's own fillMaxWidth fills its
        // half.
        SecondaryButton("Cancel", onCancel, Modifier.weight(1f))
        PrimaryButton(confirm, onConfirm, Modifier.weight(1f))
    }
}

/** A pill that can be picked. */
@Composable
fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    Box(
        Modifier.height(40.dp).clip(shape).background(if (selected) Hud.selected else Hud.surface)
            .border(1.dp, if (selected) Hud.accent else Hud.line, shape)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, style = body(14.sp, if (selected) Hud.selectedText else Hud.textSoft, FontWeight.Medium))
    }
}

/** A dot and a short status text in a pill. */
@Composable
fun StatusChip(text: String, color: Color) {
    Row(
        Modifier.clip(RoundedCornerShape(16.dp)).background(Hud.surface).padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The halo is the dot's own colour at 25% opacity.
        Dot(color, 8.dp, color.copy(alpha = 0.25f))
        Text(text, style = body(13.sp, Hud.textSoft))
    }
}

/** A row of exclusive options, each with an optional icon drawn in the option's text colour. */
@Composable
fun Segmented(
    options: List<Pair<String, (@Composable (Color) -> Unit)?>>,
    selected: Int,
    onSelect: (Int) -> Unit,
    label: String,
) {
    val shape = RoundedCornerShape(12.dp)
    // The description and selectableGroup together let screen readers announce the options as one
    // group named by label.
    Row(
        Modifier.fillMaxWidth().clip(shape).background(Hud.surface).border(1.dp, Hud.line, shape).padding(4.dp)
            .semantics { contentDescription = label }.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // An index outside the list, such as -1, leaves every option unhighlighted.
        options.forEachIndexed { i, (text, icon) ->
            val on = i == selected
            val tint = if (on) Hud.selectedText else Hud.muted
            Row(
                Modifier.weight(1f).height(40.dp).clip(RoundedCornerShape(9.dp))
                    .background(if (on) Hud.selected else Hud.surface)
                    .selectable(selected = on, role = Role.Tab, onClick = { onSelect(i) }),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon gets the same tint as the text, so it dims and lights with its option.
                icon?.invoke(tint)
                Text(text, style = body(14.sp, tint, FontWeight.SemiBold))
            }
        }
    }
}

/** A filled dot of [size] inside a 3dp halo of [ring]. */
@Composable
fun Dot(color: Color, size: Dp, ring: Color) {
    // The outer circle is 6dp larger, which leaves 3dp of ring on each side; an 8dp dot sits in a
    // 14dp halo.
    Box(Modifier.size(size + 6.dp).background(ring, CircleShape), contentAlignment = Alignment.Center) {
        Box(Modifier.size(size).background(color, CircleShape))
    }
}

/** Horizontal gap in a row. */
@Composable
fun HSpacer(width: Dp) {
    Spacer(Modifier.width(width))
}

/** Muted note about passes the timer ignored. */
@Composable
fun IgnoredNote(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A 6dp dot in its 12dp halo marks the note.
        Dot(Hud.slow, 6.dp, Hud.slowBg)
        Text(text, style = body(13.sp, Hud.muted))
    }
}
