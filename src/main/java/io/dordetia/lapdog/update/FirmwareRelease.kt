/*
 * Holds metadata for one firmware release, decodable with kotlinx.serialization.
 */
package io.dordetia.lapdog.update

import kotlinx.serialization.Serializable

/**
 * Decoding needs only version; absent fields fall back to these defaults.
 */
@Serializable
data class FirmwareRelease(
    val version: String,
    val date: String?     = null,
    val notes: String     = "",
    val size: Long        = 0L,
    val sha256: String    = "",
    val url: String       = ""
)
