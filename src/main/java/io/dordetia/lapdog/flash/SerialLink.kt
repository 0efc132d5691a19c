package io.dordetia.lapdog.flash

/**
 * The serial device the loader flashes over.
 *
 * Implementations block; all calls are expected off the UI thread.
 */
interface SerialLink {
    /** Sleeps for [ms]; implementations with their own clock may override it. */
    fun sleep(ms: Long) { Thread.sleep(ms) }

    /** The read loop's clock, in milliseconds. */
    fun now(): Long = System.currentTimeMillis()

    /** Reads up to [buf]'s length; blocks at most [timeoutMs]. Returns the number of bytes read. */
    fun read(buf: ByteArray, timeoutMs: Int): Int

    /** Drives the control lines (IO0/EN on the usual USB boards). */
    fun setLines(dtr: Boolean, rts: Boolean)

    /**
     * Called once per whole SLIP-framed packet; replies arrive through read, not here.
     */
    fun write(bytes: ByteArray)
}
