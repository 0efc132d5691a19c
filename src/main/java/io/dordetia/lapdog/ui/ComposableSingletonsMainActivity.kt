package io.dordetia.lapdog.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.dordetia.lapdog.flash.TimerFlasher
import io.dordetia.lapdog.protocol.LapFrame
import io.dordetia.lapdog.service.CalibrationGuide
import io.dordetia.lapdog.service.HeatStore
import io.dordetia.lapdog.service.LapRepository
import io.dordetia.lapdog.state.HeatRecord
import io.dordetia.lapdog.state.PersonalBests
import io.dordetia.lapdog.state.Session
import io.dordetia.lapdog.state.TimerState
import io.dordetia.lapdog.ui.theme.Hud
import io.dordetia.lapdog.ui.theme.LapDogTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Shared composable lambdas used by MainActivity.kt. */
internal object ComposableSingletonsMainActivity {
    // App content: picks the screen from the timer state and the navigation flags.
    internal val appContent: @Composable () -> Unit = {
        val timer: TimerState by LapRepository.state.collectAsStateWithLifecycle()
        val running: Boolean by LapRepository.running.collectAsStateWithLifecycle()
        // Recorded heats from the heat store.
        val heats: List<HeatRecord> by HeatStore.heats.collectAsStateWithLifecycle()
        // Whether the settings screen is shown.
        var showSettings: Boolean by rememberSaveable { mutableStateOf(value = false) }
        // Whether settings was opened from the firmware update prompt.
        var openedFromUpdatePrompt: Boolean by rememberSaveable { mutableStateOf(value = false) }
        // Whether the browse-heats history list is open from the idle screen.
        var showHistory: Boolean by rememberSaveable { mutableStateOf(value = false) }
        // Which recorded heat is open in the detail screen, by id; saved across
        // activity recreation.
        var selectedHeatId: Long? by rememberSaveable { mutableStateOf<Long?>(value = null) }
        // Error message from the most recent timer command, if it failed.
        var commandMessage: String? by remember { mutableStateOf<String?>(value = null) }
        // Launch splash, shown on open until dismissed.
        var showSplash: Boolean by rememberSaveable { mutableStateOf(value = true) }
        val scope: CoroutineScope = rememberCoroutineScope()
        val calibrating: Boolean by CalibrationGuide.active.collectAsStateWithLifecycle()
        val flasher: TimerFlasher.State by TimerFlasher.state.collectAsStateWithLifecycle()
        // Keep the screen awake while the timer is armed, calibration is active or
        // the timer is being flashed.
        KeepScreenOn(keepOn = timer.armed || calibrating || flasher.running)

        // Arming the timer closes the history list and any open heat so the live
        // screen shows.
        LaunchedEffect(timer.armed) {
            // Only arming clears these; disarming leaves both false, so the idle screen shows
            // afterwards. showSettings is not cleared here, so settings still takes precedence
            // over the live screen.
            if (timer.armed) {
                showHistory = false
                selectedHeatId = null
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Hud.bg)
                .safeDrawingPadding(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The live screens need both a session and armed; armed with a null session falls
            // through to the heat, idle or history branch.
            val session: Session? = timer.session
            // Resolve the open heat's record from the current list, falling back to
            // the timer's last session when it has the same id.
            val record: HeatRecord? = selectedHeatId?.let { id ->
                heats.firstOrNull { it.id == id }
                    ?: timer.lastSession?.takeIf { it.id == id }
            }

            // Settings first, then the live race or practice view while armed, then
            // an open heat, the idle screen or the history list.
            if (showSettings) {
                // Checked before the armed branches, so settings stays open even while a race or
                // practice is armed.
                SettingsScreen(
                    timer = timer,
                    onBack = { showSettings = false; openedFromUpdatePrompt = false },
                    showUpdatePrompt = openedFromUpdatePrompt,
                )
            } else if (session != null && timer.armed && session.mode == LapFrame.Mode.RACE) {
                // Only RACE mode gets the race screen; every other mode with an armed session goes
                // to the practice branch below.
                RaceScreen(
                    state = timer,
                    session = session,
                    doneMessage = commandMessage,
                    onRestart = { command(scope, { commandMessage = it }, "restart") },
                    onStop = { command(scope, { commandMessage = it }, "disarm") },
                )
            } else if (session != null && timer.armed) {
                PracticeScreen(
                    state = timer,
                    session = session,
                    note = commandMessage,
                    onNewHeat = { command(scope, { commandMessage = it }, "heat next") },
                    onDisarm = { command(scope, { commandMessage = it }, "disarm") },
                )
            } else if (record != null) {
                // A recorded heat open in detail; personal bests are recomputed only
                // when the heat list changes.
                val bests: PersonalBests = remember(heats) { PersonalBests.of(heats) }
                // Going back clears only the selection; showHistory is kept, so a heat opened from
                // the history list returns to that list.
                HeatScreen(record, bests) { selectedHeatId = null }
            } else if (!showHistory) {
                // Idle: show the timer's last session, or the newest stored heat.
                val lastSession: HeatRecord? = timer.lastSession ?: heats.firstOrNull()
                // Counts stored heats only, so a last session taken from the timer can be shown
                // while this is false.
                val hasHeats: Boolean = heats.isNotEmpty()
                IdleScreen(
                    state = timer,
                    running = running,
                    note = commandMessage,
                    record = lastSession,
                    hasHeats = hasHeats,
                    onSettings = { showSettings = true },
                    onArm = { choice -> command(scope, { commandMessage = it }, choice.command) },
                    onOpenHeat = { record -> selectedHeatId = record.id },
                    onHistory = { showHistory = true },
                )
            } else {
                // Shown only when no heat resolves; opening one sets selectedHeatId, which
                // outranks this branch until it is cleared.
                HistoryScreen(
                    heats = heats,
                    onBack = { showHistory = false },
                    onOpenHeat = { record -> selectedHeatId = record.id },
                )
            }
        }

        // Silence the update prompt while calibrating or flashing.
        TimerUpdatePrompt(
            state = timer,
            hidden = calibrating || flasher.running,
            onUpdate = {
                openedFromUpdatePrompt = true
                showSettings = true
            },
        )

        if (showSplash) Splash(onDone = { showSplash = false })
    }

    /**
     * Wraps the app content in LapDogTheme.
     */
    internal val themedApp: @Composable () -> Unit = {
        LapDogTheme(appContent)
    }
}

// Sends a command to the timer and reports a failure through setMessage.
private fun command(
    scope: CoroutineScope,
    setMessage: (String?) -> Unit,
    vararg commands: String,
) {
    // Cleared before sending so an earlier error does not stay on screen; a successful send leaves
    // it null.
    setMessage(null)
    // The scope belongs to the composition, so leaving it cancels the send and no failure gets
    // reported.
    scope.launch {
        // Each string is spread as its own argument; "heat next" is passed as one string, not two.
        val result = LapRepository.send(*commands)
        if (result is LapRepository.Result.Failed) {
            // For example a failed "disarm" reads "Timer: <reason> (disarm)".
            setMessage("Timer: ${result.reason} (${result.command})")
        }
    }
}
