package io.dordetia.lapdog.flash

import java.io.IOException

/** A flashing failure. */
class FlashException(message: String) : IOException(message)
