/*
 * Maps a list index to the content type of the LapEntry at that index.
 */
package io.dordetia.lapdog.ui

import io.dordetia.lapdog.state.LapEntry

class LapListContentTypeLambda(
    @JvmField val contentType: Function1<LapEntry, Any?>,
    @JvmField val items: List<LapEntry>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
