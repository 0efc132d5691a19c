package io.dordetia.lapdog.transport

/** A link to the timer; [run] keeps it up until cancelled. */
interface Transport {
    val name: String
    suspend fun run()
}
