package io.dordetia.lapdog.state

import io.dordetia.lapdog.protocol.LapFrame
import io.dordetia.lapdog.ui.HeatText
import kotlinx.serialization.Serializable

/** Passes the gate did not count as laps, by reason. */
@Serializable
data class Ignored(val tooSoon: Int = 0, val tooLong: Int = 0) {
    val total: Int get() = tooSoon + tooLong

    fun add(reason: LapFrame.Reason): Ignored = when (reason) {
        LapFrame.Reason.TOO_SOON -> copy(tooSoon = tooSoon + 1)
        LapFrame.Reason.TOO_LONG -> copy(tooLong = tooLong + 1)
    }

    /** What was ignored, in words; null when nothing was. */
    fun describe(): String? = HeatText().ignoredNote(this)
}
