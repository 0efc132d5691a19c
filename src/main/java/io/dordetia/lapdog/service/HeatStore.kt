package io.dordetia.lapdog.service

import android.content.Context
import android.util.Log
import io.dordetia.lapdog.state.HeatRecord
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * File-backed heat store: every heat is serialized as one plain-JSON file
 * under filesDir/heats/ and mirrored in memory in [heats], newest first.
 */
object HeatStore {
    private const val TAG = "HeatStore"

    /**
     * Grace period before an undoable delete becomes real. delete() drops
     * records from [heats] immediately but defers the actual file removal by
     * this long; restore() within the window keeps the files and reinstates
     * the records.
     */
    const val UNDO_MS = 5_000L

    /** Set once by init(). */
    private var dir: File? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Saves write one at a time, in the order they were made, so two saves of a heat can't share its .tmp file. */
    private val writes = Dispatchers.IO.limitedParallelism(1)
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    private val _heats = MutableStateFlow<List<HeatRecord>>(emptyList())
    val heats: StateFlow<List<HeatRecord>> = _heats
    private val loaded = CompletableDeferred<Unit>()

    /**
     * Ids delete() has dropped from [heats] whose files are still waiting out
     * [UNDO_MS], mapped to the job that will remove them; restore() takes an id
     * out before that job fires. Guarded by synchronized(this).
     */
    private val pendingDeletes = HashMap<Long, Job>()

    fun init(context: Context) = init(File(context.filesDir, "heats"))

    @Synchronized
    internal fun init(heatsDir: File) {
        // Later calls are ignored, even with a different directory.
        if (dir != null) return
        heatsDir.mkdirs()
        dir = heatsDir
        scope.launch {
            val files = heatsDir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray<File>()
            val fromDisk = files.mapNotNull { f ->
                runCatching { json.decodeFromString<HeatRecord>(f.readText()) }
                    .onFailure { Log.w(TAG, "skipping ${f.name}", it) }
                    .getOrNull()
            }
            // Merge rather than overwrite, so a save() that ran before this
            // read survives; its in-memory record wins over the one on disk.
            _heats.update { cur ->
                (cur + fromDisk).distinctBy { it.id }
                    .sortedByDescending { it.startedAt }
            }
            loaded.complete(Unit)
        }
    }

    suspend fun all(): List<HeatRecord> {
        // Suspends until init()'s disk scan merges in, so it never returns if init() was not
        // called.
        loaded.await()
        return _heats.value
    }

    fun save(h: HeatRecord) {
        _heats.update { cur -> (listOf(h) + cur.filterNot { it.id == h.id }).sortedByDescending { it.startedAt } }
        // Before init() a save updates memory only and nothing is written.
        val heatsDir = dir ?: return
        scope.launch(writes) {
            val target = File(heatsDir, "${h.id}.json")
            val tmp = File(heatsDir, "${h.id}.tmp")
            // The write goes to a .tmp file first; the init() scan only reads *.json, so a
            // half-written file is never loaded.
            runCatching { tmp.writeText(json.encodeToString(HeatRecord.serializer(), h)); tmp.renameTo(target) }
                .onFailure { Log.e(TAG, "saving heat ${h.id}", it) }
        }
    }

    fun get(id: Long): HeatRecord? = _heats.value.find { it.id == id }

    /**
     * Two-phase delete: the records leave [heats] at once but their files are
     * removed only after [UNDO_MS] unless restore() claims them in the
     * meantime. Deleting again before the timer fires hands the ids to the new
     * timer, so the countdown runs from the latest delete.
     */
    @Synchronized
    fun delete(ids: Collection<Long>) {
        if (ids.isEmpty()) return
        val gone = ids.toSet()
        _heats.update { cur -> cur.filterNot { it.id in gone } }
        // Before init() the records only leave the list and no file removal is scheduled.
        val heatsDir = dir ?: return
        val job = scope.launch {
            delay(UNDO_MS)
            val self = coroutineContext[Job]
            // This lock is the one @Synchronized takes on delete() and restore(), so the check
            // below sees a settled map: a later delete has put its own job there, and a restore
            // has removed the id, so either way this timer leaves the file alone.
            synchronized(HeatStore) {
                gone.forEach { id ->
                    if (pendingDeletes[id] === self) {   // not restored meanwhile
                        pendingDeletes.remove(id)
                        val f = File(heatsDir, "$id.json")
                        if (!f.delete() && f.exists()) Log.w(TAG, "couldn't delete heat $id")
                    }
                }
            }
        }
        // Recorded after launch is safe because the job cannot reach its check without this
        // monitor, which delete() still holds.
        gone.forEach { pendingDeletes[it] = job }
    }

    fun delete(id: Long) = delete(listOf(id))

    /**
     * Drops pending deletes for [heats] and merges them back into the list,
     * sorted like save().
     */
    @Synchronized
    fun restore(heats: Collection<HeatRecord>) {
        heats.forEach { pendingDeletes.remove(it.id) }
        // distinctBy keeps the first occurrence, so a record already in the list wins over the
        // restored copy with the same id.
        _heats.update { cur -> (cur + heats).distinctBy { it.id }.sortedByDescending { it.startedAt } }
    }

}
