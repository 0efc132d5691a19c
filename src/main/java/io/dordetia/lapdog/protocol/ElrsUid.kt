package io.dordetia.lapdog.protocol

import java.security.MessageDigest

/**
 * The ELRS UID for a given bind phrase: the first 6 bytes of a digest of the
 * phrase wrapped in `-DMY_BINDING_PHRASE="…"`, with the low bit of the first
 * byte cleared.
 */
object ElrsUid {
    fun fromBindPhrase(phrase: String): ByteArray {
        val digest = MessageDigest.getInstance("MD5")
            .digest("-DMY_BINDING_PHRASE=\"$phrase\"".toByteArray(Charsets.UTF_8))
        val uid = digest.copyOf(6)
        // Clear the low bit of the first byte.
        uid[0] = (uid[0].toInt() and 0xFE).toByte()
        return uid
    }

    /** The UID's bytes, each formatted and joined with colons. */
    fun format(uid: ByteArray): String =
        uid.joinToString(":") { "%02x".format(it) }
}
