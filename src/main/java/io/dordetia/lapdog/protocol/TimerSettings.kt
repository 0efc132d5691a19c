package io.dordetia.lapdog.protocol

import java.util.Locale

/**
 * Everything configurable on the timer, as a single value-equality state.
 * Fractional dB/alpha values are plain floats, formatted to their wire
 * precision (one decimal / two decimals) only when turned into a CLI command.
 */
data class TimerSettings(
    // ── Gate ──
    val chan: String = "",          // empty = derive from freqMhz
    val freqMhz: Int = 5800,
    val enterDb: Float = 10f,
    val exitDb: Float = 5f,
    val alpha: Float = 0.2f,
    // ── Detection ──
    val minLapMs: Int = 3000,
    val ignoreParked: Boolean = true,
    val maxPeakMs: Int = 1500,
    // ── Link ──
    val ble: Boolean = true,
    val espnow: Boolean = false,
    val bindPhrase: String = "",
    // ── OLED ──
    val event: String = "",
    val heatPrefix: String = "Heat",
    val nextHeat: Int = 1,
    val msgEvent: Boolean = true,
    val msgHeat: Boolean = true,
    val msgStart: Boolean = true,
    val msgLaps: Boolean = true,
    val msgBest: Boolean = true,
    val textStage: String = "ARM NOW",
    val textGo: String = "GO!",
    val textFinish: String = "FINISHED!",
    // ── Race ──
    val mode: LapFrame.Mode = LapFrame.Mode.PRACTICE,
    val raceLimit: RaceLimit = RaceLimit.LAPS,
    val raceLaps: Int = 3,
    val raceTimeS: Int = 120,
    val randomHold: Boolean = true,
    // ── Read-only (self-reported) ──
    val firmware: String = "",
    val board: String = "",
    val state: String = "idle",
) {
    /**
     * key is the wire value, both when sending race.limit and when parsing it in with().
     */
    enum class RaceLimit(val key: String) { LAPS("laps"), TIME("time") }

    /** Named (enter, exit) dB presets; CUSTOM when no preset matches. */
    enum class Sensitivity(val label: String, val enterDb: Float, val exitDb: Float) {
        LOW("Low", 14f, 8f),
        MED("Med", 10f, 5f),
        HIGH("High", 6f, 3f),
        CUSTOM("Custom", 12f, 6f);

        companion object {
            /**
             * Matching uses exact float equality and skips CUSTOM's own values. For example, (10,
             * 5) gives MED and (10, 6) gives CUSTOM.
             */
            fun of(enterDb: Float, exitDb: Float): Sensitivity =
                entries.firstOrNull { it != CUSTOM && it.enterDb == enterDb && it.exitDb == exitDb }
                    ?: CUSTOM
        }
    }

    /** Channel label: explicit `chan` name, else frequency map lookup, else the raw frequency. */
    val channelLabel: String get() = chan.ifEmpty { Channels.labelOf(freqMhz) ?: freqMhz.toString() }

    /**
     * Derived on every read, so it follows enterDb/exitDb. The defaults 10/5 give MED.
     */
    val sensitivity: Sensitivity get() = Sensitivity.of(enterDb, exitDb)

    /**
     * Set commands from `this` (pending) to [current] (live), in wire form —
     * only changed keys, ending with `save`. Empty when nothing differs.
     * Enter/exit are ordered so the new enter goes first when it lies above
     * the current exit, otherwise the new exit goes first.
     */
    fun commandsFrom(current: TimerSettings): List<String> = buildList {
        // An explicit channel name takes the place of the frequency.
        when {
            // When chan is set, freq is never sent. An unchanged chan adds nothing here.
            chan.isNotEmpty() && chan != current.chan -> add("set chan $chan")
            chan.isEmpty() -> set("freq", freqMhz, current.freqMhz)
        }
        // Both values are sent whenever either one differs, so the ordering below always applies
        // to a full pair.
        if (enterDb != current.enterDb || exitDb != current.exitDb) {
            val sEnter = "set enter ${fmt(enterDb)}"
            val sExit = "set exit ${fmt(exitDb)}"
            // Keeps the device's enter above its exit after each command, provided the new pair
            // has enter > exit. From 10/5 to 4/2: 4 ≤ 5, so exit goes first (10/2, then 4/2). From
            // 10/5 to 14/8: 14 > 5, so enter goes first (14/5, then 14/8).
            if (enterDb > current.exitDb) {
                add(sEnter); add(sExit)
            } else {
                add(sExit); add(sEnter)
            }
        }
        set("alpha", fmt2(alpha), fmt2(current.alpha))
        set("minlap", minLapMs, current.minLapMs)
        set("park", onOff(ignoreParked), onOff(current.ignoreParked))
        set("maxpeak", maxPeakMs, current.maxPeakMs)
        set("ble", onOff(ble), onOff(current.ble))
        set("espnow", onOff(espnow), onOff(current.espnow))
        set("phrase", bindPhrase, current.bindPhrase)
        set("event", event, current.event)
        set("prefix", heatPrefix, current.heatPrefix)
        set("heat", nextHeat, current.nextHeat)
        set("msg.event", onOff(msgEvent), onOff(current.msgEvent))
        set("msg.heat", onOff(msgHeat), onOff(current.msgHeat))
        set("msg.start", onOff(msgStart), onOff(current.msgStart))
        set("msg.laps", onOff(msgLaps), onOff(current.msgLaps))
        set("msg.best", onOff(msgBest), onOff(current.msgBest))
        set("text.stage", textStage, current.textStage)
        set("text.go", textGo, current.textGo)
        set("text.finish", textFinish, current.textFinish)
        set("mode", mode.name.lowercase(), current.mode.name.lowercase())
        set("race.limit", raceLimit.key, current.raceLimit.key)
        set("race.laps", raceLaps, current.raceLaps)
        set("race.time", raceTimeS, current.raceTimeS)
        set("race.hold", onOff(randomHold), onOff(current.randomHold))
        // save is appended only after at least one set, so an empty list means nothing differs.
        if (isNotEmpty()) add("save")
    }.map { it.trimEnd() }

    /**
     * Callers pass already-formatted values, so the comparison happens at wire precision. For
     * example, alpha 0.201 and 0.2 both give "0.20", so no command is sent.
     */
    private fun MutableList<String>.set(key: String, mine: Any, theirs: Any) {
        // An empty value yields "set phrase ", which the final trimEnd turns into "set phrase".
        if (mine != theirs) add("set $key $mine")
    }

    /**
     * with() reads anything other than "on" as false.
     */
    private fun onOff(v: Boolean) = if (v) "on" else "off"

    /** Apply one reported `key`/`v` pair; unknown keys or unparsable values leave this unchanged. */
    fun with(key: String, v: String): TimerSettings = when (key) {
        "chan" -> copy(chan = v)
        "freq" -> v.toIntOrNull()?.let { copy(freqMhz = it) } ?: this
        "enter" -> v.toFloatOrNull()?.let { copy(enterDb = it) } ?: this
        "exit" -> v.toFloatOrNull()?.let { copy(exitDb = it) } ?: this
        "alpha" -> v.toFloatOrNull()?.let { copy(alpha = it) } ?: this
        "minlap" -> v.toIntOrNull()?.let { copy(minLapMs = it) } ?: this
        "park" -> copy(ignoreParked = v == "on")
        "maxpeak" -> v.toIntOrNull()?.let { copy(maxPeakMs = it) } ?: this
        "ble" -> copy(ble = v == "on")
        "espnow" -> copy(espnow = v == "on")
        "phrase" -> copy(bindPhrase = v)
        "event" -> copy(event = v)
        "prefix" -> copy(heatPrefix = v)
        "heat" -> v.toIntOrNull()?.let { copy(nextHeat = it) } ?: this
        "msg.event" -> copy(msgEvent = v == "on")
        "msg.heat" -> copy(msgHeat = v == "on")
        "msg.start" -> copy(msgStart = v == "on")
        "msg.laps" -> copy(msgLaps = v == "on")
        "msg.best" -> copy(msgBest = v == "on")
        "text.stage" -> copy(textStage = v)
        "text.go" -> copy(textGo = v)
        "text.finish" -> copy(textFinish = v)
        "mode" -> copy(mode = if (v == "race") LapFrame.Mode.RACE else LapFrame.Mode.PRACTICE)
        "race.limit" -> RaceLimit.entries.firstOrNull { it.key == v }?.let { copy(raceLimit = it) } ?: this
        "race.laps" -> v.toIntOrNull()?.let { copy(raceLaps = it) } ?: this
        "race.time" -> v.toIntOrNull()?.let { copy(raceTimeS = it) } ?: this
        "race.hold" -> copy(randomHold = v == "on")
        "fw" -> copy(firmware = v)
        "board" -> copy(board = v)
        "state" -> copy(state = v)
        else -> this
    }

    /**
     * The formatters use Locale.ROOT so the decimal separator is always '.', whatever the device
     * locale.
     */
    companion object {
        /**
         * Inclusive on both ends.
         */
        val MIN_LAP_RANGE_MS = 1000..30000
        const val MIN_LAP_STEP_MS = 500
        const val PREFIX_MAX = 16
        const val EVENT_MAX = 40
        const val MSG_MAX = 16

        /** One decimal. */
        private fun fmt(v: Float) = "%.1f".format(Locale.ROOT, v)

        /** Two decimals. */
        private fun fmt2(v: Float) = "%.2f".format(Locale.ROOT, v)
    }
}
