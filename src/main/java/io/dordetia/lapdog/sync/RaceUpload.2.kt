package io.dordetia.lapdog.sync

import io.dordetia.lapdog.state.HeatRecord

/** A heat is uploadable once it holds at least one lap. */
fun HeatRecord.uploadable(): Boolean = laps.isNotEmpty()
