/*
 * Pairs a race count with an epoch count, both starting at zero.
 */
package io.dordetia.lapdog.sync

import kotlinx.serialization.Serializable

/**
 * Either field missing from decoded input takes its default of zero.
 */
@Serializable
data class Counters(val race: Long = 0, val epoch: Long = 0)
