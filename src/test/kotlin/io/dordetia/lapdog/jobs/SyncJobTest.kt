/*
 * Reads the pairing code from the transcript at launch and flies a two-lap heat. It then pairs
 * from Website sync and checks that the heat was uploaded and that the site lists it.
 */
package io.dordetia.lapdog.jobs

import io.dordetia.lapdog.start.Phone
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Pairing with the code the website shows uploads the heat already flown. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SyncJobTest {
    private val transcript = mutableListOf<String>()
    private val phone = Phone { transcript += it }

    @After fun close() = phone.close()

    @Test
    fun pairsWithThePrintedCodeAndUploads() {
        phone.launch()
        // The code is the text after ": " on the first transcript line that mentions a pairing
        // code. first throws if launch printed no such line.
        val code = transcript.first { "pairing code" in it }.substringAfter(": ")
        // Two bare passes make the two laps that the site check expects as "lap_count":2.
        for (s in listOf("plug", "wait 3", "tap Not now", "tap ARM TIMER", "pass", "pass", "hold HOLD TO DISARM",
            "tap Settings", "tap Website sync", "type Pairing code $code", "tap Pair", "wait 1")) phone.step(s)
        val screen = phone.screen()
        assertTrue(screen.toString(), screen.any { it.startsWith("Paired as") } && "Uploaded 1 heat" in screen)
        // This step makes the site list its races in the transcript, one line per race.
        phone.step("site races")
        assertTrue(transcript.any { it.startsWith("  race: 1 {") && "\"lap_count\":2" in it })
    }
}
