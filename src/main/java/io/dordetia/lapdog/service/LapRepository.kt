package io.dordetia.lapdog.service

import android.os.SystemClock
import io.dordetia.lapdog.protocol.LapFrame
import io.dordetia.lapdog.protocol.TimerLine
import io.dordetia.lapdog.state.TimerModel
import io.dordetia.lapdog.state.TimerState
import io.dordetia.lapdog.state.Via
import io.dordetia.lapdog.sync.WebSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object LapRepository {

    private val model = TimerModel()
    private val _state = MutableStateFlow(TimerState())
    val state: StateFlow<TimerState> = _state

    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running

    private val _rssi = MutableStateFlow<List<Float>>(emptyList())
    val rssi: StateFlow<List<Float>> = _rssi

    // Commands to write to the timer, and the replies read back from it.
    internal val outgoing = Channel<String>(Channel.UNLIMITED)
    /**
     * No replay, so a reply emitted while no sender is waiting is dropped. tryEmit never suspends
     * the reading side.
     */
    internal val replies = MutableSharedFlow<TimerLine.Reply>(extraBufferCapacity = 16)

    // Only one command waits for a reply at a time.
    private val commandLock = Mutex()

    fun now(): Long = SystemClock.elapsedRealtime()

    fun setRunning(running: Boolean) { _running.value = running }

    // Whether the UI is in the foreground.
    private val _appVisible = MutableStateFlow(false)
    val appVisible: StateFlow<Boolean> = _appVisible
    fun setAppVisible(visible: Boolean) { _appVisible.value = visible }

    /**
     * SupervisorJob keeps one failed send from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Synchronized
    fun onUsb(connected: Boolean) {
        model.onUsb(connected)
        publish()
        if (!connected) {
            // Drop stale queued commands so a reconnect starts clean.
            while (outgoing.tryReceive().isSuccess) { /* drain */ }
            _rssi.value = emptyList()   // don't mix samples from two sessions
        }
    }

    @Synchronized
    fun onFrame(frame: LapFrame, via: Via) {
        if (!model.onFrame(frame, via, now())) return
        publish()
        if (frame is LapFrame.Lap) {
            LapSounds.play()
        }
    }

    /**
     * Callers hold the object's lock, so publishing cannot interleave with another model update.
     */
    private fun publish() {
        _state.value = model.state
        for (h in model.takeFinished()) { HeatStore.save(h); WebSync.onHeatFinished(h) }
        // Feed calibration events to the guide.
        for (ev in model.takeCalEvents()) CalibrationGuide.onEvent(ev)
    }

    /**
     * Frame and Setting lines change the model under the object's lock, like onUsb and onFrame.
     * Reply and RSSI lines are handled without it.
     */
    fun onLine(line: TimerLine) {
        when (line) {
            is TimerLine.Frame   -> onFrame(line.frame, Via.USB)
            is TimerLine.Setting -> synchronized(this) { model.onSetting(line.key, line.value); publish() }
            is TimerLine.Reply   -> replies.tryEmit(line)
            // Scrolling history, oldest first.
            is TimerLine.Rssi    -> _rssi.value = (_rssi.value + line.db).takeLast(RSSI_SAMPLES)
        }
    }

    sealed interface Result {
        data object Ok : Result
        data class Failed(val command: String, val reason: String) : Result
    }

    /**
     * Send commands in order, waiting for each reply. Returns on the first
     * failure.
     */
    suspend fun send(vararg commands: String): Result = send(commands.toList())

    suspend fun send(commands: List<String>): Result = commandLock.withLock {
        for (c in commands) {
            // Checked before each command, so a disconnect partway through fails at the next
            // command.
            if (!state.value.usbConnected) return Result.Failed(c, "timer not connected over USB")
            // Subscribed before the command goes out, so a reply that comes at once is not dropped.
            val pending = scope.async(start = CoroutineStart.UNDISPATCHED) { withTimeoutOrNull(REPLY_TIMEOUT_MS) { replies.first() } }
            outgoing.send(c)
            // Replies carry no command id, so a reply is matched to its command only by order; the
            // lock keeps one command in flight. Later commands are never sent after a failure, and
            // earlier ones stay applied.
            val reply = pending.await() ?: return Result.Failed(c, "no reply")
            if (!reply.ok) return Result.Failed(c, reply.message.ifEmpty { "rejected" })
        }
        Result.Ok
    }

    /** Sends the "get" command to the timer. */
    suspend fun refresh(): Result = send("get")

    // -- fire-and-forget sugar --

    fun fire(vararg commands: String) { scope.launch { send(commands.toList()) } }

    /**
     * done runs on Dispatchers.Default, not the main thread.
     */
    fun launch(commands: List<String>, done: (Result) -> Unit = {}) {
        scope.launch { done(send(commands)) }
    }

    private const val REPLY_TIMEOUT_MS = 1500L
    private const val RSSI_SAMPLES = 200
}
