package io.dordetia.lapdog.flash

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The Espressif serial bootloader protocol, as pure codecs — no I/O. */
object EspProtocol {
    private const val END: Byte = 0xC0.toByte()
    private const val ESC: Byte = 0xDB.toByte()
    private const val ESC_END: Byte = 0xDC.toByte()
    private const val ESC_ESC: Byte = 0xDD.toByte()

    /** SLIP-frame a command/response packet. */
    fun slip(packet: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(packet.size + 8)
        out.write(END.toInt())
        // Example: packet 01 C0 DB is sent as C0 01 DB DC DB DD C0.
        for (b in packet) when (b) {
            END -> { out.write(ESC.toInt()); out.write(ESC_END.toInt()) }
            ESC -> { out.write(ESC.toInt()); out.write(ESC_ESC.toInt()) }
            else -> out.write(b.toInt())
        }
        out.write(END.toInt())
        return out.toByteArray()
    }

    /**
     * Streams SLIP frames out of arbitrary read chunks — serial reads split and coalesce frames
     * freely. Feed each chunk (with its valid length); completed frames come back, in order.
     */
    class SlipReader {
        private val frame = ByteArrayOutputStream()
        private var inFrame = false; private var escaped = false

        fun feed(bytes: ByteArray, n: Int = bytes.size): List<ByteArray> {
            val completed = ArrayList<ByteArray>()
            for (i in 0 until n) {
                val b = bytes[i]
                when {
                    // Bytes before the first END are ignored; a fresh END discards any partial
                    // frame.
                    !inFrame -> if (b == END) { inFrame = true; frame.reset() }
                    // An escape followed by anything other than ESC_END or ESC_ESC keeps that byte
                    // as is.
                    escaped -> { frame.write((if (b == ESC_END) END else if (b == ESC_ESC) ESC else b).toInt()); escaped = false }
                    b == ESC -> escaped = true
                    // Back-to-back END bytes yield no empty frame, and the closing END also opens
                    // the next frame.
                    b == END -> { if (frame.size() > 0) { completed += frame.toByteArray(); frame.reset() } }
                    else -> frame.write(b.toInt())
                }
            }
            return completed
        }
    }

    /** Bootloader XOR checksum over a chunk, seeded 0xEF. */
    fun checksum(data: ByteArray, from: Int = 0): Int {
        // Example: bytes 01 02 give 0xEF xor 0x01 xor 0x02 = 0xEC.
        var sum = CHECKSUM_SEED
        // Masked to 0..255 so a negative byte doesn't set high bits; the result stays within
        // 0..0xFF.
        for (i in from until data.size) sum = sum xor (data[i].toInt() and 0xFF)
        return sum
    }

    /** A command packet (un-SLIP-framed). */
    fun request(op: Int, data: ByteArray = ByteArray(0), checksum: Int = 0): ByteArray {
        // Header: direction 0, op, 16-bit length, 32-bit checksum, then data; SYNC's 36 bytes make
        // a 44-byte packet.
        val buf = le(8 + data.size)
        buf.put(0x00); buf.put(op.toByte())
        buf.putShort(data.size.toShort())
        // Only data commands carry a real checksum; all other requests send 0.
        buf.putInt(checksum)
        buf.put(data)
        return buf.array()
    }

    data class Response(val op: Int, val value: Long, val data: ByteArray) {
        /** Whether the trailing status bytes report a failure. */
        val failed: Boolean get() = data.size >= ROM_STATUS_BYTES && data[data.size - ROM_STATUS_BYTES] != 0.toByte()
        val error: Int get() = if (data.size >= ROM_STATUS_BYTES) data[data.size - 3].toInt() and 0xFF else 0
        /** [data] minus the four trailing status bytes. */
        val payload: ByteArray get() = data.copyOfRange(0, (data.size - ROM_STATUS_BYTES).coerceAtLeast(0))
    }

    /** Parses an unframed response packet, or null when it isn't one. */
    fun response(frame: ByteArray): Response? {
        // Direction byte 1 marks a response, so an echoed request, starting with 0, is rejected.
        if (frame.size < 8 || frame[0] != 1.toByte()) return null
        // The apply skips the direction byte already checked.
        val buf = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).apply { get() }
        val op = buf.get().toInt() and 0xFF
        val size = buf.short.toInt() and 0xFFFF
        val value = buf.int.toLong() and 0xFFFFFFFFL
        // A frame shorter than its declared length is rejected; bytes beyond it are ignored.
        if (frame.size < 8 + size) return null
        return Response(op, value, frame.copyOfRange(8, 8 + size))
    }

    /** The ROM loader's link-up sync payload: 0x07 0x07 0x12 0x20 then 32 x 0x55. */
    val syncData: ByteArray = byteArrayOf(0x07, 0x07, 0x12, 0x20) + ByteArray(32) { 0x55 }

    /** SPI_SET_PARAMS data for a flash of [totalSize] bytes. */
    fun spiSetParams(totalSize: Int): ByteArray = le(24)
        .putInt(0).putInt(totalSize)
        .putInt(64 * 1024)     // block size
        .putInt(4 * 1024)      // sector size
        .putInt(256)           // page size
        .putInt(0xFFFF)        // status-register mask
        .array()

    val spiAttachData: ByteArray = ByteArray(8)

    /** FLASH_DEFL_BEGIN data: uncompressed erase extent, block count, block size, offset, extra. */
    fun flashDeflBegin(size: Int, compressedSize: Int, offset: Int): ByteArray {
        // The erase extent is the uncompressed size rounded up to whole blocks.
        val blocks = (compressedSize + FLASH_WRITE_SIZE - 1) / FLASH_WRITE_SIZE
        // Example: a 300,000-byte image rounds to 293 blocks, an erase extent of 300,032 bytes.
        val eraseBlocks = (size + FLASH_WRITE_SIZE - 1) / FLASH_WRITE_SIZE
        return le(20).putInt(eraseBlocks * FLASH_WRITE_SIZE)
            .putInt(blocks).putInt(FLASH_WRITE_SIZE).putInt(offset).putInt(0).array()
    }

    /** FLASH_DEFL_DATA data: block length, block ordinal, then two reserved zero words. */
    fun flashDeflData(block: ByteArray, seq: Int): ByteArray =
        le(16 + block.size).putInt(block.size).putInt(seq).putInt(0).putInt(0).put(block).array()

    /** SPI_FLASH_MD5 data: offset and size. */
    fun md5Data(offset: Int, size: Int): ByteArray =
        le(16).putInt(offset).putInt(size).putInt(0).putInt(0).array()

    /** The hex digest an SPI_FLASH_MD5 response carries in its first 32 payload bytes. */
    fun md5Of(r: Response): String? =
        if (r.payload.size >= 32) String(r.payload, 0, 32, Charsets.US_ASCII).lowercase() else null

    /** The chip id a GET_SECURITY_INFO response carries: four bytes at payload offset 12. */
    fun chipIdOf(r: Response): Int? =
        if (r.payload.size >= 16) ByteBuffer.wrap(r.payload, 12, 4).order(ByteOrder.LITTLE_ENDIAN).int else null

    /**
     * Opcodes go in the second header byte; replies carry the same value, which await matches on.
     */
    const val SYNC = 0x08; const val WRITE_REG = 0x09; const val READ_REG = 0x0A
    const val SPI_SET_PARAMS = 0x0B; const val SPI_ATTACH = 0x0D
    const val FLASH_DEFL_BEGIN = 0x10; const val FLASH_DEFL_DATA = 0x11; const val FLASH_DEFL_END = 0x12
    const val SPI_FLASH_MD5 = 0x13; const val GET_SECURITY_INFO = 0x14
    /** Status bytes ROM loaders append to responses. */
    const val ROM_STATUS_BYTES = 4
    /** Size of the deflated blocks sent per FLASH_DEFL_DATA. */
    const val FLASH_WRITE_SIZE = 0x400
    /** ESP32-C3 chip id from GET_SECURITY_INFO. */
    const val CHIP_ID_ESP32C3 = 5
    /** ESP32-C5 chip id from GET_SECURITY_INFO. */
    const val CHIP_ID_ESP32C5 = 23
    /** Bootloader checksum seed. */
    const val CHECKSUM_SEED = 0xEF

    /**
     * Every multi-byte field is little-endian, and buffers are sized exactly, so an extra put
     * throws.
     */
    private fun le(n: Int) = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN)
}
