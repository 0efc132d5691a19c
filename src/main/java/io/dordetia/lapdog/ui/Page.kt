package io.dordetia.lapdog.ui

/**
 * The settings pages: a title, whether the page is a phone-side setting, and whether it is listed
 * among the others.
 */
enum class Page(val title: String, val phone: Boolean = false, val listed: Boolean = true) {
    CHANNEL("Channel & detection"), FALSE_READ("False-read protection"),
    RADIO("Radio output"), MESSAGES("Race messages"),
    RACE("Race defaults"),
    // The timer's firmware update: not listed among the settings.
    FIRMWARE("Timer", listed = false),
    LAP_SOUND("Lap sound", phone = true),
    SYNC("Website sync", phone = true),
}
