/*
 * Draws the lap timer's main screens from the timer and session state passed in: the idle setup
 * screen, the armed practice screen, a stats-only practice view and the race screen. Each screen
 * reads a clock from rememberNow and subtracts pass or go timestamps from it, so running counters
 * advance without any new state arriving. Most user actions go back out through callbacks, such as
 * onArm with an ArmChoice, onDisarm and onStop. The heat reset and the update banner call
 * LapRepository and AppUpdates directly. Shared pieces such as ArmedHeader, LapList, InfoCard and
 * RaceRow keep the armed screens laid out alike.
 */
package io.dordetia.lapdog.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.dordetia.lapdog.protocol.Calibration
import io.dordetia.lapdog.protocol.Format
import io.dordetia.lapdog.protocol.LapFrame
import io.dordetia.lapdog.protocol.Presets
import io.dordetia.lapdog.protocol.TimerSettings
import io.dordetia.lapdog.service.LapRepository
import io.dordetia.lapdog.state.HeatRecord
import io.dordetia.lapdog.state.LapEntry
import io.dordetia.lapdog.state.LapStats
import io.dordetia.lapdog.state.Session
import io.dordetia.lapdog.state.TimerState
import io.dordetia.lapdog.state.Via
import io.dordetia.lapdog.ui.theme.Hud
import io.dordetia.lapdog.ui.theme.JetBrainsMono
import io.dordetia.lapdog.ui.theme.body
import io.dordetia.lapdog.ui.theme.heading
import io.dordetia.lapdog.ui.theme.mono
import io.dordetia.lapdog.update.AppUpdates
import kotlinx.coroutines.delay

/** Padding applied around whole screens. */
private val screenPadding = Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 24.dp)

/**
 * Returns LapRepository.now() and refreshes it every periodMs milliseconds, which recomposes the
 * caller on each tick. The loop runs inside produceState, so it is cancelled when the caller
 * leaves composition. The default of 100 ms suits tenth-of-a-second counters, while the idle
 * screen passes 1_000 because it only needs link freshness.
 */
@Composable
fun rememberNow(periodMs: Long = 100): Long {
    val now by produceState(initialValue = LapRepository.now()) {
        while (true) {
            value = LapRepository.now()
            delay(periodMs)
        }
    }
    return now
}

/**
 * Builds the link chip text and colour. USB is checked before BLE, so a timer that is plugged in
 * and was also heard over BLE reads as USB. The armed flag only changes the wording after the link
 * name.
 */
fun linkStatus(state: TimerState, running: Boolean, nowMs: Long): Pair<String, Color> {
    val heardAt = state.lastHeardAt
    // BLE counts as linked only if the timer was heard within the last 15 seconds
    val bleOk = state.lastHeardVia == Via.BLE && heardAt != null && nowMs - heardAt < 15_000
    // Freshness example for BLE: heard at 10_000 with now at 24_000 gives 14_000 < 15_000, so the
    // chip shows BLE. At 25_000 the gap is 15_000, which is not below the limit, so the chip falls
    // back to "Listening for timer" or "Not listening" depending on running.
    return when {
        state.usbConnected -> "USB · ${if (!state.armed) "Timer ready" else "Timer armed"}" to Hud.ok
        bleOk -> "BLE · ${if (!state.armed) "Timer heard" else "Timer armed"}" to Hud.ok
        running -> "Listening for timer" to Hud.muted
        else -> "Not listening" to Hud.toggleOff
    }
}

// Shows the available update with a tap-to-install row and a dismiss button.
@Composable
private fun UpdateBanner() {
    // Collecting with the lifecycle stops the flow collection while the screen is not at least
    // started, so a hidden screen does not recompose on update changes.
    val available by AppUpdates.available.collectAsStateWithLifecycle()
    // Nothing is drawn when no release is available. The early return leaves the banner out of the
    // layout entirely.
    val release = available ?: return
    val context = LocalContext.current
    val shape = RoundedCornerShape(14.dp)
    // The whole row opens the release. The dismiss box inside it has its own clickable, and that
    // inner target takes taps on the cross, so hiding the banner does not also open the download.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Hud.selected)
            .border(1.dp, Hud.accentDim, shape)
            .clickable(role = Role.Button) { AppUpdates.open(context, release) }
            .padding(start = 14.dp, top = 10.dp, end = 0.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The weight lets the two text lines take all width left over after the 44dp dismiss
        // target.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                "LapDog ${release.version} is available",
                style = body(size = 15.sp, color = Hud.selectedText, weight = FontWeight.SemiBold),
            )
            Text(
                "Tap to download and install the update",
                style = body(size = 13.sp, color = Hud.muted),
            )
        }
        // A 44dp hit target around the glyph, not just the glyph.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(22.dp))
                .clickable { AppUpdates.dismiss(release) }
                .semantics { contentDescription = "Hide the update" },
            contentAlignment = Alignment.Center,
        ) {
            Icons.Cross(Hud.muted)
        }
    }
}

/**
 * Idle screen shown before arming: header with link status and settings, heat title, timer setting
 * cards, practice or race choice, the last saved heat and the arm button. The race choices made
 * here are local UI state until the arm button sends them out as an ArmChoice.
 */
@Composable
fun IdleScreen(
    state: TimerState,
    running: Boolean,
    note: String?,
    record: HeatRecord?,
    hasHeats: Boolean,
    onSettings: () -> Unit,
    onArm: (ArmChoice) -> Unit,
    onOpenHeat: (HeatRecord) -> Unit,
    onHistory: () -> Unit,
) {
    // A one-second tick is enough here, because it only feeds the 15-second BLE freshness check in
    // linkStatus.
    val now = rememberNow(1_000)
    val settings = state.settings
    // Keyed on the mode the timer reports, so when fresh settings arrive with a different mode,
    // the local toggle resets to match the timer. Without settings the key is null and the toggle
    // starts on Practice.
    var raceSelected by remember(settings?.mode) { mutableStateOf(settings?.mode == LapFrame.Mode.RACE) }
    // Keyed the same way on the race limit. TIME starts the time chip selected, and any other
    // value or missing settings starts the laps chip selected.
    var timeLimitSelected by remember(settings?.raceLimit) {
        mutableStateOf(settings?.raceLimit == TimerSettings.RaceLimit.TIME)
    }
    // Without settings, the chips and the ArmChoice use 3 laps and 120 seconds.
    val raceLaps = settings?.raceLaps ?: 3
    val raceTimeS = settings?.raceTimeS ?: 120
    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(screenPadding),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = buildAnnotatedString {
                    append("LAP")
                    withStyle(SpanStyle(color = Hud.accent)) { append("DOG") }
                },
                style = heading(22.sp),
                modifier = Modifier.weight(1f),
            )
            // linkStatus returns text and colour as a Pair, which is split here into the chip's
            // two arguments.
            val pair = linkStatus(state, running, now)
            StatusChip(text = pair.first, color = pair.second)
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .clickable(onClick = onSettings)
                    .semantics { contentDescription = "Settings" },
                contentAlignment = Alignment.Center,
            ) {
                Icons.Gear(tint = Hud.textSoft)
            }
        }
        UpdateBanner()
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (state.event.isNotEmpty()) {
                SectionLabel(state.event)
            }
            // Resetting the heat number is only offered while the timer is on USB, its settings
            // are known and it is not armed.
            val armable = state.usbConnected && settings != null && !state.armed
            val haptic = LocalHapticFeedback.current
            var resetConfirmOpen by remember { mutableStateOf(false) }
            // Shows the name of the next heat when known, otherwise just the heat prefix. The
            // plain click lambda is empty, so only a long press does anything. When armable is
            // false, the whole gesture is disabled.
            Text(
                state.nextHeat?.let { state.heatName(it) } ?: state.heatPrefix,
                style = heading(40.sp, spacing = 0.em),
                modifier = Modifier
                    .semantics { heading() }
                    .clip(RoundedCornerShape(8.dp))
                    .combinedClickable(
                        enabled = armable,
                        onLongClickLabel = "Reset the heat number to 1",
                        onLongClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            resetConfirmOpen = true
                        },
                    ) {},
            )
            // The dialog is open while resetConfirmOpen is set. Both dismiss and cancel clear the
            // flag, and confirm clears it before sending anything.
            if (resetConfirmOpen) {
                // Resetting the heat counter on the timer asks for confirmation first.
                HudDialog(
                    title = "Back to ${state.heatName(1)}?",
                    onDismiss = { resetConfirmOpen = false },
                ) {
                    Text(
                        "The next heat the timer runs will be ${state.heatName(1)}. " +
                            "Heats already saved keep their numbers.",
                        style = body(14.sp, Hud.textSoft).copy(lineHeight = 20.sp),
                    )
                    // On confirm, "set heat 1" goes to the timer through LapRepository.launch. The
                    // trailing lambda fires "get" after that call.
                    DialogButtons(
                        "RESET",
                        onConfirm = {
                            resetConfirmOpen = false
                            LapRepository.launch(listOf("set heat 1")) { LapRepository.fire("get") }
                        },
                        onCancel = { resetConfirmOpen = false },
                    )
                }
            }
            // The caption says where the heat number came from: live settings, a previously heard
            // heat, or neither.
            Label(
                when {
                    settings != null -> "Next heat, from the timer"
                    state.nextHeat != null -> "Next heat, from the last one heard"
                    else -> "Plug the timer in to read its settings"
                },
                size = 13,
            )
        }
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            InfoCard(
                label = "Channel",
                value = settings?.channelLabel ?: "—",
                sub = settings?.let { "${it.freqMhz} MHz" } ?: "",
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            )
            InfoCard(
                label = "Sensitivity",
                value = settings?.let { sensitivityLabel(it, state.calibration) } ?: "—",
                sub = settings?.let { "+${it.enterDb.toInt()} / +${it.exitDb.toInt()} dB" } ?: "",
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            )
            // Without settings, BLE is inferred only from the link the timer was last heard on.
            // ESP-NOW cannot be inferred that way and stays off.
            val ble = when {
                settings != null -> settings.ble
                state.lastHeardVia == Via.BLE -> true
                else -> false
            }
            val espnow = settings?.espnow ?: false
            // When both radios are on, the card shows the two-line list instead of value, so the
            // empty value string is never drawn. The positional false is monoSub, which sets the
            // sub line in the body font. Without settings, the value is a dash and the sub line is
            // empty.
            InfoCard(
                label = "Radio out",
                value = when {
                    ble && espnow -> ""
                    ble -> "BLE"
                    espnow -> "ESP-NOW"
                    settings != null -> "USB"
                    else -> "—"
                },
                sub = when {
                    ble && espnow -> "app · goggles"
                    ble -> "to this app"
                    espnow -> "to goggles"
                    settings != null -> "radio off"
                    else -> ""
                },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                false,
                lines = if (ble && espnow) listOf("BLE +", "ESP-NOW") else null,
            )
        }
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Segmented(
                options = listOf("Practice" to null, "Race" to null),
                selected = if (raceSelected) 1 else 0,
                onSelect = { raceSelected = it == 1 },
                label = "Session mode",
            )
            if (!raceSelected) {
                // The practice explainer content comes from a shared holder object rather than an
                // inline lambda.
                HudCard(padding = 16.dp, spacing = 6.dp, content = ComposableSingletonsTimerScreens.freePracticeExplainer)
            } else {
                HudCard(padding = 16.dp, spacing = 14.dp) {
                    Row(
                        modifier = Modifier,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Race to", style = body(15.sp, weight = FontWeight.SemiBold), modifier = Modifier.weight(1f))
                        ChoiceChip(
                            label = "$raceLaps laps",
                            selected = !timeLimitSelected,
                            onClick = { timeLimitSelected = false },
                        )
                        HSpacer(6.dp)
                        ChoiceChip(
                            label = Format.minutes(raceTimeS),
                            selected = timeLimitSelected,
                            onClick = { timeLimitSelected = true },
                        )
                    }
                    // Without settings, the goggle texts shown here fall back to "ARM NOW" and
                    // "GO!", matching the fallbacks used on the race screen.
                    val textStage = settings?.textStage ?: "ARM NOW"
                    val textGo = settings?.textGo ?: "GO!"
                    // Missing settings use the random-hold wording, the same as settings with
                    // randomHold on. Only randomHold off gives the fixed 2 s wording.
                    val holdNote = when {
                        settings == null -> " after a random 1–3 s hold."
                        settings.randomHold -> " after a random 1–3 s hold."
                        else -> " after a 2 s hold."
                    }
                    Text(
                        buildAnnotatedString {
                            append("Goggles show ")
                            withStyle(
                                SpanStyle(
                                    color = Hud.text,
                                    fontFamily = JetBrainsMono,
                                ),
                            ) { append(textStage) }
                            append(", then ")
                            withStyle(
                                SpanStyle(
                                    color = Hud.text,
                                    fontFamily = JetBrainsMono,
                                ),
                            ) { append(textGo) }
                            append(holdNote)
                        },
                        style = body(14.sp, Hud.muted).copy(lineHeight = 20.sp),
                    )
                }
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The header row appears if either a last record or saved heats exist. "View all
            // heats" appears only when hasHeats is true, so a record alone gets the label without
            // the link.
            if (record != null || hasHeats) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier,
                ) {
                    SectionLabel("Last session", modifier = Modifier.weight(1f))
                    if (hasHeats) {
                        Text(
                            text = "View all heats",
                            style = body(14.sp, Hud.accent),
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .clickable(onClick = onHistory)
                                .padding(vertical = 10.dp, horizontal = 4.dp),
                        )
                    }
                }
            }
            // Tapping the summary opens that heat. The merged semantics read the name, lap count
            // and best lap as one phrase, and a missing best is read as a dash.
            if (record != null) {
                val stats = record.stats
                val best = stats.best
                val pb = best?.let { Format.lap(it.ms) } ?: "—"
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Hud.surface)
                        .border(1.dp, Hud.line, RoundedCornerShape(12.dp))
                        .clickable { onOpenHeat(record) }
                        .semantics(mergeDescendants = true) {
                            contentDescription =
                                "Last session: ${record.name}, ${stats.count} laps, " +
                                    "best $pb. Show heat details"
                        }
                        .padding(start = 16.dp, top = 14.dp, end = 12.dp, bottom = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Stat(label = record.name, value = "${stats.count} laps", modifier = Modifier.weight(1f), size = 17)
                    Stat(label = "Best", value = pb, modifier = Modifier.weight(1f), color = Hud.best, size = 17)
                    Stat(
                        label = "Average",
                        value = stats.averageMs?.let { Format.lap(it) } ?: "—",
                        modifier = Modifier.weight(1f),
                        size = 17,
                    )
                    Icons.Forward(tint = Hud.chevron)
                }
                // A note about ignored passes is shown only when describe returns text for this
                // record.
                record.ignored.describe()?.let { IgnoredNote(it) }
            }
        }
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            note?.let {
                Text(
                    it,
                    modifier = Modifier.fillMaxWidth(),
                    style = body(13.sp, color = Hud.slow),
                )
            }
            // The button is enabled by the USB link alone. The ArmChoice carries the race flag,
            // the limit choice and both counts, and ArmChoice.command later picks which count to
            // use.
            PrimaryButton(
                text = if (raceSelected) "STAGE RACE" else "ARM TIMER",
                enabled = state.usbConnected,
                onClick = {
                    onArm(
                        ArmChoice(
                            race = raceSelected,
                            byTime = timeLimitSelected,
                            laps = raceLaps,
                            seconds = raceTimeS,
                        ),
                    )
                },
            )
            // The BOOT hint changes wording with the USB link, because without USB the timer's
            // button is the only way to arm.
            Text(
                text = if (state.usbConnected) "Or long-press BOOT on the timer"
                else "Long-press BOOT on the timer to arm it",
                style = body(13.sp, color = Hud.muted),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        }
    }
}

private fun readRaceSelected(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeRaceSelected(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTimeLimitSelected(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeTimeLimitSelected(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLapsFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeLapsFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Practice while no race is selected; otherwise a timed race or a lap-count race.
private fun chooseArmChoice(onArm: (ArmChoice) -> Unit, seconds: Int, laps: Int, raceSelected: MutableState<Boolean>, timeLimitSelected: MutableState<Boolean>) {
    // The time-limit flag is read only when a race is selected. Seconds reach only RaceTime and
    // laps only RaceLaps, so the unused count is dropped.
    onArm(if (!readRaceSelected(raceSelected)) ArmChoice.Practice else if (readTimeLimitSelected(timeLimitSelected)) ArmChoice.RaceTime(seconds) else ArmChoice.RaceLaps(laps))
}

/**
 * What arming starts. [command] is the one timer command that arms it: "arm practice",
 * "arm race laps N" or "arm race time S"; byTime picks which of laps and seconds a race uses.
 */
open class ArmChoice(val race: Boolean, val byTime: Boolean, val laps: Int, val seconds: Int) {
    /**
     * Example: ArmChoice(true, false, 5, 120).command is "arm race laps 5", because byTime is
     * false, so the 120 seconds are ignored. With race false, neither count is used.
     */
    val command: String
        get() = if (!race) "arm practice" else if (byTime) "arm race time $seconds" else "arm race laps $laps"

    /**
     * The fixed variants fill the count they do not use with 0. Practice is a single shared object
     * because it carries no counts.
     */
    object Practice : ArmChoice(false, false, 0, 0)
    class RaceTime(seconds: Int) : ArmChoice(true, true, 0, seconds)
    class RaceLaps(laps: Int) : ArmChoice(true, false, laps, 0)
}

/** What the stats-only practice screen reads. */
internal class AppState(val stats: LapStats)

/** Actions of the stats-only practice screen; it calls none yet. */
internal interface AppActions

/**
 * A card with a label over either a list of lines or a value and a sub line.
 */
@Composable
private fun InfoCard(label: String, value: String, sub: String, modifier: Modifier, monoSub: Boolean = true, lines: List<String>? = null) {
    // When lines is given, value and sub are not drawn at all. Each text is held to one line so
    // cards in the same row keep the same layout.
    HudCard(modifier) {
        Label(label)
        if (lines != null) {
            for (line in lines) {
                Text(text = line, maxLines = 1, style = mono(16.sp))
            }
        } else {
            Text(text = value, maxLines = 1, style = mono(20.sp))
            Text(
                text = sub,
                maxLines = 1,
                style = if (monoSub) mono(12.sp, color = Hud.muted, weight = FontWeight.Medium) else body(12.sp, Hud.muted),
            )
        }
    }
}

/**
 * Status row for the armed screens: a title, a detail line, the link icon and a
 * trailing value.
 */
@Composable
private fun ArmedHeader(name: String, detail: String, trailing: String, via: Via?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Dot(Hud.accent, 12.dp, Hud.accentRing)
        HSpacer(10.dp)
        Text(name, style = heading(18.sp, Hud.accent, 0.1.em))
        HSpacer(10.dp)
        Text(
            detail,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            style = body(14.sp, Hud.muted),
        )
        // A null via draws no icon. The spacer and trailing text are still placed.
        when (via) {
            Via.BLE -> Icons.Bluetooth(tint = Hud.muted)
            Via.USB -> Icons.Usb(tint = Hud.muted)
            else -> {}
        }
        HSpacer(6.dp)
        Text(trailing, style = mono(14.sp, color = Hud.muted, weight = FontWeight.Medium))
    }
}

/**
 * Hint on how to disarm from the timer itself; hidden while USB is connected.
 */
@Composable
private fun ControlHint(state: TimerState) {
    // While USB is connected, the on-screen buttons stay enabled, so the BOOT hint is left out.
    if (!state.usbConnected) {
        Text(
            "Long-press BOOT on the timer to disarm",
            modifier = Modifier.fillMaxWidth(),
            style = body(13.sp, Hud.muted),
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Armed practice screen: live lap counter, the most recent lap, best, average and best three
 * consecutive laps, the lap list, and buttons for a new heat or disarming. The counter runs off
 * rememberNow at the default 100 ms tick.
 */
@Composable
fun PracticeScreen(
    state: TimerState,
    session: Session,
    note: String?,
    onNewHeat: () -> Unit,
    onDisarm: () -> Unit,
) {
    val now = rememberNow()
    val stats = session.stats

    Column(
        modifier = Modifier.fillMaxSize().then(screenPadding),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // The trailing text reads "USB" for any link other than BLE, including when no link has
        // been heard, while the icon follows via and is absent for null.
        ArmedHeader(
            name = "ARMED",
            detail = "${state.heatName(session.heat)} · Practice",
            trailing = if (state.lastHeardVia == Via.BLE) "BLE" else "USB",
            via = state.lastHeardVia,
        )

        // Running counter
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Once started, the label shows the lap in progress. Example: 4 recorded laps shows
            // "Lap 5 · in progress".
            SectionLabel(
                if (session.started) "Lap ${stats.count + 1} · in progress"
                else "Waiting for the first pass",
            )
            // Time since the last gate pass, for example now 73_500 minus lastPassAt 61_200 gives
            // 12_300 ms. Before any pass, lastPassAt is null and the counter shows 0.
            val elapsed = session.lastPassAt?.let { now - it } ?: 0L
            Text(
                text = Format.running(elapsed),
                style = mono(84.sp).copy(
                    letterSpacing = (-0.02).em,
                    lineHeight = 84.sp,
                ),
            )
        }

        // Most recent lap
        HudCard(padding = 16.dp) {
            // Passes stats.last as the entry, so the card always describes the latest recorded
            // lap.
            Row(verticalAlignment = Alignment.CenterVertically) { LastLapContent(stats = stats, entry = stats.last) }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The best label includes the lap number when a best exists. Each missing stat shows a
            // dash.
            Stat(
                label = stats.best?.let { "Best · lap ${it.lap}" } ?: "Best",
                value = stats.best?.ms?.let { Format.lap(it) } ?: "—",
                modifier = Modifier.weight(1f),
                color = Hud.best,
            )
            Stat(
                label = "Average",
                value = stats.averageMs?.let { Format.lap(it) } ?: "—",
                modifier = Modifier.weight(1f),
            )
            Stat(
                label = "Best 3 consec.",
                value = stats.bestThreeMs?.let { Format.lap(it) } ?: "—",
                modifier = Modifier.weight(1f),
            )
        }

        session.ignored.describe()?.let { IgnoredNote(it) }

        // The weight gives the lap list all height left after the fixed rows, and the list scrolls
        // inside it.
        LapList(list = stats.laps, modifier = Modifier.weight(1f))

        if (note != null) {
            Text(note, style = body(13.sp, color = Hud.slow))
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons need the USB link. The hold button needs a completed hold before it
            // calls onDisarm, and its weight of 2 makes it twice the width of "New heat".
            SecondaryButton(
                text = "New heat",
                onClick = onNewHeat,
                modifier = Modifier.weight(1f),
                enabled = state.usbConnected,
            )
            HoldButton(
                text = "HOLD TO DISARM",
                onComplete = onDisarm,
                modifier = Modifier.weight(2f),
                enabled = state.usbConnected,
            )
        }
        ControlHint(state)
    }
}

/**
 * Lap time and tag on the left, the lap number on the right. Because it extends RowScope, the left
 * column can take the row's remaining width by weight.
 */
@Composable
private fun RowScope.LastLapContent(stats: LapStats, entry: LapEntry?) {
    Column(
        modifier = Modifier
            .weight(1f)
            .padding(end = 12.dp),
    ) {
        Text(
            text = entry?.ms?.let { Format.lap(it) } ?: "—",
            style = mono(30.sp, Hud.text),
        )
        // A latest lap that is also the best reads "Best lap", and a latest lap that is not reads
        // "Last lap". "Good lap" covers an entry other than stats.last.
        Text(
            text = when {
                stats.last == entry && stats.best == entry -> "Best lap"
                stats.last == entry -> "Last lap"
                else -> "Good lap"
            },
            style = body(12.sp, Hud.accent),
        )
    }
    Column(horizontalAlignment = Alignment.End) {
        Text("LAP", style = body(9.sp, Hud.muted, weight = FontWeight.SemiBold))
        Text("${entry?.lap ?: "—"}", style = mono(16.sp))
    }
}

/**
 * Compact practice view built only from LapStats: the highest-numbered lap with its delta badge,
 * then the lap list. The actions parameter is not read.
 */
@Composable
internal fun PracticeScreen(
    state: AppState,
    actions: AppActions,
    modifier: Modifier = Modifier,
) {
    val stats = state.stats
    // The lap shown is picked by highest lap number, not by position in the list.
    val entry = stats.laps.maxByOrNull { it.lap }

    Column(modifier = modifier.fillMaxWidth().padding(16.dp)) {
        // Last lap.
        HudCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Label(entry?.let { "Last lap \u00B7 ${it.lap}" } ?: "Last lap")
                    Text(
                        text = entry?.let { Format.lap(it.ms) } ?: "\u2014",
                        style = mono(34.sp),
                    )
                }
                // The badge needs both a lap and a delta. A delta of 0 means this lap ties the
                // best and shows "BEST". Any other value is formatted by Format.delta on the slow
                // background.
                val delta = stats.lastDeltaMs
                if (entry != null && delta != null) {
                    val atBest = delta == 0L
                    Text(
                        text = if (atBest) "BEST" else Format.delta(delta),
                        style = mono(18.sp, color = if (atBest) Hud.best else Hud.slow),
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (atBest) Hud.selected else Hud.slowBg)
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                    )
                }
            }
        }

        LapList(
            list = stats.laps,
            modifier = Modifier.weight(1f).padding(top = 14.dp),
        )
    }
}

/**
 * Lists laps newest first, marking the fastest with a star and the slowest with a down triangle.
 * The minimum and maximum are computed once over the whole list rather than per row.
 */
@Composable
private fun LapList(list: List<LapEntry>, modifier: Modifier) {
    // Both are null for an empty list, so no row is marked. Ties mark every lap with the same
    // time.
    val minMs = list.minOfOrNull { it.ms }
    val maxMs = list.maxOfOrNull { it.ms }
    LazyColumn(
        modifier = modifier.semantics { contentDescription = "Laps" },
    ) {
        // Laps are keyed by lap number, so two entries with the same lap would give duplicate
        // keys, which LazyColumn rejects at runtime. Reversing puts the end of stats.laps at the
        // top.
        items(list.reversed(), key = { it.lap }) { item ->
            val isBest = minMs != null && item.ms == minMs
            // When all laps share one time, including a single lap, min equals max. isBest is
            // checked first in the marker, so those laps get the star.
            val isSlowest = maxMs != null && item.ms == maxMs
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp, horizontal = 4.dp),
            ) {
                // Rows with no marker still get a blank in the fixed 28dp column, so the lap
                // numbers stay aligned.
                val marker = when {
                    isBest -> "\u2605"
                    isSlowest -> "\u25BC"
                    else -> " "
                }
                Text(
                    text = marker,
                    style = mono(16.sp, weight = FontWeight.SemiBold, color = if (isBest) Hud.best else Hud.slow),
                    modifier = Modifier.width(28.dp),
                )
                Text(
                    text = "Lap ${item.lap}",
                    style = mono(15.sp, weight = FontWeight.SemiBold, color = if (isBest) Hud.best else Hud.text),
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = Format.lap(item.ms),
                    style = mono(15.sp, weight = FontWeight.SemiBold, color = if (isBest) Hud.best else Hud.text),
                )
            }
        }
    }
}

/**
 * Race screen: staging text, the live lap or holeshot counter, the final time once finished,
 * recent splits, the timer's message panel, and buttons to restart or stop. Elapsed times are
 * recomputed on every 100 ms tick from the session's go and pass timestamps.
 */
@Composable
fun RaceScreen(
    state: TimerState,
    session: Session,
    doneMessage: String?,
    onRestart: () -> Unit,
    onStop: () -> Unit,
) {
    val nowMs = rememberNow()
    val stats = session.stats
    // A race time stored in session.raceMs takes priority, so it freezes the readout. Otherwise
    // the time counts from goAt, for example now 95_000 minus goAt 20_000 gives 75_000. Before the
    // go, it shows 0.
    val raceElapsed = session.raceMs ?: session.goAt?.let { nowMs - it } ?: 0L
    // A positive lap limit wins. Otherwise the time limit is shown in minutes.
    val limitStr =
        if (session.lapLimit > 0) "${session.lapLimit} laps" else Format.minutes(session.timeLimitS)

    Column(Modifier.fillMaxSize().then(screenPadding), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        ArmedHeader(
            name = "RACE",
            detail = "${state.heatName(session.heat)} · $limitStr",
            trailing = "T ${Format.running(raceElapsed)}",
            via = state.lastHeardVia,
        )

        RaceProgress(session, raceElapsed)

        // Live readout for the current stage.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // STAGING and FINISHED each get a fixed title. Any other stage shows the live lap
            // counter.
            when (session.stage) {
                LapFrame.Stage.STAGING -> {
                    Text("STAGING", style = heading(22.sp, Hud.muted, 0.1.em))
                    // Row 5 of the timer's message panel takes priority over the configured stage
                    // text, which takes priority over "ARM NOW".
                    Text(
                        state.osdRows[5] ?: state.settings?.textStage ?: "ARM NOW",
                        style = heading(64.sp, Hud.accent, 0.04.em),
                    )
                }
                LapFrame.Stage.FINISHED -> {
                    Text("FINISHED", style = heading(22.sp, Hud.accent, 0.1.em))
                    Text(
                        Format.lap(raceElapsed),
                        style =
                            mono(64.sp).copy(letterSpacing = (-0.02).em),
                    )
                }
                else -> {
                    // Before the first pass the title reads "HOLESHOT". After it, the title reads
                    // the next lap number, with "/ limit" added only for lap-limited races.
                    // Example: 2 laps done of 5 reads "LAP 3 / 5".
                    val nextN = stats.count + 1
                    Text(
                        buildAnnotatedString {
                            append(if (session.started) "LAP $nextN " else "HOLESHOT ")
                            if (session.lapLimit > 0 && session.started) {
                                withStyle(SpanStyle(color = Hud.muted)) { append("/ ${session.lapLimit}") }
                            }
                        },
                        style = heading(22.sp, spacing = 0.1.em),
                    )
                    // Counts from the last gate pass, or from the go before any pass. With neither
                    // timestamp, it shows 0.
                    val run = (session.lastPassAt ?: session.goAt)?.let { nowMs - it } ?: 0L
                    Text(
                        Format.running(run),
                        style =
                            mono(84.sp).copy(letterSpacing = (-0.02).em, lineHeight = 84.sp),
                    )
                }
            }
        }

        // Run of recent splits, newest last. Hole first, then laps, with the BEST lap flagged.
        Column(verticalArrangement = Arrangement.Top) {
            // The holeshot row comes first, then laps in order, and only the last four rows are
            // kept. Example: a holeshot plus 5 laps makes 6 rows, leaving laps 2 to 5 and dropping
            // the holeshot.
            val rows = buildList {
                session.holeshotMs?.let { add(Triple("Hole", "Start → first gate", it)) }
                for (lap in stats.laps) {
                    add(Triple("Lap ${lap.lap}", if (stats.isBest(lap)) "BEST" else "", lap.ms))
                }
            }.takeLast(4)
            // The BEST tag is also what makes the time bold and best-coloured, so these styles
            // follow stats.isBest.
            for ((name, tag, ms) in rows) {
                RaceRow(name, tag, Format.lap(ms), if (tag == "BEST") Hud.best else Hud.text, bold = tag == "BEST")
            }
            // A trailing "running" row appears only while racing after the first pass. It has no
            // divider below it.
            if (session.stage == LapFrame.Stage.RACING && session.started) {
                RaceRow("Lap ${stats.count + 1}", "", "running", Hud.muted, false, false)
            }
        }

        session.ignored.describe()?.let { IgnoredNote(it) }
        // The message panel takes the spare height between the splits and the buttons.
        TimerMessages(state, nowMs, Modifier.weight(1f))
        doneMessage?.let { Text(it, style = body(13.sp, Hud.slow)) }

        // Restart, or hold to stop the race / end the heat.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SecondaryButton("Restart", onRestart, Modifier.weight(1f), enabled = state.usbConnected)
            HoldButton(
                text = if (session.stage == LapFrame.Stage.FINISHED) "HOLD TO END HEAT" else "HOLD TO STOP RACE",
                onComplete = onStop,
                modifier = Modifier.weight(2f),
                enabled = state.usbConnected,
            )
        }
        ControlHint(state)
    }
}

// Shows one segment per lap when a lap limit is set, otherwise a bar filled by the share of the time limit used.
@Composable
private fun RaceProgress(s: Session, elapsedMs: Long) {
    // With neither a lap limit nor a time limit, nothing is drawn. A lap limit takes priority if
    // both are set.
    when {
        s.lapLimit > 0 -> {
            // Progress counts session.laps, not stats.laps.
            val done = s.laps.size
            Row(
                Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = "Race progress" },
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Example: lapLimit 5 with 2 laps done colours segments 0 and 1 accent, segment 2
                // dim while racing after the first pass, and segments 3 and 4 as plain track.
                repeat(s.lapLimit) { i ->
                    val c = when {
                        i < done -> Hud.accent
                        i == done && s.started && s.stage == LapFrame.Stage.RACING -> Hud.accentDim
                        else -> Hud.divider
                    }
                    Box(
                        Modifier
                            .weight(1f)
                            .height(8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(c),
                    )
                }
            }
        }
        s.timeLimitS > 0 -> {
            // Share of the limit used, clamped to 0 to 1. Example: 90_000 ms of a 120 s limit
            // gives 90_000 / 120_000 = 0.75. Overtime stays at a full bar.
            val frac = (elapsedMs / (s.timeLimitS * 1000f)).coerceIn(0f, 1f)
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Hud.divider)
                    .semantics { contentDescription = "Race time used" },
                contentAlignment = Alignment.TopStart,
            ) {
                Box(
                    Modifier
                        .fillMaxWidth(frac)
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Hud.accent),
                )
            }
        }
    }
}

/**
 * One split row with a fixed 64dp name column, so tags and times line up across rows. A "BEST"
 * label switches to the best colour and the smaller spaced style.
 */
@Composable
private fun RaceRow(position: String, label: String, time: String, color: Color, bold: Boolean, divider: Boolean = true) {
    Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(position, style = body(14.sp, Hud.muted), modifier = Modifier.width(64.dp))
        Text(
            label,
            style = if (label == "BEST") body(12.sp, Hud.best).copy(letterSpacing = 0.06.em) else body(13.sp, Hud.muted),
            modifier = Modifier.weight(1f),
        )
        Text(time, style = mono(16.sp, color, if (bold) FontWeight.Bold else FontWeight.Medium))
    }
    // The divider is drawn below the row as a sibling, so it takes its placement from the caller's
    // Column.
    if (divider) Box(Modifier.fillMaxWidth().height(1.dp).background(Hud.divider))
}

// Draws the race message panel of the timer: rows below 15 on top, the rest at the bottom.
@Composable
private fun TimerMessages(
    state: TimerState,
    nowMs: Long,
    modifier: Modifier,
) {
    Column(
        modifier.semantics { contentDescription = "Race messages from the timer" },
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            SectionLabel("From the timer", Modifier.weight(1f))
            // The age line appears only once a panel update time is known. Example: now 12_300
            // with osdAt 10_000 gives "2.3 s ago". A missing link label leaves the text empty
            // before the dot.
            state.osdAt?.let { at ->
                val ago = String.format("%.1f", (nowMs - at) / 1000f)
                Label("${state.osdVia?.label ?: ""} · $ago s ago")
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(12.dp))
                .background(Hud.panel)
                .border(1.dp, Hud.line, RoundedCornerShape(12.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            // Sorting by row number keeps the panel in the timer's row order whatever order the
            // map holds.
            val rows = state.osdRows.toSortedMap()
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Rows 0 to 14 go in the top group and rows 15 and up in the bottom group, which
                // SpaceBetween pushes to the panel's bottom edge.
                rows.filterKeys { it < 15 }.forEach { (i, t) -> PanelRow(i, t, state) }
                // The placeholder checks the whole map, so a panel with only rows 15 and up shows
                // no placeholder.
                if (rows.isEmpty()) Text(
                    "Nothing yet", style = mono(13.sp, Hud.panelRowNo, FontWeight.Medium)
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                rows.filterKeys { it >= 15 }.forEach { (i, t) -> PanelRow(i, t, state) }
            }
        }
    }
}

/** One row of the timer's race message panel: a two-digit row number and its text.
 *  Row 5 is drawn in the accent colour when it shows the GO text. */
@Composable
private fun PanelRow(number: Int, text: String, state: TimerState) {
    // Highlighting needs both row 5 and an exact match with the GO text, which falls back to "GO!"
    // without settings.
    val isGo = number == 5 && text == (state.settings?.textGo ?: "GO!")
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Row numbers are zero-padded to two digits, so 5 shows as "05" and the fixed 22dp column
        // stays aligned.
        Text(
            String.format("%02d", number),
            modifier = Modifier.width(22.dp),
            style = mono(13.sp, Hud.panelRowNo, FontWeight.Medium),
        )
        Text(
            text,
            style = mono(13.sp, if (isGo) Hud.accent else Hud.panelText, FontWeight.Medium),
        )
    }
}

// ----------------------------------------------------------- formatting --

/** Sensitivity readout: the preset matching the settings against the
 *  calibration reference levels when both are known, otherwise the
 *  settings' own sensitivity label; upper-cased either way. */
private fun sensitivityLabel(settings: TimerSettings, cal: Calibration): String {
    val enter = cal.refEnterDb
    val exit = cal.refExitDb
    // A preset is matched only when both calibration reference levels are present. If either is
    // null, the label falls back to the sensitivity stored in the settings.
    return if (enter != null && exit != null)
        Presets.of(settings.enterDb, settings.exitDb, enter, exit).label.uppercase()
    else settings.sensitivity.label.uppercase()
}
