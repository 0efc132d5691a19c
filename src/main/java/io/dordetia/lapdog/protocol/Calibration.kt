package io.dordetia.lapdog.protocol

/**
 * The device's **auto-calibration** run, as a small state machine fed by `cal.*` key/value frames.
 *
 * [with] returns the updated state together with the [Event] a frame implies (null when the frame
 * only updates values); [withSetting] stashes setting frames that belong to a pending run.
 */
data class Calibration(
    /** `cal`: whether calibration is active; set by APPLY, cleared by CLEAR. */
    val on: Boolean = false,

    /** `cal.gain`: the applied/active gain; null until reported. */
    val gain: Int? = null,

    /** `cal.floor`: the active noise floor; null until reported. */
    val floorDb: Float? = null,

    /** `cal.floors`: whether the device holds stored floors; also set when a floor measurement completes. */
    val haveFloors: Boolean = false,

    /** The run state. */
    val step: Step = Step.IDLE,

    /** `cal.round`: the round being flown; 0 when no round is in progress. */
    val round: Int = 0,

    /** `cal.round`'s applied gain. */
    val flyGain: Int? = null,

    /** `cal.floor_at`: session-floor measurement progress (at / of). */
    val floorAt: Int = 0,
    val floorOf: Int = 0,

    /** `cal.live_passes`: passes counted so far in the current round. */
    val livePasses: Int = 0,

    /** `cal.fly_s`: the flight seconds as reported by the device. */
    val flySeconds: Int = 0,

    /** The latest completed round's result table (`cal.done=fly`). */
    val last: Result? = null,

    /** `cal.ref`: live reference enter/exit levels. */
    val refEnterDb: Float? = null,
    val refExitDb: Float? = null,

    /** Accumulates a round's result/setting keys (reset on `cal.started`, `cal.error` and `cal.done`). */
    private val pending: Map<String, String> = emptyMap(),
) {
    /** Any run in progress. */
    val busy: Boolean get() = step != Step.IDLE

    sealed interface Event {
        /** Session-floor measurement started. */
        data object FloorStarted : Event

        /** Live pass count during a round. */
        data class Pass(val count: Int) : Event

        /** Floor committed: [floorDb] is the new baseline. */
        data class FloorDone(val floorDb: Float?) : Event

        /** A round started. */
        data class RoundStarted(val round: Int, val gain: Int) : Event

        /** A round finished with [result]. */
        data class RoundDone(val result: Result) : Event

        /** The auto chain finished, with the latest round's result. */
        data class AutoDone(val ok: Boolean, val result: Result?) : Event

        /** APPLY committed the gain, with the resolved thresholds when known. */
        data class Applied(val gain: Int, val enterDb: Float?, val exitDb: Float?) : Event
        data object Cleared : Event
        data object Aborted : Event

        /** `cal.error`: the reported reason. */
        data class Failed(val reason: String) : Event
    }

    enum class Step {
        IDLE,
        FLOOR,  // measuring the session floor
        FLY,    // a round is flying
    }

    /** One round's result, built from the keys collected during it. */
    data class Result(
        val verdict: Verdict,
        /** This round's gain. */
        val flownGain: Int,
        /** The gain suggested for the next round; falls back to [flownGain]. */
        val nextGain: Int,
        /** Passes crossed at [flownGain]. */
        val passes: Int,
        /** Passes that read clipped. */
        val clippedPasses: Int,
        val inFlightDb: Float?,
        val passDb: Float?,
        val contrastDb: Float?,
        val headroomDb: Float?,
        val lowContrast: Boolean,
        /** This round's derived thresholds at [flownGain]. */
        val enterDb: Float?,
        val exitDb: Float?,
    )

    enum class Verdict(val key: String) {
        OK("ok"),
        LOWER("lower"),
        RAISE("raise"),
        MORE("more");

        companion object {
            /** The verdict whose wire key is [key]; null when none matches. */
            fun of(key: String?): Verdict? = entries.firstOrNull { it.key == key }
        }
    }

    /** An incoming `cal.*` frame → a possibly-updated [Calibration] + its [Event] (null = no event). */
    fun with(key: String, value: String): Pair<Calibration, Event?> = when (key) {
        "cal" -> copy(on = value == "on") to null
        "cal.gain" -> copy(gain = value.toIntOrNull(), pending = pending + (key to value)) to null
        "cal.floor" -> (if (step == Step.FLOOR) copy(pending = pending + (key to value))
        else copy(floorDb = value.toFloatOrNull(), pending = pending + (key to value))) to null
        "cal.floors" -> copy(haveFloors = value == "yes" || "gains" in value) to null
        "cal.state" -> copy(
            step = when (value) {
                "floor" -> Step.FLOOR
                "fly", "auto" -> Step.FLY
                else -> Step.IDLE
            }
        ) to null

        "cal.floor_at" -> value.split('/').let {
            copy(
                floorAt = it.getOrNull(0)?.trim()
                    ?.toIntOrNull() ?: floorAt, floorOf = it.getOrNull(1)?.trim()?.toIntOrNull() ?: floorOf
            ) to null
        }

        "cal.started" -> when (value) {
            "floor" -> copy(
                step = Step.FLOOR,
                floorAt = 0,
                floorOf = 0,
                pending = emptyMap()
            ) to Event.FloorStarted

            else -> copy(
                step = Step.FLY,
                livePasses = 0,
                flySeconds = 0,
                pending = emptyMap()
            ) to null
        }

        "cal.round" -> value.trim().split(' ').let {
            val round = it.getOrNull(0)?.toIntOrNull() ?: 0
            val gain = it.getOrNull(1)?.toIntOrNull() ?: 0
            copy(
                step = Step.FLY,
                round = round,
                flyGain = gain,
                livePasses = 0,
                flySeconds = 0
            ) to Event.RoundStarted(round, gain)
        }

        "cal.live_passes" -> (value.toIntOrNull() ?: livePasses)
            .let { copy(livePasses = it) to Event.Pass(it) }

        "cal.fly_s" -> copy(flySeconds = value.toIntOrNull() ?: flySeconds) to null
        "cal.ref" -> value.split(' ')
            .let { copy(refEnterDb = it.getOrNull(0)?.toFloatOrNull(), refExitDb = it.getOrNull(1)?.toFloatOrNull()) to null }

        "cal.done" -> done(value)

        "cal.error" -> copy(
            step = Step.IDLE,
            round = 0,
            pending = emptyMap()
        ) to Event.Failed(value)

        else -> copy(pending = pending + (key to value)) to null   // one-shot result/setting keys
    }

    /** A SETTING frame: while keys are pending, `enter`/`exit` are stashed with them. */
    fun withSetting(key: String, value: String): Calibration =
        if (pending.isEmpty() || key != "enter" && key != "exit") this
        else copy(pending = pending + (key to value))

    private fun done(what: String): Pair<Calibration, Event?> = when (what) {
        "floor" -> copy(
            step = Step.IDLE,
            floorAt = floorOf,
            haveFloors = true,
            pending = emptyMap()
        ) to Event.FloorDone(pending["cal.floor"]?.toFloatOrNull())

        "fly" -> {
            val result = resultOf(pending)  // null = no verdict was reported
            copy(
                step = if (round > 0) Step.FLY else Step.IDLE,
                last = result ?: last,
                pending = emptyMap()
            ) to result?.let(Event::RoundDone)
        }

        "auto" -> copy(
            step = Step.IDLE,
            round = 0,
            pending = emptyMap()
        ) to Event.AutoDone(pending["cal.auto"] == "ok", last)

        "apply" -> {
            val gain = pending["cal.gain"]?.toIntOrNull() ?: gain
            val floor = pending["cal.floor"]?.toFloatOrNull() ?: floorDb
            copy(
                on = true, gain = gain,
                floorDb = floor, pending = emptyMap()
            ) to Event.Applied(gain ?: 0, pending["enter"]?.toFloatOrNull(), pending["exit"]?.toFloatOrNull())
        }

        "clear" -> copy(on = false, gain = null, floorDb = null, pending = emptyMap()) to Event.Cleared
        "aborted" -> copy(
            step = Step.IDLE,
            round = 0,
            pending = emptyMap()
        ) to Event.Aborted

        else -> copy(pending = emptyMap()) to null   // other markers only drop the pending keys
    }

    companion object {
        /** The keys this state machine handles. */
        fun isCalKey(key: String) = key == "cal" || key.startsWith("cal.")

        /** Builds a [Result] from a round's accumulated keys; null when no verdict was reported. */
        private fun resultOf(p: Map<String, String>): Result? {
            val verdict = Verdict.of(p["cal.result"]) ?: return null
            return Result(
                verdict = verdict,
                flownGain = p.int("cal.flown_gain") ?: 0,
                nextGain = p.int("cal.next_gain") ?: (p.int("cal.flown_gain") ?: 0),
                passes = p.int("cal.passes") ?: 0,
                clippedPasses = p.int("cal.clipped") ?: 0,
                inFlightDb = p.float("cal.inflight"),
                passDb = p.float("cal.pass"),
                contrastDb = p.float("cal.contrast"),
                headroomDb = p.float("cal.headroom"),
                lowContrast = p["cal.low_contrast"] == "1",
                enterDb = p.float("cal.enter"),
                exitDb = p.float("cal.exit"),
            )
        }

        private fun Map<String, String>.float(k: String) = this[k]?.toFloatOrNull()?.takeIf { !it.isNaN() }
        private fun Map<String, String>.int(k: String) = this[k]?.toIntOrNull()
    }
}
