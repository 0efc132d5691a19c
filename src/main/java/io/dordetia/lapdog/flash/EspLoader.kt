package io.dordetia.lapdog.flash

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.Deflater

/**
 * Flashes an app image into a timer's main app slot over its ROM bootloader: erase, deflated
 * write, then verification by md5 comparison before any reboot.
 *
 * Only the deflate protocol is spoken ([EspProtocol.FLASH_DEFL_BEGIN] and friends).
 *
 * @param link the attached port.
 */
class EspLoader(private val link: SerialLink) {
    /**
     * Keeps state between reads, so a frame split across two reads is completed on the next feed.
     */
    private val slip = EspProtocol.SlipReader()
    /**
     * Decoded frames not yet consumed; await takes them in arrival order and drops those that
     * don't match.
     */
    private val pending = ArrayDeque<ByteArray>()
    /**
     * Shared by await and drain, so one instance must not run two exchanges at once.
     */
    private val buf = ByteArray(4096)

    /** One step of a flash for progress reporting. [done]/[total] are blocks written so far. */
    data class Progress(val stage: Stage, val done: Int = 0, val total: Int = 0)
    /**
     * flash reports only ERASE, WRITE and VERIFY.
     */
    enum class Stage { RESET, SYNC, ERASE, WRITE, VERIFY, RESTART }

    /**
     * Resets the chip into its ROM loader via the DTR/RTS pair of its USB Serial/JTAG port (the only
     * port UsbTransport opens), in esptool's sequence for that port: DTR asserted before the reset
     * picks the loader, passing through both asserted (see UsbLink). Leaves both deasserted.
     */
    fun enterDownloadMode() {
        link.setLines(dtr = false, rts = false)
        link.sleep(100)
        link.setLines(dtr = true, rts = false)   // IO0 low → boot loader
        link.sleep(100)
        link.setLines(dtr = false, rts = true)   // EN low → reset
        link.sleep(100)
        link.setLines(dtr = false, rts = false)  // release EN with IO0 still low
        link.sleep(250)
        // Discards everything that arrives in the next 100 ms, so reset output isn't later taken
        // for a reply.
        drain(100)
    }

    /**
     * Ends the session by pulsing EN: the chip comes up out of reset with IO0 high, i.e. running
     * the app already in the flash slot.
     */
    fun hardReset() {
        link.setLines(dtr = false, rts = true)
        link.sleep(100)
        link.setLines(dtr = false, rts = false)
    }

    /** Sync handshake, retried up to [attempts] times. */
    fun sync(attempts: Int = 10) {
        repeat(attempts) {
            link.write(EspProtocol.slip(EspProtocol.request(EspProtocol.SYNC, EspProtocol.syncData)))
            // await throws on timeout; runCatching turns that into another attempt, each waiting
            // up to 200 ms.
            val resp = runCatching { await(EspProtocol.SYNC, 200) }.getOrNull()
            // Any further replies to earlier sync attempts would sit in pending; drain drops them.
            if (resp != null && !resp.failed) { drain(100); return }
        }
        throw FlashException("the timer's bootloader didn't answer")
    }

    /**
     * The remote chip's id (GET_SECURITY_INFO), or null if the response payload is too short
     * to carry one.
     */
    fun chipId(): Int? =
        EspProtocol.chipIdOf(command(EspProtocol.GET_SECURITY_INFO, ByteArray(0)))

    /** Attaches the SPI flash and sets its parameters; needed before the flash commands. */
    fun attachFlash(sizeBytes: Int) {
        command(EspProtocol.SPI_ATTACH, EspProtocol.spiAttachData)
        command(EspProtocol.SPI_SET_PARAMS, EspProtocol.spiSetParams(sizeBytes))
    }

    /**
     * Flashes [image] at [offset], then verifies by md5.
     *
     * @param progress called with each started stage and each finished block.
     */
    fun flash(image: ByteArray, offset: Int = APP_OFFSET, progress: (Progress) -> Unit = {}) {
        val payload = deflate(image)
        // Ceiling division: a 2,500-byte payload gives 3 blocks, the last one 452 bytes.
        val blocks = (payload.size + EspProtocol.FLASH_WRITE_SIZE - 1) / EspProtocol.FLASH_WRITE_SIZE

        progress(Progress(Stage.ERASE))
        // Erase timeout: 30 s per MB of image, at least 10 s.
        val eraseTimeout = (image.size * 30_000L / 1_000_000).coerceAtLeast(10_000)
        command(EspProtocol.FLASH_DEFL_BEGIN,
            EspProtocol.flashDeflBegin(image.size, payload.size, offset), timeoutMs = eraseTimeout)

        // Sequence numbers start at 0 and must match the block order, so blocks go out strictly in
        // turn.
        for (seq in 0 until blocks) {
            val lo = seq * EspProtocol.FLASH_WRITE_SIZE
            // The last block is sent short, not padded.
            val block = payload.copyOfRange(lo, minOf(lo + EspProtocol.FLASH_WRITE_SIZE, payload.size))
            command(EspProtocol.FLASH_DEFL_DATA, EspProtocol.flashDeflData(block, seq),
                EspProtocol.checksum(block), timeoutMs = 10_000)
            progress(Progress(Stage.WRITE, seq + 1, blocks))
        }

        progress(Progress(Stage.VERIFY))
        // The digest is over the uncompressed image, because the flash holds the inflated bytes.
        val expected = md5Hex(image)
        val actual = EspProtocol.md5Of(
            command(EspProtocol.SPI_FLASH_MD5,
                EspProtocol.md5Data(offset, image.size), timeoutMs = 30_000))
        // A reply too short to carry a digest gives null, which also fails this comparison.
        if (actual != expected) throw FlashException("verify failed: the timer read back $actual, expected $expected")
    }

    /**
     * Throws on timeout or a failure status; otherwise returns the first reply with a matching op.
     */
    private fun command(op: Int, data: ByteArray, checksum: Int = 0, timeoutMs: Long = 3000): EspProtocol.Response {
        link.write(EspProtocol.slip(EspProtocol.request(op, data, checksum)))
        val resp = await(op, timeoutMs)
        if (resp.failed) throw FlashException(
            "the bootloader refused command 0x%02x (error 0x%02x)".format(op, resp.error))
        return resp
    }

    /**
     * Frames for other ops, or not parseable as responses, are dropped; frames after the match
     * stay queued.
     */
    private fun await(op: Int, timeoutMs: Long): EspProtocol.Response {
        val deadline = link.now() + timeoutMs
        while (true) {
            if (pending.isNotEmpty()) {
                val resp = EspProtocol.response(pending.removeFirst())
                if (resp != null && resp.op == op) return resp
                continue
            }
            val left = deadline - link.now()
            if (left <= 0) throw FlashException("no reply from the timer's bootloader (command 0x%02x)".format(op))
            // Reads in slices of at most 200 ms, so the deadline is rechecked.
            val n = link.read(buf, left.coerceAtMost(200).toInt())
            if (n > 0) pending.addAll(slip.feed(buf, n))
        }
    }

    /**
     * Still feeds the SLIP reader so its framing state follows the stream, then clears pending.
     */
    private fun drain(ms: Long) {
        val deadline = link.now() + ms
        while (link.now() < deadline) {
            val n = link.read(buf, 20)
            if (n > 0) slip.feed(buf, n)
        }
        pending.clear()
    }

    companion object {
        /** Default flash offset of the app image. */
        const val APP_OFFSET = 0x10000

        fun deflate(data: ByteArray): ByteArray {
            val d = Deflater(Deflater.BEST_COMPRESSION)
            d.setInput(data); d.finish()
            // Initial capacity only; the stream grows if the deflated output is larger.
            val out = ByteArrayOutputStream(data.size / 2)
            val chunk = ByteArray(64 * 1024)
            // deflate returns the byte count it produced; loop until the whole input is
            // compressed.
            while (!d.finished()) out.write(chunk, 0, d.deflate(chunk))
            // Frees the Deflater's native memory.
            d.end()
            return out.toByteArray()
        }

        /**
         * Lowercase hex, the same form md5Of produces.
         */
        fun md5Hex(data: ByteArray): String =
            MessageDigest.getInstance("MD5").digest(data).joinToString("") { "%02x".format(it) }
    }
}
