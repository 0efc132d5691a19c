package io.dordetia.lapdog.state

/** Which link a reading arrived over, with its display label. */
enum class Via(val label: String) { USB("USB"), BLE("Bluetooth") }
