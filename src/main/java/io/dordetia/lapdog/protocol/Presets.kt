package io.dordetia.lapdog.protocol

import kotlin.math.abs

/**
 * Named enter/exit filter positions, as offsets from a reference pair.
 */
object Presets {
    enum class Kind(val label: String, val offsetDb: Float) {
        LOW("Low", STEP_DB),
        MED("Med", 0f),
        HIGH("High", -STEP_DB),
        CUSTOM("Custom", 0f),
    }

    /**
     * The enter and exit pair that [k] gives from the reference pair; exit
     * never goes below zero.
     */
    fun apply(k: Kind, refEnter: Float, refExit: Float): Pair<Float, Float> =
        (refEnter + k.offsetDb) to (refExit + k.offsetDb).coerceAtLeast(0f)

    /**
     * Which named position the pair reads as, within a tolerance of 0.05;
     * [Kind.CUSTOM] when none matches.
     */
    fun of(enter: Float, exit: Float, refEnter: Float, refExit: Float): Kind {
        for (k in Kind.entries) {
            if (k == Kind.CUSTOM) continue

            val (e, x) = apply(k, refEnter, refExit)
            if (abs(e - enter) < .05f && abs(x - exit) < .05f) return k
        }
        return Kind.CUSTOM
    }

    /** How far one position sits from the next, in dB. */
    const val STEP_DB = 3f
}
