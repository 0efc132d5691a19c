/*
 * Downloads a firmware release and writes it to the timer over USB, publishing every step through
 * one StateFlow. install checks the repository's armed flag and board and sets running, then
 * downloads on a background IO coroutine and hands the file to run. run checks the image, holds
 * the USB port exclusively while EspLoader enters the bootloader, syncs, checks the chip, flashes
 * and resets, then waits for the timer to reconnect and compares its reported firmware with the
 * target. stage, log and fail are the only writers besides inline updates, and fail and success
 * both clear running so a new install is accepted.
 */
package io.dordetia.lapdog.flash

import android.os.SystemClock
import io.dordetia.lapdog.service.LapRepository
import io.dordetia.lapdog.transport.UsbTransport
import io.dordetia.lapdog.update.FirmwareRelease
import io.dordetia.lapdog.update.TimerFirmware
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reflashes the timer with a release downloaded through [TimerFirmware].
 *
 * The write itself holds the USB port exclusively (see UsbTransport).
 */
object TimerFlasher {
    /**
     * SupervisorJob keeps one failed install from cancelling the scope, so later installs can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    data class State(
        val running: Boolean = false,
        val stage: String = "",
        /** 0..1 within the current step, or null for an indeterminate one. */
        val progress: Float? = null,
        /** Everything said so far, oldest first. */
        val log: List<String> = emptyList(),
        val ok: Boolean? = null,
        /** The version being installed, kept for the check at the end. */
        val target: String? = null,
    )

    /**
     * Download and install [release] built for [board]. Refused while the
     * timer is armed, or when the timer reports a different board.
     */
    fun install(board: String, release: FirmwareRelease) {
        /**
         * Refuses a second install while one is under way; running is cleared only by fail or the
         * success update at the end of run.
         */
        if (_state.value.running) return
        val repo = LapRepository.state.value
        if (repo.armed) return fail("Disarm the timer first.")
        /**
         * An empty board from settings skips the mismatch check, so an unknown timer accepts any
         * board.
         */
        val built = repo.settings?.board.orEmpty()
        if (built.isNotEmpty() && built != board)
            return fail("That's a $board image; this timer is a $built.")
        /**
         * Replaces the whole state, so the log and ok result of any earlier run are cleared.
         */
        _state.value = State(
            running = true, stage = "Downloading v${release.version}",
            target = release.version,
        )
        scope.launch {
            try {
                val file = TimerFirmware.download(board, release) { p -> _state.update { it.copy(progress = p) } }
                log("Downloaded v${release.version} for $board (SHA-256 checked)")
                run(file, board)
            } catch (e: Exception) {
                // Download, run and anything they throw end here, so running is cleared on every
                // failure path.
                fail(e.message ?: e::class.java.simpleName)
            }
        }
    }

    private suspend fun run(image: File, board: String) {
        val bytes = image.readBytes()
        val built = LapRepository.state.value.settings?.firmware.orEmpty()
        log("${bytes.size / 1024} KB, MD5 ${EspLoader.md5Hex(bytes).take(8)}…")
        log("Timer: $board, firmware ${built.ifEmpty { "?" }}")
        // The image must be at least 65536 bytes and start with byte 0xE9; anything else is
        // refused before the port is touched.
        if (bytes.size < 65536 || bytes[0] != 0xE9.toByte())
            return fail("That doesn't look like an ESP32 app image.")

        val t0 = SystemClock.elapsedRealtime()
        // Exceptions inside this block come back through result rather than being thrown here, and
        // are turned into fail below.
        val result = UsbTransport.exclusive {
            val loader = EspLoader(UsbLink(it))
            stage("Restarting the timer into its bootloader")
            loader.enterDownloadMode()
            stage("Talking to the bootloader")
            loader.sync()
            log("Bootloader answered (${t0.elapsedS()})")

            val chip = loader.chipId()
            log("Chip id $chip")
            // Board names starting with "c3" expect the C3 id; every other board expects the C5
            // id. A null chip id skips the check.
            val expected = if (board.startsWith("c3")) EspProtocol.CHIP_ID_ESP32C3 else EspProtocol.CHIP_ID_ESP32C5
            if (chip != null && chip != expected)
                throw FlashException("the timer's chip ($chip) doesn't match the image ($expected)")

            // FLASH_SIZE is 4 * 1024 * 1024 = 4194304 bytes.
            loader.attachFlash(FLASH_SIZE)
            var erased = 0L
            loader.flash(bytes) { p ->
                when (p.stage) {
                    EspLoader.Stage.ERASE -> stage("Erasing")
                    EspLoader.Stage.WRITE -> {
                        // The first WRITE callback marks the end of erasing, so the erase time is
                        // logged once.
                        if (erased == 0L) { erased = SystemClock.elapsedRealtime(); log("Erased (${t0.elapsedS()})") }
                        // For example 512 of 2048 done gives progress 0.25.
                        _state.update { it.copy(stage = "Writing", progress = p.done.toFloat() / p.total) }
                    }
                    EspLoader.Stage.VERIFY -> { log("Written (${t0.elapsedS()})"); stage("Checking") }
                    EspLoader.Stage.RESET, EspLoader.Stage.SYNC, EspLoader.Stage.RESTART -> {}
                }
            }
            log("Verified (${t0.elapsedS()})")
            stage("Restarting the timer")
            loader.hardReset()
        }
        result.exceptionOrNull()?.let {
            return fail(it.message ?: it::class.java.simpleName)
        }

        stage("Waiting for the timer")
        // The reset must first drop the connection or settings, otherwise the second wait could
        // match the stale pre-reset state. The result is the state that satisfied the second wait,
        // or null after 30 s.
        val back = withTimeoutOrNull(BACK_TIMEOUT_MS) {
            // First the port closing (the reset), then a timer that
            // reports its firmware again.
            LapRepository.state.first { !it.usbConnected || it.settings == null }
            LapRepository.state.first { it.usbConnected && !it.settings?.firmware.isNullOrEmpty() }
        }
        if (back == null) return fail(
            "Written and checked, but the timer didn't come back over USB " +
            "in ${BACK_TIMEOUT_MS / 1000} s. Unplug it and plug it in again.",
        )
        // Short pause after reconnecting before the reported firmware is read and logged.
        delay(500)
        val now = back.settings?.firmware.orEmpty()
        log("Back (${t0.elapsedS()}): firmware $now")
        // Compare against the version that was being installed.
        val target = _state.value.target
        // With no target recorded the version check is skipped and any reported firmware counts as
        // success.
        if (target != null && now != target)
            return fail("The timer came back on $now, not $target.")
        _state.update { it.copy(running = false, stage = "Updated to v$now", progress = null, ok = true) }
    }

    /**
     * Seconds since this elapsedRealtime timestamp to one decimal, e.g. 12345 ms gives "12.3 s".
     */
    private fun Long.elapsedS(): String =
        "%.1f s".format((SystemClock.elapsedRealtime() - this) / 1000.0)

    /**
     * Resets progress to indeterminate and also appends the stage name to the log.
     */
    private fun stage(s: String) {
        _state.update { it.copy(stage = s, progress = null) }
        log(s)
    }

    private fun log(line: String) = _state.update { it.copy(log = it.log + line) }

    private fun fail(why: String) {
        log("Failed: $why")
        _state.update { it.copy(running = false, stage = "Failed", progress = null, ok = false) }
    }

    private const val FLASH_SIZE = 4 * 1024 * 1024

    /** How long the timer gets to come up before this gives up on it. */
    private const val BACK_TIMEOUT_MS = 30_000L
}
