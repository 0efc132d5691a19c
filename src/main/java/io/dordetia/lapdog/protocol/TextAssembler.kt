package io.dordetia.lapdog.protocol

/**
 * Reassembles slot-text messages sent as numbered parts. The parts of one
 * message share a slot and a starting seq; a message is released once all of
 * its parts have arrived, in whatever order.
 */
class TextAssembler {
    private class Pending(val firstSeq: Int, val parts: Array<String?>)
    private val pending = HashMap<Int, Pending>()

    /** The whole text once [f] completed a message, else null. */
    fun add(f: LapFrame.Text): String? {
        if (f.parts == 1) {
            pending.remove(f.slot)
            return f.text
        }

        if (f.parts < 1 || f.part !in 0 until f.parts) return null

        val firstSeq = (f.seq - f.part) and 0xFF
        var p = pending[f.slot]
        if (p != null && p.firstSeq != firstSeq) {
            // A part of a different message: one ahead of the pending message
            // (modulo the seq wrap) replaces it, one behind it is dropped.
            val ahead = (firstSeq - p.firstSeq) and 0xFF

            if (ahead < 0x80) {
                p = null
            } else {
                return null
            }
        }

        if (p == null || p.firstSeq != firstSeq || p.parts.size != f.parts) {
            p = Pending(firstSeq, arrayOfNulls(f.parts))
            pending[f.slot] = p
        }

        p.parts[f.part] = f.text
        if (p.parts.any { it == null }) return null

        pending.remove(f.slot)
        return p.parts.joinToString("")
    }
}
