package io.dordetia.lapdog.state

import io.dordetia.lapdog.protocol.LapFrame
import kotlinx.serialization.Serializable

/** A pass that was not counted as a lap, with its reason, time and the lap it followed. */
@Serializable data class IgnoredPass(val reason: LapFrame.Reason, val ms: Long, val afterLap: Int)
