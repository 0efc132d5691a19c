package io.dordetia.lapdog.ui

/** A labelled value with a short note. */
internal data class Tile(val label: String, val value: String, val note: String)
