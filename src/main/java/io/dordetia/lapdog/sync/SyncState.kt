package io.dordetia.lapdog.sync

import kotlinx.serialization.Serializable

/**
 * The sync completion ledger. Its central piece is `assigned`, the local→server race-number map. Within one
 * epoch a number is handed out once and kept, so re-running the sync does not hand out a second number for the
 * same heat. A number leaves `assigned` only when it lands in `uploaded`.
 */
@Serializable
data class SyncState(
    val token: String? = null,
    val deviceName: String = "",
    val pilotName: String = "",
    val auto: Boolean = true,
    /** The server epoch [assigned] was minted against; unset until the first numbering, and again after an unpair. */
    val epoch: Long? = null,
    /** The next unassigned server race number; only meaningful while [epoch] is set. */
    val nextRace: Long = 0,
    /** Local heat id → the server number it will become, stable for the life of the epoch. */
    val assigned: Map<Long, Long> = emptyMap(),
    /** Local heat id → the server number, for every heat marked as uploaded. */
    val uploaded: Map<Long, Long> = emptyMap(),
    val lastSyncAt: Long? = null,
) {
    val paired: Boolean get() = token != null

    /** Numbers every [pending] heat and reseeds the counter from the server's counters. */
    fun numbered(server: Counters, pending: List<Long>): SyncState {
        val serverEpoch = server.epoch
        // A changed epoch voids every number assigned so far.
        val sameEpoch = epoch != null && epoch == serverEpoch
        // Within the same epoch, never reseed below our own high-water mark.
        val floor = if (sameEpoch) maxOf(nextRace, server.race) else server.race
        // Heats no longer pending drop out here. Because floor never falls below nextRace, their
        // numbers are not handed out again in this epoch.
        val kept = if (sameEpoch) assigned.filterKeys { it in pending } else emptyMap()
        val map = kept.toMutableMap()
        var next = floor
        // Only heats without a number draw from the counter, in pending order. With floor 7 and
        // pending [3, 5, 9] where 5 already holds 6, heat 3 gets 7, heat 9 gets 8, and nextRace
        // becomes 9.
        for (id in pending) if (id !in map) map[id] = next++
        return copy(epoch = serverEpoch, nextRace = next, assigned = map)
    }

    /** Moves [heatId] from assigned to uploaded. A heat that was never assigned is a no-op. */
    fun markUploaded(heatId: Long): SyncState {
        // A repeated call for an already uploaded heat returns unchanged state.
        val number = assigned[heatId] ?: return this
        return copy(assigned = assigned - heatId, uploaded = uploaded + (heatId to number))
    }

    /** Resets everything but [auto], forgetting the token and the epoch together. */
    fun unpaired(): SyncState = SyncState(auto = auto)
}
