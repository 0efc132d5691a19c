/*
 * Serializable lap record for upload, where tMs and timeS use snake_case keys and tMs may be null.
 */
package io.dordetia.lapdog.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadLap(
    val lap: Int,
    @SerialName("t_ms") val tMs: Long?,
    @SerialName("time_s") val timeS: Double,
    val best: Boolean,
)
