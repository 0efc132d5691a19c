package io.dordetia.lapdog.state

import kotlinx.serialization.Serializable

/** One lap: its number, its time and whether it came from a split. */
@Serializable data class LapEntry(
    val lap: Int,
    val ms: Long,
    val split: Boolean = false,
)
