/*
 * Feeds LapFrames to TimerModel.onFrame and checks what the model keeps. It covers the
 * sequence-number dedupe window, how ignored-pass counts are merged with the timer's own totals,
 * when a heat's session closes into a finished record or is dropped, and how the race start is
 * back-dated. Records closed by the model are collected with takeFinished, while the live heat is
 * read from state.session.
 */
package io.dordetia.lapdog.state

import io.dordetia.lapdog.protocol.LapFrame
import io.dordetia.lapdog.protocol.LapFrame.Mode
import io.dordetia.lapdog.protocol.LapFrame.Reason
import io.dordetia.lapdog.protocol.LapFrame.Stage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TimerModelTest {
    private val m = TimerModel { 1L }
    private var seq = 0
    /**
     * Each call takes the next value of seq, so no two frames fed here share a sequence number and
     * none is dropped as a duplicate; the time defaults to 0.
     */
    private fun feed(now: Long = 0, f: (Int) -> LapFrame) = m.onFrame(f(seq++), Via.USB, now)

    @Test fun aSequenceNumberIsRejectedWithinTheDedupeWindowAndTakenAfterIt() {
        val hb = LapFrame.Heartbeat(7, 0, Stage.IDLE, Mode.PRACTICE, 1, 0)
        assertTrue(m.onFrame(hb, Via.BLE, 1_000))
        // The window's bound is inclusive. The same frame arriving exactly DEDUPE_MS after the
        // first is still rejected, even on the other link (BLE, then USB); one ms later it is
        // taken.
        assertFalse(m.onFrame(hb, Via.USB, 1_000 + TimerModel.DEDUPE_MS))
        assertTrue(m.onFrame(hb, Via.USB, 1_001 + TimerModel.DEDUPE_MS))
    }

    @Test fun ignoredCountsSnapToTheTimersCountButNeverBack() {
        feed { LapFrame.Armed(it, 0, Mode.PRACTICE, 3, 0, 0) }
        feed { LapFrame.Ignored(it, 0, Reason.TOO_LONG, 9_000, 1) }
        // Frames were missed: the timer has ignored 5, one of them too long.
        feed { LapFrame.Ignored(it, 0, Reason.TOO_SOON, 900, 5) }
        // The timer's count of 5 is ahead of the 1 seen so far. The too-long count stays at 1 and
        // too-soon takes the rest: 5 − 1 = 4.
        assertEquals(Ignored(tooSoon = 4, tooLong = 1), m.state.session!!.ignored)
        // A count of 2 is behind the local total of 5, so it is not applied and the frame only
        // adds one too-soon, giving 5.
        feed { LapFrame.Ignored(it, 0, Reason.TOO_SOON, 800, 2) }
        assertEquals(Ignored(tooSoon = 5, tooLong = 1), m.state.session!!.ignored)
        // The disarm's count is ahead too: the record takes it.
        feed { LapFrame.Disarmed(it, 0, 3, 0, 8) }
        // The disarm carries 8; with one too-long, the closed record gets 8 − 1 = 7 too-soon.
        assertEquals(Ignored(tooSoon = 7, tooLong = 1), m.takeFinished().single().ignored)
    }

    @Test fun aHeartbeatOfAnotherHeatClosesTheSessionAndARestartDropsIt() {
        feed { LapFrame.Armed(it, 0, Mode.PRACTICE, 1, 0, 0) }
        feed(100) { LapFrame.Lap(it, 0, 1, LapFrame.FLAG_BEST, 30_000) }
        // The heartbeat reports heat 2 while the session is heat 1. Heat 1 goes to the finished
        // list and a session for heat 2 takes its place.
        feed(200) { LapFrame.Heartbeat(it, 0, Stage.PRACTICE, Mode.PRACTICE, 2, 0) }
        val closed = m.takeFinished().single()
        assertEquals(1, closed.heat)
        assertEquals(listOf(LapEntry(1, 30_000)), closed.laps)
        assertEquals(2, m.state.session!!.heat)
        // Re-arming the same heat (Restart) leaves no record.
        feed(300) { LapFrame.Lap(it, 0, 1, 0, 31_000) }
        // Armed for heat 2, the heat already running: its lap is discarded and nothing is added to
        // takeFinished.
        feed(400) { LapFrame.Armed(it, 0, Mode.RACE, 2, 3, 0) }
        assertTrue(m.takeFinished().isEmpty())
        assertTrue(m.state.session!!.laps.isEmpty())
        // An idle heartbeat closes it.
        feed(500) { LapFrame.Lap(it, 0, 0, 0, 2_000) }
        feed(600) { LapFrame.Heartbeat(it, 0, Stage.IDLE, Mode.RACE, 2, 0) }
        // Lap number 0 is the holeshot; it is kept as holeshotMs rather than in laps.
        assertEquals(2_000L, m.takeFinished().single().holeshotMs)
        assertNull(m.state.session)
    }

    @Test fun racingIsBackDatedByTheReportedRaceTimeOnce() {
        feed { LapFrame.Armed(it, 0, Mode.RACE, 1, 0, 60) }
        assertNull(m.state.session!!.goAt)
        feed(10_000) { LapFrame.Race(it, 0, Stage.RACING, 2_500) }
        // The start is derived as arrival time minus reported race time: 10_000 − 2_500 = 7_500.
        assertEquals(7_500L, m.state.session!!.goAt)
        feed(12_000) { LapFrame.Race(it, 0, Stage.RACING, 0) }
        // Once set, goAt is not moved; this frame would otherwise give 12_000 − 0 = 12_000.
        assertEquals(7_500L, m.state.session!!.goAt)
        feed(70_000) { LapFrame.Race(it, 0, Stage.FINISHED, 61_234) }
        // The FINISHED frame's race time is stored as raceMs as reported.
        assertEquals(61_234L, m.state.session!!.raceMs)
    }
}
