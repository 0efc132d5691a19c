package io.dordetia.lapdog.service

import io.dordetia.lapdog.protocol.Calibration
import io.dordetia.lapdog.protocol.CalibrationScript
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Talks the pilot through a timer calibration by voice.
 *
 * ```
 *  floor ──► takeoff ──10s──► 10s ──► cal auto
 * ```
 *
 * The timer does the measuring; this narrates its events and waits where the
 * procedure needs it. If the automatic procedure times out, it is stopped.
 */
object CalibrationGuide {

    /**
     * Bounds the wait for the timer's floor result after "cal floor"; past it, run() ends with a
     * spoken line that the measurement didn't finish.
     */
    private const val FLOOR_TIMEOUT_MS: Long = 60_000
    /**
     * Eight minutes for the automatic procedure; if no terminal event arrives by then, run() sends
     * "cal stop".
     */
    private const val AUTO_TIMEOUT_MS: Long = 8 * 60_000


    /**
     * The SupervisorJob keeps one failed guide run from cancelling the scope, so later start()
     * calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null


    /**
     * Set by run() just before each command and completed by onEvent(); start()'s finally clears
     * both so a later run starts without them.
     */
    private var floorDone: CompletableDeferred<Calibration.Event>? = null
    private var autoDone: CompletableDeferred<Calibration.Event>? = null

    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active

    /** Current pilot-facing prompt (same text as the spoken cue), or null. */
    private val _line = MutableStateFlow<String?>(null)
    val line: StateFlow<String?> = _line


    @Synchronized
    fun start() {
        // A second start() while a run is active is ignored; the check and the set below both
        // happen inside this synchronized method.
        if (_active.value) return
        val s = LapRepository.state.value
        if (!s.usbConnected) { say(CalibrationScript.notConnected, interrupt = true); return }
        if (s.armed) { say("Disarm the timer first.", interrupt = true); return }
        _active.value = true
        // The finally runs on normal return, early return, timeout and cancellation by cancel(),
        // so active drops back to false in each case.
        job = scope.launch {
            try {
                run()
            } finally {
                floorDone = null
                autoDone = null
                _active.value = false
            }
        }
    }

    private suspend fun run() {
        say(CalibrationScript.start, interrupt = true)
        // Created before the command is sent so an early FloorDone isn't lost, since onEvent
        // completes it only if it exists.
        floorDone = CompletableDeferred()
        if (!command("cal floor")) return
        // Null on timeout; a Failed event also lands here because onEvent completes floorDone with
        // Failed too.
        val floor = withTimeoutOrNull(FLOOR_TIMEOUT_MS) {floorDone?.await()}
        if (floor !is Calibration.Event.FloorDone) {
            say(floor?.let { lineOf(it) } ?: "The floor measurement didn't finish.", interrupt = true)
            return
        }
        say(CalibrationScript.takeOff, interrupt = true)
        // The two 10-second waits put 20 seconds between the takeoff prompt and "cal auto".
        delay(10_000)
        say(CalibrationScript.tenSeconds, interrupt = true)
        delay(10_000)
        autoDone = CompletableDeferred()
        if (!command("cal auto")) return
        // Only a timeout (null) reaches the block; AutoDone, Aborted and Failed just return, since
        // onEvent already narrated them.
        withTimeoutOrNull(AUTO_TIMEOUT_MS) {autoDone?.await()} ?: run {
            command("cal stop")
            say("Calibration timed out. You can land.", interrupt = true)
        }
    }


    /**
     * Returns true only for Ok; on Failed it speaks the reason and run() stops.
     */
    private suspend fun command(c: String): Boolean {
        val result = LapRepository.send(c)
        return when (result) {
            LapRepository.Result.Ok         -> true
            is LapRepository.Result.Failed  -> {
                say("The timer refused to calibrate: ${result.reason}.", interrupt = true)
                false
            }
        }
    }

    /** Abort: stop the timer-side procedure and cancel the guide. */
    @Synchronized
    fun cancel() {
        if (!_active.value) return
        job?.cancel()
        // Launched on the scope, not inside the cancelled job, so the stop command still goes out.
        scope.launch { LapRepository.send("cal stop") }
        say(CalibrationScript.cancelled, interrupt = true)
    }


    /** Narrates only while a calibration is active. */
    fun onEvent(e: Calibration.Event) {
        if (!_active.value) return
        val text = lineOf(e)
        // Pass events don't interrupt the current speech; every other event does.
        if (text.isNotEmpty()) say(text, interrupt = e !is Calibration.Event.Pass)


        // Failed completes both deferreds, ending whichever phase is waiting.
        if (e is Calibration.Event.FloorDone || e is Calibration.Event.Failed) floorDone?.complete(e)
        when (e) {
            is Calibration.Event.AutoDone, is Calibration.Event.Aborted, is Calibration.Event.Failed -> autoDone?.complete(e)
            else -> Unit
        }
    }

    /** The pilot-facing prompt for an event, empty if there is none. */
    private fun lineOf(e: Calibration.Event): String = CalibrationScript.line(e) ?: ""

    private fun say(text: String, interrupt: Boolean = false) {
        _line.value = text
        Voice.say(text, interrupt)
    }
}
