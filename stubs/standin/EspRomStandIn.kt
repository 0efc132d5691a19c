// Stands in for the ESP32 ROM serial bootloader of the timer's chip: takes the SLIP-framed
// commands the app's flasher sends and answers them as the ROM does, keeping what it was
// sent to write (inflated) as the flash at the written offset.
package io.dordetia.lapdog.standin

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.zip.DataFormatException
import java.util.zip.Inflater

class EspRomStandIn(private val chipId: Int) {
    private val frame = ByteArrayOutputStream()
    private var inFrame = false
    private var escaped = false
    private var inflater = Inflater()
    private var begin = 0
    private val written = ByteArrayOutputStream()

    /** What was written from the last FLASH_DEFL_BEGIN's offset (the app slot). */
    val flash: ByteArray get() = written.toByteArray()

    /** Bytes from the app in, SLIP-framed responses out. */
    fun input(bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        for (byte in bytes) {
            val v = byte.toInt() and 0xFF
            when {
                v == 0xC0 -> { if (inFrame && frame.size() > 0) out.write(answer(frame.toByteArray())); inFrame = true; frame.reset() }
                !inFrame -> {}
                escaped -> { frame.write(if (v == 0xDC) 0xC0 else if (v == 0xDD) 0xDB else v); escaped = false }
                v == 0xDB -> escaped = true
                else -> frame.write(v)
            }
        }
        return out.toByteArray()
    }

    /** Request: direction 0, op, data length, checksum, data. Unknown ops fail with 0x05. */
    private fun answer(p: ByteArray): ByteArray {
        if (p.size < 8 || p[0] != 0.toByte()) return ByteArray(0)
        val head = le(p)
        val op = p[1].toInt() and 0xFF
        val data = p.copyOfRange(8, minOf(p.size, 8 + (head.getShort(2).toInt() and 0xFFFF)))
        val d = le(data)
        return when (op) {
            SYNC, SPI_ATTACH, SPI_SET_PARAMS, FLASH_DEFL_END -> reply(op)
            // flags, flash_crypt_cnt and key purposes, then the chip id at 12, then the eco version.
            GET_SECURITY_INFO -> reply(op, ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(12, chipId).array())
            FLASH_DEFL_BEGIN -> { begin = d.getInt(12); written.reset(); inflater = Inflater(); reply(op) }
            FLASH_DEFL_DATA -> {
                val block = data.copyOfRange(16, 16 + d.getInt(0))
                var sum = 0xEF
                for (b in block) sum = sum xor (b.toInt() and 0xFF)
                // 0x07: bad checksum, 0x0B: the data does not inflate.
                if (sum != head.getInt(4)) return reply(op, error = 0x07)
                inflater.setInput(block)
                val buf = ByteArray(64 * 1024)
                try {
                    while (true) {
                        val n = inflater.inflate(buf)
                        if (n == 0) break
                        written.write(buf, 0, n)
                    }
                } catch (e: DataFormatException) {
                    return reply(op, error = 0x0B)
                }
                reply(op)
            }
            SPI_FLASH_MD5 -> {
                // Beyond what was written the flash reads erased (0xFF).
                val f = flash
                val from = d.getInt(0) - begin
                val region = ByteArray(d.getInt(4)) { f.getOrElse(from + it) { 0xFF.toByte() } }
                val hex = MessageDigest.getInstance("MD5").digest(region).joinToString("") { "%02x".format(it) }
                reply(op, hex.toByteArray())
            }
            else -> reply(op, error = 0x05)
        }
    }

    /** Response: direction 1, op, length, value 0, payload, then status, error and two zero bytes. */
    private fun reply(op: Int, payload: ByteArray = ByteArray(0), error: Int = 0): ByteArray {
        val body = payload + byteArrayOf(if (error == 0) 0 else 1, error.toByte(), 0, 0)
        val p = ByteBuffer.allocate(8 + body.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(1).put(op.toByte()).putShort(body.size.toShort()).putInt(0).put(body).array()
        val out = ByteArrayOutputStream()
        out.write(0xC0)
        for (b in p) when (b.toInt() and 0xFF) {
            0xC0 -> { out.write(0xDB); out.write(0xDC) }
            0xDB -> { out.write(0xDB); out.write(0xDD) }
            else -> out.write(b.toInt())
        }
        out.write(0xC0)
        return out.toByteArray()
    }

    private fun le(b: ByteArray) = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)

    private companion object {
        const val SYNC = 0x08; const val SPI_SET_PARAMS = 0x0B; const val SPI_ATTACH = 0x0D
        const val FLASH_DEFL_BEGIN = 0x10; const val FLASH_DEFL_DATA = 0x11; const val FLASH_DEFL_END = 0x12
        const val SPI_FLASH_MD5 = 0x13; const val GET_SECURITY_INFO = 0x14
    }
}
