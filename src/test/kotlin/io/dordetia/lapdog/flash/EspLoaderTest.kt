package io.dordetia.lapdog.flash

import io.dordetia.lapdog.standin.EspRomStandIn
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class EspLoaderTest {
    /** A link on a clock of its own: reads return what [rom] answered, or wait out their timeout. */
    private class Link(private val rom: EspRomStandIn?) : SerialLink {
        private var clock = 0L
        private var inbox = ByteArray(0)
        override fun sleep(ms: Long) { clock += ms }
        override fun now() = clock
        override fun setLines(dtr: Boolean, rts: Boolean) {}
        override fun write(bytes: ByteArray) { rom?.let { inbox += it.input(bytes) } }
        /**
         * An empty inbox spends the whole timeout on the clock and returns 0, so a loader's
         * timeout elapses at once; otherwise it hands over as many queued bytes as fit in buf.
         */
        override fun read(buf: ByteArray, timeoutMs: Int): Int {
            if (inbox.isEmpty()) { clock += timeoutMs; return 0 }
            val n = minOf(buf.size, inbox.size)
            inbox.copyInto(buf, 0, 0, n)
            inbox = inbox.copyOfRange(n, inbox.size)
            return n
        }
    }

    @Test fun flashesTheImageByteForByte() {
        val rom = EspRomStandIn(23)
        val loader = EspLoader(Link(rom))
        // Half noise, half zeros: some blocks deflate well, some don't.
        val image = byteArrayOf(0xE9.toByte()) + Random(7).nextBytes(60_000) + ByteArray(60_000)
        val stages = mutableListOf<EspLoader.Stage>()
        loader.sync()
        assertEquals(23, loader.chipId())
        loader.attachFlash(4 * 1024 * 1024)
        // A stage is recorded only when it differs from the last one, so progress reports collapse
        // to the distinct stages in order.
        loader.flash(image) { if (stages.lastOrNull() != it.stage) stages += it.stage }
        assertArrayEquals(image, rom.flash)
        assertEquals(listOf(EspLoader.Stage.ERASE, EspLoader.Stage.WRITE, EspLoader.Stage.VERIFY), stages)
    }

    @Test fun aSilentBootloaderFails() {
        val e = runCatching { EspLoader(Link(null)).sync() }.exceptionOrNull()
        assertEquals("the timer's bootloader didn't answer", e?.message)
    }
}
