package io.dordetia.lapdog.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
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
import io.dordetia.lapdog.protocol.Format
import io.dordetia.lapdog.protocol.LapFrame
import io.dordetia.lapdog.protocol.TimerSettings
import io.dordetia.lapdog.service.LapRepository
import io.dordetia.lapdog.state.HeatRecord
import io.dordetia.lapdog.state.TimerState
import io.dordetia.lapdog.state.Via
import io.dordetia.lapdog.ui.theme.Hud
import io.dordetia.lapdog.ui.theme.JetBrainsMono
import io.dordetia.lapdog.ui.theme.body
import io.dordetia.lapdog.ui.theme.heading

/** Padding applied around whole screens. */
private val screenPadding = Modifier

@Composable
fun IdleScreen(
    state: TimerState,
    linked: Boolean,
    note: String?,
    record: HeatRecord?,
    historyLinked: Boolean,
    onSettings: () -> Unit,
    onArm: (ArmChoice) -> Unit,
    onOpenHeat: (HeatRecord) -> Unit,
    onHistory: () -> Unit,
) {
    // now feeds linkStatus, so the status chip is recomputed as time passes and not only when
    // state changes.
    val now = rememberNow(1_000)
    val settings = state.settings
    // Keyed on the timer's reported mode, so a local Practice/Race pick survives recomposition but
    // is replaced whenever the timer reports a different mode. With no settings read yet it starts
    // on Practice.
    var raceSelected by remember(settings?.mode) { mutableStateOf(settings?.mode == LapFrame.Mode.RACE) }
    // Same pattern for the race limit. A null or lap-based limit starts on "laps"; only TIME
    // selects the time chip.
    var timeLimitSelected by remember(settings?.raceLimit) {
        mutableStateOf(settings?.raceLimit == TimerSettings.RaceLimit.TIME)
    }
    // These fallbacks (3 laps, 120 s) are shown on the chips and are also what ArmChoice carries
    // when no settings have been read.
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
            val pair = linkStatus(state, linked, now)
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
            // Resetting the heat number needs USB, settings already read and the timer not armed.
            // Arming further down needs only USB.
            val armable = state.usbConnected && settings != null && !state.armed
            val usbHaptic = LocalHapticFeedback.current
            var resetConfirmOpen by remember { mutableStateOf(false) }
            // When no next heat is known, this shows the heat prefix on its own. The empty tap
            // handler leaves a plain tap doing nothing, so only the long press, which is gated by
            // armable, opens the reset dialog.
            Text(
                state.nextHeat?.let { state.heatName(it) } ?: state.heatPrefix,
                style = heading(40.sp, letterSpacing = 0.em),
                modifier = Modifier
                    .semantics { heading() }
                    .clip(RoundedCornerShape(8.dp))
                    .combinedClickable(
                        enabled = armable,
                        onLongClickLabel = "Reset the heat number to 1",
                        onLongClick = {
                            usbHaptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            resetConfirmOpen = true
                        },
                    ) {},
            )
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
                    // RESET closes the dialog first, then sends "set heat 1" with a follow-up
                    // "get" passed to run after it, so the next heat shown here can pick up the
                    // new number.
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
            // Says where the heat number came from: read settings win; otherwise it is the
            // nextHeat kept from the last message heard.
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
                title = "Channel",
                value = settings?.channelLabel ?: "—",
                detail = settings?.let { "${it.freqMhz} MHz" } ?: "",
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            )
            InfoCard(
                title = "Sensitivity",
                value = settings?.let { sensitivityLabel(it, state.calibration) } ?: "—",
                detail = settings?.let { "+${it.enterDb.toInt()} / +${it.exitDb.toInt()} dB" } ?: "",
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            )
            // With settings, BLE comes straight from them. Without settings, BLE counts as on only
            // if the last message arrived over BLE. ESP-NOW cannot be inferred that way, so it is
            // false until settings are read.
            val ble = when {
                settings != null -> settings.ble
                state.lastHeardVia == Via.BLE -> true
                else -> false
            }
            val espnow = settings?.espnow ?: false
            // With both radios on, the value is empty and the two tags carry the names instead.
            // Settings with neither radio show "USB" and "radio off". No settings at all show a
            // dash.
            InfoCard(
                title = "Radio out",
                value = when {
                    ble && espnow -> ""
                    ble -> "BLE"
                    espnow -> "ESP-NOW"
                    settings != null -> "USB"
                    else -> "—"
                },
                detail = when {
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
                tags = if (ble && espnow) listOf("BLE +", "ESP-NOW") else null,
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
                HudCard(padding = 16.dp, spacing = 6.dp) {
                    Text("Practice runs until you stop it.")
                }
            } else {
                HudCard(padding = 16.dp, spacing = 14.dp) {
                    Row(
                        modifier = Modifier,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Race to", style = body(15.sp, fontWeight = FontWeight.SemiBold), modifier = Modifier.weight(1f))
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
                    // Without settings the note uses the default texts and the random-hold
                    // wording, the same as when randomHold is true.
                    val textStage = settings?.textStage ?: "ARM NOW"
                    val textGo = settings?.textGo ?: "GO!"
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
            // The header row appears if there is a record or the history is reachable, so "View
            // all heats" can show even before any session is saved.
            if (record != null || historyLinked) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier,
                ) {
                    SectionLabel("Last session", modifier = Modifier.weight(1f))
                    if (historyLinked) {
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
            if (record != null) {
                val stats = record.stats
                val best = stats.best
                // A dash stands in when the record has no best lap, for example a session with
                // zero laps. The same text feeds the spoken description below.
                val pb = best?.let { Format.lap(it.ms) } ?: "—"
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Hud.surface)
                        .border(1.dp, Hud.line, RoundedCornerShape(12.dp))
                        .clickable { onOpenHeat(record) }
                        .semantics(mergeDescendants = true) {
                            // Descendants are merged, so a screen reader announces this single
                            // sentence for the whole row rather than each Stat on its own.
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
                // The note appears only when describe() returns text, meaning some laps in the
                // record were ignored.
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
            // ArmChoice always carries both the lap count and the seconds; byTime says which one
            // applies. The button checks only usbConnected, so it can arm with the fallback values
            // before settings arrive.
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
            // The BOOT long-press hint is worded as an alternative when USB is connected and as
            // the only way to arm when it is not.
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
