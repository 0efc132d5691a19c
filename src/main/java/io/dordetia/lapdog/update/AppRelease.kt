/*
 * Describes one app release: version, download URL, size and SHA-256 hash.
 */
package io.dordetia.lapdog.update

import kotlinx.serialization.Serializable

/**
 * Omitted size and sha256 fields decode to their default values.
 */
@Serializable
data class AppRelease(
    val version: String,
    val url: String,
    val size: Long = 0,
    val sha256: String = "",
)
