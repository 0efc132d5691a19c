package io.dordetia.lapdog.state

import io.dordetia.lapdog.protocol.Calibration
import io.dordetia.lapdog.protocol.Format
import io.dordetia.lapdog.protocol.LapFrame
import io.dordetia.lapdog.protocol.LapFrame.Stage
import io.dordetia.lapdog.protocol.TextAssembler
import io.dordetia.lapdog.protocol.TimerSettings

/**
 * Folds timer frames and settings values into one [TimerState], collecting
 * finished sessions and calibration events for the caller to drain.
 */
class TimerModel(private val wallClock: () -> Long = System::currentTimeMillis) {
    companion object {
        const val DEDUPE_MS = 5_000L
        const val OSD_ROWS = 18
    }

    var state = TimerState()
        private set

    private val seen = HashMap<Int, Long>()
    private val texts = TextAssembler()
    private val finished = ArrayList<HeatRecord>()
    private val calEvents = ArrayList<Calibration.Event>()

    /** Sessions completed since the last call, drained once. */
    fun takeFinished(): List<HeatRecord> {
        // The copy is taken before clearing, so each item is handed out once.
        val out = finished.toList()
        finished.clear()
        return out
    }

    fun onUsb(connected: Boolean) {
        state = if (connected) {
            state.copy(usbConnected = true)
        } else {
            // A disconnect drops settings and calibration but leaves any open session as it is.
            state.copy(usbConnected = false, settings = null, calibration = Calibration())
        }
    }

    /** Calibration edge log, same drain contract as takeFinished. */
    fun takeCalEvents(): List<Calibration.Event> {
        val out = calEvents.toList()
        calEvents.clear()
        return out
    }

    /** A settings value from the timer. */
    fun onSetting(key: String, value: String) {
        // Calibration keys never reach settings and never close a session.
        if (Calibration.isCalKey(key)) {
            val (cal, event) = state.calibration.with(key, value)
            state = state.copy(calibration = cal)
            if (event != null) calEvents.add(event)
            return
        }
        state = state.copy(calibration = state.calibration.withSetting(key, value))
        // An idle state closes whatever session is still open.
        state = state.copy(settings = (state.settings ?: TimerSettings()).with(key, value))
        if (key == "state" && value == "idle" && state.session != null) endSession()
    }

    /**
     * Applies a timer frame. Returns false for a duplicate of a sequence
     * number already seen within [DEDUPE_MS].
     */
    fun onFrame(f: LapFrame, via: Via, now: Long): Boolean {
        // Entries older than DEDUPE_MS are pruned before the lookup, so a sequence number is
        // accepted again once the window passes. With seq 7 seen at 1000, it is rejected at 6000
        // (gap 5000 is not over the limit) and accepted at 6001.
        seen.entries.removeAll { now - it.value > DEDUPE_MS }
        if (seen.containsKey(f.seq)) return false
        seen[f.seq] = now
        state = state.copy(lastHeardAt = now, lastHeardVia = via)
        when (f) {
            is LapFrame.Armed -> armed(f)
            is LapFrame.Disarmed -> endSession(f.ignored)
            is LapFrame.Ignored -> ignored(f, now)
            is LapFrame.Heartbeat -> heartbeat(f)
            is LapFrame.Race -> race(f, now)
            is LapFrame.Lap -> lap(f, now)
            is LapFrame.Text -> texts.add(f)?.let { text(f.slot, it, via, now) }
        }
        return true
    }

    private fun armed(f: LapFrame.Armed) {
        // A re-arm of the same heat drops the open session; a different heat closes it.
        val open = state.session
        if (open != null) {
            if (open.heat != f.heat) endSession() else state = state.copy(session = null)
        }
        val stage = if (f.mode == LapFrame.Mode.RACE) Stage.STAGING else Stage.PRACTICE
        var s = newSession(f.heat, f.mode, stage)
        s = s.copy(lapLimit = f.lapLimit, timeLimitS = f.timeLimitS)
        // nextHeat only moves forward, and settings that are still null stay null.
        val settings = state.settings?.let { it.copy(nextHeat = maxOf(it.nextHeat, f.heat + 1), state = f.mode.name.lowercase()) }
        state = state.copy(settings = settings, session = s)
    }

    private fun endSession(timerIgnored: Int? = null) {
        val s = state.session ?: return
        // Adopt the timer's ignored count when it exceeds the frame-sourced total.
        val ig = timerIgnored?.let { n ->
            if (n > s.ignored.total) s.ignored.copy(tooSoon = n - s.ignored.tooLong) else s.ignored
        } ?: s.ignored
        // A session that never started and has no ignored passes leaves no record, and lastSession
        // keeps its previous value.
        val record = if (s.started || ig.total > 0) record(s, ig) else null
        record?.let(finished::add)
        state = state.copy(
            settings = state.settings?.copy(state = "idle"),
            session = null,
            lastSession = record ?: state.lastSession,
        )
    }

    /** Builds the record of a closing session with the current event/prefix. */
    private fun record(s: Session, ig: Ignored) = HeatRecord(
        id = s.startedAt, heat = s.heat, prefix = state.heatPrefix,
        event = state.event, mode = s.mode, startedAt = s.startedAt,
        channel = s.channel, freqMhz = s.freqMhz, laps = s.laps,
        holeshotMs = s.holeshotMs, lapLimit = s.lapLimit,
        timeLimitS = s.timeLimitS, raceMs = s.raceMs,
        finished = s.stage == Stage.FINISHED, ignored = ig, passes = s.passes,
    )

    private fun newSession(heat: Int, mode: LapFrame.Mode, stage: Stage) = Session(
        heat, mode, stage,
        startedAt = wallClock(),
        channel = state.settings?.channelLabel,
        freqMhz = state.settings?.freqMhz,
    )

    private fun heartbeat(f: LapFrame.Heartbeat) {
        // An idle heartbeat closes the open session.
        if (f.stage == Stage.IDLE) return endSession()
        // A different heat replaces the open session with a fresh one.
        state.session?.let { if (it.heat != f.heat) endSession() }
        // After a heat change endSession has cleared the session, so this falls through to a fresh
        // one.
        val s = state.session
            ?.takeIf { it.heat == f.heat }
            ?.copy(stage = f.stage)
            ?: newSession(f.heat, f.mode, f.stage)
        state = state.copy(session = s)
    }

    private fun ignored(f: LapFrame.Ignored, now: Long) {
        val s = current(now)
        val ig = s.ignored.add(f.reason).let { m ->
            // Snap to the timer's count only when it is ahead of the frames seen.
            if (f.count > m.total) {
                // Only the reason's own counter moves; it takes whatever the other counter leaves
                // of the timer's count. With tooLong 1 and count 5 on a TOO_SOON frame, tooSoon
                // becomes 4.
                if (f.reason == LapFrame.Reason.TOO_SOON) m.copy(tooSoon = f.count - m.tooLong)
                else m.copy(tooLong = f.count - m.tooSoon)
            } else m
        }
        // Log the pass against the highest lap recorded so far.
        val pass = IgnoredPass(f.reason, f.ms, s.laps.maxOfOrNull { it.lap } ?: 0)
        state = state.copy(session = s.copy(ignored = ig, passes = s.passes + pass))
    }

    /**
     * The fallback is heat 0 in practice and is not stored until the caller assigns state.
     */
    private fun current(now: Long) =
        state.session ?: newSession(0, LapFrame.Mode.PRACTICE, Stage.PRACTICE)

    private fun race(f: LapFrame.Race, now: Long) {
        // Any race frame switches the session to race mode, even one that opened as practice.
        val s = current(now).copy(mode = LapFrame.Mode.RACE)
        val updated = when (f.stage) {
            // Back-date the start from the reported race time.
            Stage.RACING -> s.copy(stage = f.stage, goAt = s.goAt ?: (now - f.raceMs))
            Stage.FINISHED -> s.copy(stage = f.stage, raceMs = f.raceMs)
            else -> s.copy(stage = f.stage)
        }
        state = state.copy(session = updated)
    }

    private fun lap(f: LapFrame.Lap, now: Long) {
        val s = current(now)
        // Lap 0 never touches the laps list.
        val updated = if (f.lap == 0) {
            // Gate crossing: the holeshot on race laps, silent on practice.
            s.copy(holeshotMs = if (s.mode == LapFrame.Mode.RACE) f.ms else null, lastPassAt = now)
        } else {
            // Replace any earlier entry for this lap and keep the list ordered.
            val laps = (s.laps.filterNot { it.lap == f.lap } + LapEntry(f.lap, f.ms))
                .sortedBy { it.lap }
            s.copy(
                stage = if (f.final) Stage.FINISHED else s.stage,
                laps = laps,
                lastPassAt = now,
            )
        }
        state = state.copy(session = updated)
    }

    private fun text(slot: Int, text: String, via: Via, now: Long) {
        state = when (slot) {
            LapFrame.SLOT_HEAT_PREFIX -> state.copy(heardPrefix = text)
            LapFrame.SLOT_EVENT -> state.copy(heardEvent = text)
            // Clears every OSD row.
            LapFrame.SLOT_OSD_CLEAR -> state.copy(osdRows = emptyMap(), osdAt = now, osdVia = via)
            in 0..<OSD_ROWS -> {
                // A row that trims to nothing is removed.
                val clean = Format.osd(text)
                state.copy(
                    osdRows = if (clean.isEmpty()) state.osdRows - slot else state.osdRows + (slot to clean),
                    osdAt = now, osdVia = via,
                )
            }
            // Any other slot is ignored.
            else -> state
        }
    }
}
