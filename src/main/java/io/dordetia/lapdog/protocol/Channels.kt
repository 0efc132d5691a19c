package io.dordetia.lapdog.protocol

/**
 * The video bands and the frequency of each of their eight channels.
 */
object Channels {
    data class Band(val id: Char, val name: String, val mhz: List<Int>)

    val bands: List<Band> = listOf(
        Band('R', "Raceband", listOf(5658, 5695, 5732, 5769, 5806, 5843, 5880, 5917)),
        Band('F', "Fatshark", listOf(5740, 5760, 5780, 5800, 5820, 5840, 5860, 5880)),
        Band('E', "Boscam E", listOf(5705, 5685, 5665, 5645, 5885, 5905, 5925, 5945)),
        Band('A', "Boscam A", listOf(5865, 5845, 5825, 5805, 5785, 5765, 5745, 5725)),
        Band('B', "Boscam B", listOf(5733, 5752, 5771, 5790, 5809, 5828, 5847, 5866)),
        Band('L', "Lowband", listOf(5362, 5399, 5436, 5473, 5510, 5547, 5584, 5621)),
    )

    /** "R1" .. "L8". Null for anything it does not recognise. */
    fun freqOf(label: String): Int? {
        if (label.length != 2) return null
        val band = bands.firstOrNull { it.id == label[0].uppercaseChar() } ?: return null
        val n = label[1].digitToIntOrNull() ?: return null
        if (n !in 1..8) return null
        return band.mhz[n - 1]
    }

    /** The inverse: the label for a frequency. Null when it is off every grid. */
    fun labelOf(mhz: Int): String? {
        for (band in bands) {
            val i = band.mhz.indexOf(mhz)
            if (i >= 0) return "${band.id}${i + 1}"
        }
        return null
    }
}
