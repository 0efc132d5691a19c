/*
 * Maps a list index to the key of the LapEntry at that index.
 */
package io.dordetia.lapdog.ui

import io.dordetia.lapdog.state.LapEntry

class LapListKeyLambda(
    @JvmField val key: Function1<LapEntry, Any>,
    @JvmField val items: List<LapEntry>,
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
