package io.dordetia.lapdog.state

import io.dordetia.lapdog.protocol.Calibration
import io.dordetia.lapdog.protocol.LapFrame
import io.dordetia.lapdog.protocol.TimerSettings

/**
 * Live snapshot of the timer. The [event], [heatPrefix] and [nextHeat]
 * helpers fall back from the settings to what was heard
 * (heardEvent/heardPrefix) or to the last session.
 */
data class TimerState(
    val usbConnected: Boolean = false,
    val settings: TimerSettings? = null,
    val session: Session? = null,
    val lastSession: HeatRecord? = null,
    val heardEvent: String? = null,
    val heardPrefix: String? = null,
    /** OSD rows, keyed by row index. */
    val osdRows: Map<Int, String> = emptyMap(),
    val osdAt: Long? = null,
    val osdVia: Via? = null,
    val lastHeardAt: Long? = null,
    val lastHeardVia: Via? = null,
    val calibration: Calibration = Calibration()
) {
    /** A session exists and is not idle. */
    val armed: Boolean get() = session != null && session.stage != LapFrame.Stage.IDLE

    /** Current event: configured value, else heard, else empty. */
    val event: String
        get() = settings?.event ?: heardEvent ?: ""

    /** Heat prefix: configured value, else heard, else default. */
    val heatPrefix: String
        get() = settings?.heatPrefix ?: heardPrefix ?: "Heat"

    /** Next heat: from the settings, else the heat after the last session. */
    val nextHeat: Int?
        get() = settings?.nextHeat ?: lastSession?.let { it.heat + 1 }

    /**
     * An empty prefix yields the bare number, so no leading space appears. The fallback only skips
     * null values, so an empty configured prefix stays empty and never falls back to the heard or
     * default one. With the default prefix, heat 3 gives "Heat 3"; with an empty prefix, it gives
     * "3".
     */
    fun heatName(heat: Int): String =
        if (heatPrefix.isEmpty()) "$heat" else "$heatPrefix $heat"
}
