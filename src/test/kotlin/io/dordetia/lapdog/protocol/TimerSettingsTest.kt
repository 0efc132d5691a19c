/*
 * Checks that TimerSettings turns a change into timer commands: only the changed keys are sent, a
 * channel name wins over the frequency, thresholds are ordered so that enter stays above exit, and
 * a save comes last. It also checks that feeding the commands back through with rebuilds the
 * settings, and covers minute parsing and the timer's line kinds.
 */
package io.dordetia.lapdog.protocol

import io.dordetia.lapdog.ui.MinutesParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TimerSettingsTest {
    /**
     * All the tests compare against default settings, and each copy changes only the fields it
     * names.
     */
    private val current = TimerSettings()

    /**
     * When nothing changed, not even a save is sent.
     */
    @Test fun equalSettingsSendNothing() = assertEquals(emptyList<String>(), current.copy().commandsFrom(current))

    /**
     * The commands follow a fixed key order, and save comes last only because something changed.
     */
    @Test fun onlyChangedKeysThenSave() = assertEquals(
        listOf("set minlap 3500", "set ble off", "set race.time 90", "save"),
        current.copy(minLapMs = 3500, ble = false, raceTimeS = 90).commandsFrom(current),
    )

    /**
     * When the new settings name a channel, only "set chan" is sent, though the frequency changed
     * too. When the name is dropped, the frequency is sent on its own.
     */
    @Test fun channelNameReplacesFrequency() {
        assertEquals(listOf("set chan R1", "save"), current.copy(chan = "R1", freqMhz = 5658).commandsFrom(current))
        assertEquals(listOf("set freq 5700", "save"), current.copy(freqMhz = 5700).commandsFrom(current.copy(chan = "R1")))
    }

    @Test fun thresholdsKeepEnterAboveExit() {
        // 10/5 to 4/2: the exit goes first, or the timer would hold enter 4 over exit 5.
        assertEquals(listOf("set exit 2.0", "set enter 4.0", "save"), current.copy(enterDb = 4f, exitDb = 2f).commandsFrom(current))
        // Raising from the 10/5 defaults to 14/8 sends enter first, so exit never passes enter in
        // between.
        assertEquals(listOf("set enter 14.0", "set exit 8.0", "save"), current.copy(enterDb = 14f, exitDb = 8f).commandsFrom(current))
    }

    /**
     * Each command is split into key and value and folded back through with. The result must equal
     * the pending settings, so any field that is sent but not read back breaks the test.
     */
    @Test fun reportedValuesReadBackWhatWasSent() {
        val pending = current.copy(
            chan = "F2", enterDb = 12.5f, exitDb = 6f, ignoreParked = false, bindPhrase = "my phrase",
            event = "Club night", heatPrefix = "Round", msgBest = false, textGo = "GO GO",
            mode = LapFrame.Mode.RACE, raceLimit = TimerSettings.RaceLimit.TIME, raceTimeS = 150,
        )
        // dropLast(1) removes the trailing save. Splitting at the first space keeps values with
        // spaces, such as "my phrase", whole.
        val back = pending.commandsFrom(current).dropLast(1).fold(current) { s, c ->
            val (key, value) = c.removePrefix("set ").split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            s.with(key, value)
        }
        assertEquals(pending, back)
        // A frequency that is not a number and an unknown key both leave the settings unchanged.
        assertEquals(current, current.with("freq", "abc").with("nope", "1"))
    }

    @Test fun minutesTakeOnlyRealSeconds() {
        // "1:30" reads as 90 seconds, a plain number reads as seconds after trimming, and "1:75"
        // is rejected because 75 is not a valid seconds value.
        assertEquals(90, Format.parseMinutes("1:30"))
        assertEquals(90, Format.parseMinutes(" 90 "))
        assertNull(Format.parseMinutes("1:75"))
        assertNull(MinutesParser(Format)("1:75"))
        assertNull(Format.parseMinutes("1:x"))
        // Seconds are zero-padded: 125 becomes "2:05".
        assertEquals("2:05", Format.minutes(125))
    }

    @Test fun eachLineKindParses() {
        val lap = LapFrame.Lap(seq = 7, pilot = 0, lap = 2, flags = 0, ms = 12_345)
        // A lap encoded with toHex and sent after "F:" parses back to the same lap.
        assertEquals(TimerLine.Frame(lap), TimerLine.parse("F:" + LapFrame.toHex(lap)))
        // The value keeps its spaces and inner '=', and the trailing carriage return is dropped.
        assertEquals(TimerLine.Setting("text.go", "GO = GO"), TimerLine.parse("S:text.go=GO = GO\r"))
        assertEquals(TimerLine.Rssi(-3.5f), TimerLine.parse("R:-3.5"))
        assertEquals(TimerLine.Reply(true, ""), TimerLine.parse("OK\r"))
        assertEquals(TimerLine.Reply(false, "bad value"), TimerLine.parse("ERR bad value"))
        // An empty key and an unknown prefix both give null.
        assertNull(TimerLine.parse("S:=1"))
        assertNull(TimerLine.parse("x"))
    }
}
