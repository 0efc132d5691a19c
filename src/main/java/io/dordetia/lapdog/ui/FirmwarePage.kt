/*
 * Builds the firmware screen: it shows what the timer reports over USB, offers the newest release
 * for its board, and starts or confirms an install. Three sources feed it: the timer's settings in
 * TimerState, the release index from TimerFirmware, and flash progress from TimerFlasher. The
 * board comes from the timer when it reports one, and otherwise from a chip the user picks. Every
 * install button goes through the local install function. It either calls TimerFlasher.install at
 * once or puts the release in pendingInstall, which opens the confirmation dialog at the end of
 * the page.
 */
package io.dordetia.lapdog.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.dordetia.lapdog.flash.TimerFlasher
import io.dordetia.lapdog.state.TimerState
import io.dordetia.lapdog.ui.theme.Hud
import io.dordetia.lapdog.ui.theme.body
import io.dordetia.lapdog.ui.theme.heading
import io.dordetia.lapdog.ui.theme.mono
import io.dordetia.lapdog.update.FirmwareRelease
import io.dordetia.lapdog.update.TimerFirmware
import io.dordetia.lapdog.update.compareVersions
import kotlinx.coroutines.launch

@Composable
fun FirmwarePage(state: TimerState) {
    val progress by TimerFlasher.state.collectAsStateWithLifecycle()
    val index by TimerFirmware.index.collectAsStateWithLifecycle()
    val settings = state.settings
    // Empty both when no settings have arrived and when the timer's firmware doesn't report a
    // board, so later checks on boardKnown cover both cases.
    val boardKnown = settings?.board.orEmpty()
    var pickedBoard by remember { mutableStateOf<String?>(null) }
    // A reported board always wins, so pickedBoard only matters while boardKnown is empty. For
    // example, reported "" with "mini" picked gives "mini".
    val board = boardKnown.ifEmpty { pickedBoard.orEmpty() }
    var showAll by remember { mutableStateOf(false) }
    // A non-null value here is what shows the confirmation dialog below; each way out of the
    // dialog sets it back to null.
    val pendingInstall = remember { mutableStateOf<FirmwareRelease?>(null) }

    // Stays true while a refresh runs, which disables the Check again link so a second refresh
    // can't be launched on top of it.
    var checking by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Flashing needs USB, a disarmed timer, no flash already running, settings read and some
    // board, whether reported or picked.
    val canFlash = state.usbConnected && !state.armed && !progress.running && settings != null && board.isNotEmpty()

    // Empty means the installed version is unknown, and then any newest release is offered as an
    // update.
    val installedVersion = settings?.firmware.orEmpty()

    // Attached to the progress card, so it can only scroll once that card exists, which happens
    // when the log has lines.
    val progressView = remember { BringIntoViewRequester() }
    // When a flash starts, fold the version list away and scroll the progress card into view.
    LaunchedEffect(progress.running) {
        // The effect reruns on every change of progress.running, but only the switch to true acts;
        // a flash finishing leaves the list and scroll as they are.
        if (progress.running) {
            showAll = false
            progressView.bringIntoView()
        }
    }

    // A downgrade, or a board the timer didn't report itself, asks first; anything else installs straight away.
    fun install(release: FirmwareRelease) {
        // && binds tighter than ||, so this reads (installed version known and release older) or
        // board not reported. For example, installed 0.7.1 and release 0.6.0 compare below zero,
        // so the dialog opens.
        if (installedVersion.isNotEmpty() && compareVersions(release.version, installedVersion) < 0 ||
            boardKnown.isEmpty()
        ) {
            pendingInstall.value = release
            return
        }
        // Every caller's button is enabled only when canFlash holds, so board is non-empty here.
        TimerFlasher.install(board, release)
    }

    // What's on the timer, from its USB settings reply.
    HudCard(padding = 14.dp, radius = 16.dp, spacing = 6.dp) {
        Text("On the timer", style = heading(16.sp))
        // With settings holding firmware "0.7.1" and no board, this reads "v0.7.1 · board not
        // reported (older firmware)".
        Text(
            text = if (settings == null) "Connect the timer over USB to read its firmware."
            else "v${installedVersion.ifEmpty { "?" }} · ${boardKnown.ifEmpty { "board not reported (older firmware)" }}",
            style = mono(15.sp)
        )
        if (state.armed) {
            Text("Disarm the timer to update it.", style = body(13.sp, Hud.slow))
        }
    }

    // The flasher's story, as it happens.
    if (progress.log.isNotEmpty()) {
        HudCard(
            modifier = Modifier.bringIntoViewRequester(progressView),
            padding = 14.dp,
            radius = 16.dp,
            spacing = 8.dp
        ) {
            // The polite live region lets screen readers announce each new stage. A null ok means
            // still running and gets the neutral text colour.
            Text(
                progress.stage,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                style = heading(
                    16.sp,
                    when (progress.ok) {
                        false -> Hud.slow
                        true -> Hud.ok
                        else -> Hud.text
                    }
                )
            )
            // The bar and percentage appear only while the flasher reports a fraction; stages
            // without one show just the heading and log.
            progress.progress?.let { p ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(Hud.line)
                ) {
                    // The lower bound of 0.02 keeps a sliver of accent visible at the start; at p
                    // = 0 the bar is 2% wide while the label still says 0 %.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(p.coerceIn(0.02f, 1f))
                            .fillMaxHeight()
                            .background(Hud.accent)
                    )
                }
                // toInt truncates, so 0.999 shows as 99 % until the fraction reaches 1.
                Text("${(p * 100).toInt()} %", style = mono(13.sp, Hud.muted))
            }
            // Shown only on an explicit failure, not while ok is still null.
            if (progress.ok == false) {
                Text(
                    "The timer still has a working bootloader: try again, or unplug it and plug it in again first. The browser flasher on the website can always reinstall it.",
                    style = body(13.sp, Hud.textSoft).copy(lineHeight = 19.sp)
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                progress.log.forEach { line ->
                    Text(line, style = mono(12.sp, Hud.textSoft))
                }
            }
        }
    }

    // Which board? Older firmware doesn't report it and every board has the same chip,
    // so this is asked, not guessed.
    if (settings != null && boardKnown.isEmpty() && index.currentTimerBoards.isNotEmpty() && !progress.running) {
        HudCard(padding = 14.dp, radius = 16.dp, spacing = 10.dp) {
            Text("Which timer is this?", style = heading(16.sp))
            Text(
                "Its firmware is too old to say, and every LapDog board has the same chip, so the app can't check. The wrong board's firmware leaves it not working until it's flashed again.",
                style = body(13.sp, Hud.muted).copy(lineHeight = 19.sp)
            )
            index.currentTimerBoards.forEach { id ->
                val name = index.nameOf(id)
                // Picking a chip sets board through pickedBoard, which also makes the release card
                // below appear.
                ChoiceChip(name, selected = pickedBoard == id, onClick = { pickedBoard = id })
            }
        }
    }

    // The compact update prompt: newest release, release notes, Install.
    val releases = if (board.isNotEmpty()) index.versions(board) else emptyList()
    // The first entry from versions is treated as the newest; an empty list gives null and the "No
    // releases found" branch.
    val latest = releases.firstOrNull()
    if (board.isNotEmpty() && !progress.running) {
        HudCard(padding = 14.dp, radius = 16.dp, spacing = 10.dp) {
            // An index with no devices at all is read as never having reached the website, rather
            // than as having nothing for this board.
            if (latest == null) {
                Text("No releases found", style = heading(16.sp))
                Text(
                    if (index.devices.isEmpty()) "The app hasn't been able to reach the website yet."
                    else "The website has no firmware for a $board.",
                    style = body(13.sp, Hud.muted)
                )
            } else if (installedVersion.isEmpty() || compareVersions(latest.version, installedVersion) > 0) {
                // Offered when the installed version is unknown or strictly older. For example,
                // latest 0.8.0 against installed 0.7.2 compares above zero.
                Text("Update available: v${latest.version}", style = heading(16.sp))
                ReleaseNotes(latest)
                Text(
                    "Writes just the app, so the timer keeps its settings, calibration and heats. " +
                        "Takes about 30 s; keep it plugged in.",
                    style = body(13.sp, Hud.muted).copy(lineHeight = 19.sp)
                )
                PrimaryButton(
                    "UPDATE TO v${latest.version}",
                    onClick = { install(latest) },
                    height = 56.dp,
                    fontSize = 18,
                    enabled = canFlash
                )
            } else {
                // Also reached when the timer runs something newer than the newest listed release.
                Text("Up to date", style = heading(16.sp, Hud.ok))
                Text(
                    "v${latest.version} is the newest release for a $board.",
                    style = body(13.sp, Hud.muted)
                )
            }

            // The other versions and a manual re-check, one click away.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Reset to false by the effect above whenever a flash starts.
                Text(
                    text = if (showAll) "Hide other versions" else "Other versions (${releases.size})…",
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(6.dp))
                        .clickable(role = Role.Button) { showAll = !showAll }
                        .padding(vertical = 8.dp),
                    style = body(14.sp, Hud.accent, FontWeight.SemiBold)
                )
                Text(
                    text = if (checking) "Checking…" else "Check again",
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable(enabled = !checking, role = Role.Button) {
                            // Set before the coroutine starts, so the link disables on the same
                            // click; it is cleared once refresh returns.
                            checking = true
                            scope.launch {
                                TimerFirmware.refresh()
                                checking = false
                            }
                        }
                        .padding(8.dp),
                    style = body(13.sp, Hud.muted)
                )
            }
            if (showAll) {
                // Every release is listed, including the installed one; matching is by exact
                // version string, and VersionRow keeps that row from being clicked.
                releases.forEach { release ->
                    VersionRow(
                        release,
                        installed = release.version == installedVersion,
                        enabled = canFlash,
                        onClick = { install(release) }
                    )
                }
            }
        }
    }

    // Recomputed from the same test install used, and both texts can show at once. When downgrade
    // holds, its title takes priority over the board question.
    pendingInstall.value?.let { release ->
        val downgrade = installedVersion.isNotEmpty() && compareVersions(release.version, installedVersion) < 0
        val title = if (downgrade) "Install the older v${release.version}?"
        else "Is this a $board?"
        // Dismissing clears the pending release, so nothing is flashed.
        HudDialog(title, onDismiss = { pendingInstall.value = null }) {
            if (boardKnown.isEmpty()) {
                Text(
                    "Installs v${release.version} for a $board. This timer can't say which board it is, so only go ahead if it really is a $board: the wrong board's firmware leaves it not working until it's flashed again.",
                    style = body(14.sp, Hud.textSoft).copy(lineHeight = 20.sp)
                )
            }
            if (downgrade) {
                Text(
                    "Going back from v$installedVersion to v${release.version}: if the older version saved its settings differently, the timer starts from its defaults, and versions before 0.6 don't know about calibration, so it would need calibrating again after updating. Updating forward again keeps whatever it has then.",
                    style = body(14.sp, Hud.textSoft).copy(lineHeight = 20.sp)
                )
            }
            // Confirm clears the pending release first so the dialog closes, then flashes directly
            // without repeating install's checks.
            DialogButtons(
                "INSTALL",
                onConfirm = {
                    pendingInstall.value = null
                    TimerFlasher.install(board, release)
                },
                onCancel = { pendingInstall.value = null }
            )
        }
    }
}

/** Release notes as prose, off the release markdown's bullet marks, with the date below, quieter. */
@Composable
private fun ReleaseNotes(release: FirmwareRelease) {
    // Strips one leading marker per line, tried in the order "- ", "* ", "#". So "  * Faster
    // start" becomes "Faster start" and "## Fixes" becomes "# Fixes"; blank lines are dropped.
    val notes = release.notes.lines().map { line ->
        line.trim().removePrefix("- ").removePrefix("* ").removePrefix("#").trim()
    }.filter { it.isNotEmpty() }.joinToString("\n")
    if (notes.isNotEmpty()) {
        Text(notes, style = body(13.sp, Hud.textSoft).copy(lineHeight = 19.sp))
    }
    // No date line is shown when the release has no date.
    release.date?.let { Text("Released $it", style = body(12.sp, Hud.muted)) }
}

/** One release in the list of other versions; the installed one can't be picked. */
@Composable
private fun VersionRow(release: FirmwareRelease, installed: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The click label names the version for accessibility services. The row is unclickable while
    // flashing isn't possible, and also for the installed release.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Hud.bg)
            .clickable(
                enabled = enabled && !installed,
                onClickLabel = "Install v${release.version}",
                role = Role.Button,
                onClick = onClick
            )
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = "v${release.version}",
            style = mono(15.sp),
            modifier = Modifier.weight(1f)
        )
        // A missing date leaves an empty text, so the layout of the row stays the same.
        Text(
            text = release.date.orEmpty(),
            style = body(12.sp, Hud.muted)
        )
        // Greyed whenever the row can't be clicked, matching the clickable condition above.
        Text(
            text = if (installed) "installed" else "Install",
            style = body(
                13.sp,
                if (installed || !enabled) Hud.muted else Hud.accent,
                FontWeight.SemiBold
            )
        )
    }
}
