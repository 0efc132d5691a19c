/*
 * Tests HeatStore against files in a temporary directory. One heat is written to disk before init,
 * so the store must load it. Saves and deletes reach the disk some time after the call, so the
 * tests poll or sleep before they check files. The tests share one store and one directory, so
 * each uses its own heat ids to keep clear of the others.
 */
package io.dordetia.lapdog.service

import io.dordetia.lapdog.state.HeatRecord
import io.dordetia.lapdog.state.LapEntry
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** HeatStore is one object for the whole run, so it is set up once, on a temporary directory. */
class HeatStoreTest {
    companion object {
        /**
         * Created once for the class and shared by every test, because the store is initialised
         * only once.
         */
        private val dir: File = Files.createTempDirectory("heats").toFile()
        private val onDisk = HeatRecord(id = 1_000, heat = 1, laps = listOf(LapEntry(1, 41_234)))

        @BeforeClass @JvmStatic fun init() {
            // This heat is written before init, so the store can only know it by reading the
            // directory.
            File(dir, "${onDisk.id}.json").writeText(Json.encodeToString(HeatRecord.serializer(), onDisk))
            HeatStore.init(dir)
        }
    }

    /**
     * Each heat is stored as its id followed by .json.
     */
    private fun file(h: HeatRecord) = File(dir, "${h.id}.json")

    /**
     * Polls every 20 ms for up to 3 s. On timeout, check throws IllegalStateException with a
     * message naming what was awaited.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val until = System.currentTimeMillis() + 3_000
        while (!cond()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    @Test fun savedHeatsRoundTripThroughTheirFiles() = runBlocking {
        assertTrue(onDisk in HeatStore.all())
        val h = HeatRecord(id = 2_000, heat = 2, prefix = "Qualify", laps = listOf(LapEntry(1, 40_100), LapEntry(2, 39_900)))
        HeatStore.save(h)
        waitFor("the file") { file(h).exists() }
        assertEquals(h, Json.decodeFromString(HeatRecord.serializer(), file(h).readText()))
        assertEquals(h, HeatStore.get(h.id))
    }

    @Test fun quickSavesOfOneHeatLeaveTheLastOnDisk() {
        // Thirty saves of one id, with laps 1 to n each time. After the writes settle, the file
        // must hold the 30-lap heat, not an earlier one.
        val saves = (1..30).map { n -> HeatRecord(id = 5_000, heat = 5, laps = (1..n).map { LapEntry(it, 40_000L + it) }) }
        saves.forEach(HeatStore::save)
        Thread.sleep(1_000)
        assertEquals(saves.last(), Json.decodeFromString(HeatRecord.serializer(), file(saves.last()).readText()))
    }

    @Test fun aDeleteIsUndoneWithinUndoMsAndFinalAfter() {
        val kept = HeatRecord(id = 3_000, heat = 3)
        val gone = HeatRecord(id = 4_000, heat = 4)
        HeatStore.save(kept)
        HeatStore.save(gone)
        waitFor("the files") { file(kept).exists() && file(gone).exists() }
        // Both heats disappear from the list at once, but their files remain on disk for the undo
        // window.
        HeatStore.delete(kept.id)
        HeatStore.delete(gone.id)
        assertFalse(HeatStore.heats.value.any { it.id == kept.id || it.id == gone.id })
        // The restore comes halfway through the undo window. gone's file is still on disk because
        // its window has not ended.
        Thread.sleep(HeatStore.UNDO_MS / 2)
        HeatStore.restore(listOf(kept))
        assertTrue(file(gone).exists())
        // Halfway plus 500 ms more puts the check past the end of the window. kept has been
        // restored, and gone has now been removed.
        Thread.sleep(HeatStore.UNDO_MS / 2 + 500)
        assertTrue(file(kept).exists())
        assertEquals(kept, HeatStore.get(kept.id))
        assertFalse(file(gone).exists())
    }
}
