/*
 * Feeds the timer's key=value lines into Calibration values one at a time and collects the events
 * they produce. The tests check the step, the fields and the event order, and how
 * CalibrationScript turns events into spoken lines. Each call to with returns a new Calibration
 * and an optional event, so state moves forward only when the result is kept. Keys that are not
 * calibration keys go to withSetting instead, and their values end up in the fields the
 * calibration reads back.
 */
package io.dordetia.lapdog.protocol

import io.dordetia.lapdog.protocol.Calibration.Event
import io.dordetia.lapdog.protocol.Calibration.Verdict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CalibrationTest {
    /** Feeds `key=value` lines as the timer sends them (non-cal keys are settings). */
    private fun feed(lines: List<String>, from: Calibration = Calibration()): Pair<Calibration, List<Event>> {
        var cal = from
        val events = mutableListOf<Event>()
        for (l in lines) {
            val (k, v) = l.split('=', limit = 2)
            // Settings lines change the state but emit nothing, so the loop skips the event step
            // for them.
            if (!Calibration.isCalKey(k)) { cal = cal.withSetting(k, v); continue }
            val (next, e) = cal.with(k, v)
            cal = next
            e?.let(events::add)
        }
        return cal to events
    }

    /**
     * The keys a finished round sends, with the verdict, the flown gain and the next gain as
     * arguments. Every other value is fixed, so result() can build the matching Result.
     */
    private fun round(verdict: String, gain: Int, next: Int) = listOf(
        "cal.result=$verdict", "cal.flown_gain=$gain", "cal.next_gain=$next", "cal.passes=6",
        "cal.clipped=0", "cal.inflight=-78.0", "cal.pass=-66.0", "cal.contrast=12.4", "cal.headroom=66.0",
        "cal.low_contrast=0", "cal.enter=20.0", "cal.exit=16.0", "cal.done=fly",
    )

    /**
     * Matches round(verdict, 19, 19): 6 passes, none clipped, -78 in flight, -66 at the pass, 66
     * headroom, and 20/16 enter and exit. The contrast and the low flag vary.
     */
    private fun result(v: Verdict, contrast: Float? = 12.4f, low: Boolean = false) =
        Calibration.Result(v, 19, 19, 6, 0, -78f, -66f, contrast, 66f, low, 20f, 16f)

    @Test
    fun fullRunEndsCalibrated() {
        // The floor measurement is in progress: sample 3 of 5 at -90.5.
        val (floor, started) = feed(listOf("cal.started=floor", "cal.state=floor", "cal.floor_at=3/5", "cal.floor=-90.5"))
        assertEquals(listOf<Event>(Event.FloorStarted), started)
        assertEquals(Calibration.Step.FLOOR, floor.step)
        assertEquals(3 to 5, floor.floorAt to floor.floorOf)
        assertNull(floor.floorDb)   // the session floor is not the active one until applied

        // The events come in this order: 0 FloorDone, 1 RoundStarted(1, 10), 2 Pass(1), 3 round 1
        // done, 4 RoundStarted(2, 19), 5 and 6 passes, 7 round 2 done, 8 AutoDone, 9 Applied.
        // cal.fly_s, cal.floors and the settings lines add no events.
        val (cal, events) = feed(
            listOf("cal.floors=yes", "cal.state=idle", "cal.done=floor",
                "cal.state=auto", "cal.started=fly", "cal.round=1 10", "cal.live_passes=1", "cal.fly_s=4") +
                round("raise", 10, 19) +
                listOf("cal.started=fly", "cal.round=2 19", "cal.live_passes=1", "cal.live_passes=2") +
                round("ok", 19, 19) +
                listOf("cal.auto=ok", "cal.state=idle", "cal.done=auto", "cal.gain=19", "cal.floor=-90.5",
                    "enter=20.0", "exit=16.0", "cal=on", "cal.ref=20.0 16.0", "cal.done=apply"),
            floor,
        )
        // Indices 3 and 7 are the two RoundDone events in the order listed above.
        val raise = (events[3] as Event.RoundDone).result
        val ok = (events[7] as Event.RoundDone).result
        assertEquals(listOf(Event.FloorDone(-90.5f), Event.RoundStarted(1, 10), Event.Pass(1)), events.subList(0, 3))
        assertEquals(Verdict.RAISE to 19, raise.verdict to raise.nextGain)
        assertEquals(listOf(Event.RoundStarted(2, 19), Event.Pass(1), Event.Pass(2)), events.subList(4, 7))
        assertEquals(result(Verdict.OK), ok)
        // Only AutoDone and Applied follow round 2, and Applied carries the gain and the reference
        // thresholds from cal.gain and cal.ref.
        assertEquals(listOf(Event.AutoDone(true, ok), Event.Applied(19, 20f, 16f)), events.subList(8, events.size))
        assertTrue(cal.on && cal.haveFloors && !cal.busy)
        assertEquals(19 to -90.5f, cal.gain to cal.floorDb)
        assertEquals(20f to 16f, cal.refEnterDb to cal.refExitDb)
        // A contrast of 12.4 is spoken as the whole number 12.
        assertEquals("Calibrated. Contrast 12 dB. You can land.", CalibrationScript.line(events[8]))
        assertEquals("Gain changed to 19. Keep flying.", CalibrationScript.line(events[3]))
    }

    @Test
    fun autoFailsWithoutOkKey() {
        // A single round ends with "more", then the auto run reports failed.
        val (_, events) = feed(listOf("cal.started=fly", "cal.round=1 10") + round("more", 10, 10) +
            listOf("cal.auto=failed", "cal.done=auto"))
        // events[1] is the round's RoundDone, because events[0] is its RoundStarted. The failed
        // AutoDone carries that last round's result.
        assertEquals(Event.AutoDone(false, (events[1] as Event.RoundDone).result), events.last())
    }

    @Test
    fun calKeysOnly() {
        // The bare key "cal" counts, while the unprefixed "state" does not.
        assertTrue(Calibration.isCalKey("cal"))
        assertTrue(Calibration.isCalKey("cal.gain"))
        for (k in listOf("chan", "enter", "exit", "state", "race.laps")) assertFalse(k, Calibration.isCalKey(k))
    }

    @Test
    fun abortAndErrorEndTheRound() {
        // A result and a pass count arrive while the round is still open: there is no done=fly.
        val (flying, _) = feed(listOf("cal.started=fly", "cal.round=1 10", "cal.result=ok", "cal.passes=3"))
        assertTrue(flying.busy)
        // done=aborted ends the round. The done=fly that follows adds no RoundDone, and the round
        // counter returns to 0.
        val (aborted, events) = feed(listOf("cal.done=aborted", "cal.done=fly"), flying)
        assertEquals(listOf<Event>(Event.Aborted), events)   // the aborted round's keys are dropped
        assertFalse(aborted.busy)
        assertEquals(0, aborted.round)
        // Called directly, with returns the next state together with a nullable event.
        val (failed, err) = flying.with("cal.error", "no signal")
        assertEquals(Event.Failed("no signal"), err)
        assertFalse(failed.busy)
        assertEquals("Calibration failed: no signal.", CalibrationScript.line(err!!))
    }

    @Test
    fun scriptLines() {
        // Pass counts 1 to 10 are spoken as words, while 11 and 0 give null and are not spoken.
        assertEquals(listOf("One", "Six", "Ten", null, null),
            listOf(1, 6, 10, 11, 0).map { CalibrationScript.line(Event.Pass(it)) })
        assertEquals("Recording. Fly laps through the gate.", CalibrationScript.line(Event.RoundStarted(1, 10)))
        assertEquals("Round 2. Recording at gain 19.", CalibrationScript.line(Event.RoundStarted(2, 19)))
        // An OK round says nothing of its own, unlike the raise round, which announces the gain
        // change.
        assertNull(CalibrationScript.line(Event.RoundDone(result(Verdict.OK))))
        assertEquals("Calibrated. Contrast 12 dB. Contrast is low: laps may be missed. You can land.",
            CalibrationScript.line(Event.AutoDone(true, result(Verdict.OK, low = true))))
        // With no contrast value, the contrast sentence is left out.
        assertEquals("Calibrated. You can land.", CalibrationScript.line(Event.AutoDone(true, result(Verdict.OK, null))))
        val why = { r: Calibration.Result? -> CalibrationScript.line(Event.AutoDone(false, r)) }
        assertEquals("Calibration didn't finish: not enough passes through the gate. You can land.", why(result(Verdict.MORE)))
        assertEquals("Calibration didn't finish: the gain is still not right. You can land.", why(result(Verdict.RAISE)))
        assertEquals("Calibration didn't finish: no result. You can land.", why(null))
    }
}
