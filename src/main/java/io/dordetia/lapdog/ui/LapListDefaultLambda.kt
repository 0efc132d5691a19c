/*
 * Content-type function that returns null for every LapEntry.
 */
package io.dordetia.lapdog.ui

import io.dordetia.lapdog.state.LapEntry

object LapListDefaultLambda : Function1<LapEntry, Nothing?> {
    override fun invoke(item: LapEntry): Nothing? = null
}
