/*
 * Converts race-timing frames between byte arrays and typed objects. Each frame is a three-byte
 * header followed by a body whose fixed length depends on the type, and Text frames add a variable
 * ISO-8859-1 tail. decode checks the length, the version nibble and the body size before it reads
 * little-endian fields through u8, u16 and u32. encode writes the same layout through putU16 and
 * putU32, so decoding an encoded frame gives an equal frame when every value fits its field width
 * and the Text part fields are valid. fromHex and toHex wrap the two for hex strings.
 */
package io.dordetia.lapdog.protocol

/**
 * Wire frames.
 *
 *   byte0   : version<<4 | type      (VERSION = 2)
 *   byte1   : seq
 *   byte2   : pilot id
 *   Lap      : [lap:u8][flags:u8][timeMs:u32]   flags: bit0 BEST, bit1 FINAL
 *   Armed    : [mode:u8][heat:u16][lapLimit:u8][timeLimitS:u16]
 *   Disarmed : [heat:u16][laps:u8][ignored:u8]
 *   Ignored  : [reason:u8][timeMs:u32][count:u8]
 *   Heartbeat: [stage:u8][mode:u8][heat:u16][uptimeMs:u32]
 *   Race     : [stage:u8][raceMs:u32]
 *   Text     : [slot:u8][(part<<4 | parts):u8][latin1...]
 */
sealed interface LapFrame {
    /**
     * Header byte 1. decode yields 0..255, and encode keeps only the low 8 bits, so 256 is sent as
     * 0.
     */
    val seq: Int
    val pilot: Int

    data class Lap(
        override val seq: Int,
        override val pilot: Int,
        val lap: Int,
        val flags: Int,
        val ms: Long,
    ) : LapFrame {
        /**
         * A flags byte of 0x03 makes both best and final true. The other bits are kept in flags
         * but ignored here.
         */
        val best: Boolean get() = (flags and FLAG_BEST) != 0
        val final: Boolean get() = (flags and FLAG_FINAL) != 0
    }

    data class Armed(
        override val seq: Int,
        override val pilot: Int,
        val mode: Mode,
        val heat: Int,
        val lapLimit: Int,
        val timeLimitS: Int,
    ) : LapFrame

    data class Disarmed(
        override val seq: Int,
        override val pilot: Int,
        val heat: Int,
        val laps: Int,
        val ignored: Int,
    ) : LapFrame

    data class Ignored(
        override val seq: Int,
        override val pilot: Int,
        val reason: Reason,
        val ms: Long,
        val count: Int,
    ) : LapFrame

    data class Heartbeat(
        override val seq: Int,
        override val pilot: Int,
        val stage: Stage,
        val mode: Mode,
        val heat: Int,
        val uptimeMs: Long,
    ) : LapFrame

    data class Race(
        override val seq: Int,
        override val pilot: Int,
        val stage: Stage,
        val raceMs: Long,
    ) : LapFrame

    /** One chunk of text for an OSD slot. */
    data class Text(
        override val seq: Int,
        override val pilot: Int,
        val slot: Int,
        val part: Int,           // 0-based chunk index
        val parts: Int,          // chunks in this set
        val text: String,        // this chunk's bytes (decoded to/from ISO-8859-1)
    ) : LapFrame

    /**
     * encode sends the ordinal, so PRACTICE is 0 and RACE is 1. of maps only 1 to RACE and any
     * other value to PRACTICE.
     */
    enum class Mode { PRACTICE, RACE;
        companion object { fun of(v: Int) = if (v == 1) RACE else PRACTICE }
    }
    /**
     * Sent by ordinal from 0 to 4. of turns an out-of-range value such as 9 into IDLE instead of
     * failing.
     */
    enum class Stage { IDLE, PRACTICE, STAGING, RACING, FINISHED;
        companion object { fun of(v: Int) = entries.getOrElse(v) { IDLE } }
    }
    /**
     * Sent by code rather than ordinal. of maps only 2 to TOO_LONG and any other value, including
     * 0, to TOO_SOON.
     */
    enum class Reason(val code: Int) { TOO_SOON(1), TOO_LONG(2);
        companion object { fun of(v: Int) = if (v == TOO_LONG.code) TOO_LONG else TOO_SOON }
    }

    companion object {
        const val BLE_COMPANY_ID = 0xFFFF

        const val VERSION = 2
        const val HEADER = 3                  // version/type, seq, pilot
        /**
         * decode rejects longer input. A Text frame reaches exactly 24 bytes: 3 header, 2 body and
         * 19 text.
         */
        const val MAX_SIZE = 24               // max frame size

        // Frame types
        const val LAP = 1
        const val ARMED = 2
        const val DISARMED = 3
        const val HEARTBEAT = 4
        const val RACE = 5
        const val TEXT = 6
        const val IGNORED = 7

        // Lap flags
        const val FLAG_BEST = 0x01
        const val FLAG_FINAL = 0x02

        // OSD slots
        const val SLOT_OSD_CLEAR = 127
        const val SLOT_EVENT = 128
        const val SLOT_HEAT_PREFIX = 129
        /**
         * Equals MAX_SIZE minus HEADER minus the Text body of 2.
         */
        const val MAX_TEXT_CHUNK = 19          // TEXT payload budget per frame

        /**
         * For example, 21 05 02 03 01 E8 03 00 00 decodes to Lap(seq 5, pilot 2, lap 3, flags
         * BEST, ms 1000). Bytes beyond the body are ignored for every type except Text.
         */
        fun decode(b: ByteArray, off: Int = 0, len: Int = b.size - off): LapFrame? {
            if (len < HEADER || len > MAX_SIZE) return null
            // The high nibble of byte 0 holds the version and the low nibble holds the type, so
            // 0x21 means version 2 and type LAP.
            if ((u8(b, off, 0) shr 4) != VERSION) return null // unknown protocol version -> drop
            val type = b[off].toInt() and 0x0F
            val body = bodySize(type)
            // This check guarantees that every fixed offset read below lies inside len.
            if (body == 0 || len < HEADER + body) return null // unknown type or short body
            val seq = u8(b, off, 1)
            val pilot = u8(b, off, 2)
            return when (type) {
                LAP -> Lap(
                    seq, pilot,
                    lap = u8(b, off, 3), flags = u8(b, off, 4), ms = u32(b, off, 5),
                )
                ARMED -> Armed(
                    seq, pilot,
                    mode = Mode.of(u8(b, off, 3)),
                    heat = u16(b, off, 4), lapLimit = u8(b, off, 6),
                    timeLimitS = u16(b, off, 7),
                )
                DISARMED -> Disarmed(
                    seq, pilot,
                    heat = u16(b, off, 3), laps = u8(b, off, 5), ignored = u8(b, off, 6),
                )
                IGNORED -> Ignored(
                    seq, pilot,
                    reason = Reason.of(u8(b, off, 3)), ms = u32(b, off, 4), count = u8(b, off, 8),
                )
                HEARTBEAT -> Heartbeat(
                    seq, pilot,
                    stage = Stage.of(u8(b, off, 3)), mode = Mode.of(u8(b, off, 4)),
                    heat = u16(b, off, 5), uptimeMs = u32(b, off, 7),
                )
                RACE -> Race(
                    seq, pilot,
                    stage = Stage.of(u8(b, off, 3)), raceMs = u32(b, off, 4),
                )
                TEXT -> {
                    // Byte 4 packs the chunk index and the count, so 0x13 means chunk 1 of 3.
                    val part = u8(b, off, 4) shr 4
                    val parts = u8(b, off, 4) and 0x0F
                    if (parts == 0 || part >= parts) return null
                    // The text is the tail of the frame after the two body bytes. It can be empty
                    // and is at most 19 bytes because of the MAX_SIZE check.
                    val text = String(b, off + HEADER + body, len - HEADER - body, Charsets.ISO_8859_1)
                    Text(seq, pilot, u8(b, off, 3), part, parts, text)
                }
                else -> null
            }
        }

        // Encoded frame: fixed header (version/type, seq, pilot) followed by the type's body.
        fun encode(f: LapFrame): ByteArray {
        // This is only a capacity hint. The list grows with the bytes appended and becomes the
        // returned array.
        val out = ArrayList<Byte>(MAX_SIZE)
        val t = when (f) {
            is Lap -> LAP
            is Armed -> ARMED
            is Disarmed -> DISARMED
            is Heartbeat -> HEARTBEAT
            is Race -> RACE
            is Text -> TEXT
            is Ignored -> IGNORED
        }
        // Mirrors the nibble split that decode expects.
        out += ((VERSION shl 4) or t).toByte()
        out += f.seq.toByte()
        out += f.pilot.toByte()
        when (f) {
            is Lap -> { out += f.lap.toByte(); out += f.flags.toByte(); out.putU32(f.ms) }
            is Armed -> {
                // Writes the ordinal, which Mode.of reads back.
                out += f.mode.ordinal.toByte()
                out.putU16(f.heat); out += f.lapLimit.toByte(); out.putU16(f.timeLimitS)
            }
            is Disarmed -> { out.putU16(f.heat); out += f.laps.toByte(); out += f.ignored.toByte() }
            is Ignored  -> { out += f.reason.code.toByte(); out.putU32(f.ms); out += f.count.toByte() }
            is Heartbeat -> {
                out += f.stage.ordinal.toByte(); out += f.mode.ordinal.toByte()
                out.putU16(f.heat); out.putU32(f.uptimeMs)
            }
            is Race -> { out += f.stage.ordinal.toByte(); out.putU32(f.raceMs) }
            is Text -> {
                out += f.slot.toByte()
                out += ((f.part shl 4) or f.parts).toByte()
                // Anything past 19 bytes is silently dropped, so a longer string must be split
                // into several Text frames by the caller.
                f.text.toByteArray(Charsets.ISO_8859_1).take(MAX_TEXT_CHUNK)
                    .forEach { out += it }
            }
        }
        return out.toByteArray()
        }

        fun fromHex(hex: String): LapFrame? {
            // Each byte needs two hex digits, so odd lengths and inputs over 24 bytes are rejected
            // before any parsing.
            if (hex.length % 2 != 0 || hex.length / 2 > MAX_SIZE) return null
            val b = ByteArray(hex.length / 2)
            for (i in b.indices) {
                // Any pair that is not valid base 16 aborts the whole parse with null.
                b[i] = (hex.substring(i * 2, i * 2 + 2).toIntOrNull(16) ?: return null).toByte()
            }
            return decode(b)
        }

        /**
         * Writes two uppercase digits per byte with no separators, which is the form fromHex
         * accepts.
         */
        fun toHex(f: LapFrame): String = encode(f).joinToString("") { "%02X".format(it) }

        // Body length after the header per frame type; 0 for unknown types.
        private fun bodySize(type: Int): Int = when (type) {
            // These sizes must match the highest offset each decode branch reads. Lap reads up to
            // offset 8, which is 3 + 6 - 1.
            LAP, ARMED -> 6
            DISARMED -> 4
            HEARTBEAT -> 8
            RACE -> 5
            TEXT -> 2
            IGNORED -> 6
            else -> 0
        }

        /**
         * Masking with 0xFF undoes sign extension, so the byte 0xE8 reads as 232.
         */
        private fun u8(b: ByteArray, off: Int, i: Int): Int = b[off + i].toInt() and 0xFF
        /**
         * Little-endian, so the bytes E8 03 give 0x03E8, which is 1000.
         */
        private fun u16(b: ByteArray, off: Int, i: Int): Int = u8(b, off, i) or (u8(b, off, i + 1) shl 8)
        /**
         * Built from two u16 halves as a Long, so the result is always non-negative and up to 2^32
         * - 1.
         */
        private fun u32(b: ByteArray, off: Int, i: Int): Long =
            u16(b, off, i).toLong() or (u16(b, off, i + 2).toLong() shl 16)
        private fun ArrayList<Byte>.putU8(v: Int) { this += v.toByte() }
        private fun ArrayList<Byte>.putU16(v: Int) { putU8(v); putU8(v shr 8) }
        /**
         * Only the low 32 bits of v are written, which is why any value outside 0..2^32-1 does not
         * survive a round trip.
         */
        private fun ArrayList<Byte>.putU32(v: Long) { putU16(v.toInt()); putU16((v shr 16).toInt()) }

    }
}
