package io.dordetia.lapdog.update

/** Splits a version into numeric components, tolerating a leading "v". */
private fun version(value: String): List<Int> {
    val core = value.removePrefix("v").substringBefore('-')
    val numbers = core.split('.').map { it.toIntOrNull() ?: 0 }
    // Pads to three parts: "v1.2-rc" becomes [1, 2, 0, 0, 0].
    return numbers + listOf(0, 0, 0)
}

/** True when [candidate] is a newer version than [current]. */
fun isNewer(candidate: String, current: String): Boolean {
    val a = version(candidate)
    val b = version(current)
    for (i in 0..2) if (a[i] != b[i]) return a[i] > b[i]
    return false
}

/** Orders two versions: negative when [a] is older than [b], zero when equal, positive when newer. */
fun compareVersions(a: String, b: String): Int {
    val x = version(a)
    val y = version(b)
    for (i in 0..2) if (x[i] != y[i]) return x[i].compareTo(y[i])
    return 0
}
