/*
 * Renders one history row in a lazy list by wrapping the record at the given index in
 * swipe-to-delete. A swipe passes just that record and the shared undo state to
 * deleteHistoryRecords. Inside, the row is marked using personalBests.isBestLap and opens the
 * record through onOpen.
 */
package io.dordetia.lapdog.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier

import io.dordetia.lapdog.state.HeatRecord
import io.dordetia.lapdog.state.PersonalBests

internal class HistoryItemContent(
    private val items: List<HeatRecord>,
    private val restoredState: MutableIntState,
    private val undoState: MutableState<List<HeatRecord>?>,
    private val text: HeatText,
    private val personalBests: PersonalBests,
    private val onOpen: (HeatRecord) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // The index must fall within items, so the list's item count has to match this list.
        val rec = items[index]
        // Keyed on the restore counter so restored rows get fresh swipe state
        key(restoredState.intValue) {
            SwipeToDelete(
                onDelete = { deleteHistoryRecords(undoState, listOf(rec)) },
                modifier = Modifier.animateItem(),
            ) {
                HeatRow(
                    rec = rec,
                    text = text,
                    isBestLap = personalBests.isBestLap(rec),
                    onOpen = { onOpen(rec) },
                )
            }
        }
    }
}
