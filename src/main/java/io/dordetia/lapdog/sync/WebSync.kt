package io.dordetia.lapdog.sync

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import io.dordetia.lapdog.service.HeatStore
import io.dordetia.lapdog.state.HeatRecord
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * The phone-side connection to the website: pairing, and uploading finished heats.
 *
 * A heat counts as uploaded only once [SyncState] records it, so a sync that stops halfway loses
 * nothing; the next one picks up the rest.
 *
 * State lives in a small json file under filesDir and is mirrored into a StateFlow for the UI.
 * Pairing, unpairing and syncing run under one lock.
 */
object WebSync {

    private const val TAG = "WebSync"
    private const val WORK = "web-sync"

    /**
     * Unknown keys in sync.json are skipped instead of failing the decode, which would otherwise
     * reset the whole state to defaults in init.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()

    private lateinit var app: Context
    private lateinit var file: File
    /**
     * Placeholder until init replaces it with one carrying the real version name.
     */
    private var api = WebApi(version = "?")

    private val _state = MutableStateFlow(SyncState())

    /** Pairing, the auto flag and the cached names. Always current. */
    val state: StateFlow<SyncState> = _state

    private val _status = MutableStateFlow(Status())

    /** Current sync progress, or the last thing that went wrong. */
    val status: StateFlow<Status> = _status

    @Synchronized
    fun init(context: Context) {
        // Only the first call counts; @Synchronized keeps two racing calls from both loading the
        // file.
        if (::app.isInitialized) return
        app = context.applicationContext
        val version =
            runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }
                .getOrNull()
        api = WebApi(version = version ?: "?")
        file = File(app.filesDir, "sync.json")
        // A missing or unreadable file starts from a fresh, unpaired SyncState.
        _state.value = runCatching { json.decodeFromString(SyncState.serializer(), file.readText()) }
            .getOrElse { SyncState() }
    }

    /** Heats finished but not yet confirmed by the server. */
    fun pending(heats: List<HeatRecord>, s: SyncState = _state.value): List<HeatRecord> =
        heats.filter { it.uploadable() && it.id !in s.uploaded }

    fun setAuto(on: Boolean) {
        update { it.copy(auto = on) }
        if (on) request()
    }

    /** Requests a background sync for an uploadable heat when paired with auto sync on. */
    fun onHeatFinished(h: HeatRecord) {
        if (!h.uploadable()) return
        val st = _state.value
        if (st.paired && st.auto) request()
    }

    /** Ask for a background sync. Deferrable: it runs once the network is connected. */
    fun request() {
        // Before init this is a no-op, so nothing is queued.
        if (!::app.isInitialized) return
        val work = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // APPEND_OR_REPLACE chains a sync behind one in flight instead of cancelling it.
        WorkManager.getInstance(app)
            .enqueueUniqueWork(WORK, ExistingWorkPolicy.APPEND_OR_REPLACE, work)
    }

    fun syncNow() {
        scope.launch { sync() }
    }

    // ---- pairing --------------------------------------------------------------------------

    /** Redeems a pairing code. Blocks nothing on the caller. */
    fun pair(code: String) {
        scope.launch {
            lock.withLock {
                _status.value = Status(running = true, message = "Pairing…")
                val label = "LapDog app · ${Build.MODEL}".take(64)
                val r = call("Pairing") { api.pair(code, label) } ?: return@withLock
                val token = r.str("token")
                if (r.status != 201 || token == null) {
                    fail(r.message("Pairing"))
                    return@withLock
                }
                update {
                    it.unpaired().copy(
                        token = token,
                        deviceName = r.str("device", "name") ?: label,
                        pilotName = r.str("user", "name").orEmpty(),
                    )
                }
                _status.value = Status(message = "Paired as ${_state.value.deviceName}")
            }
            // Runs after withLock returns because Mutex is not reentrant, so calling sync inside
            // the lock would hang. When pairing failed and no token exists, sync returns FAILED
            // without touching status, so the pairing error stays shown.
            sync() // first contact: learn the counters and push whatever's already here
        }
    }

    /** The server is told best-effort; the local pairing is dropped either way. */
    fun unpair() {
        scope.launch {
            lock.withLock {
                // Not paired: leaves before touching status; withLock still releases the lock.
                val token = _state.value.token ?: return@launch
                _status.value = Status(running = true, message = "Unpairing…")
                runCatching { api.unpair(token) }
                // Clear even when the call above throws.
                update { it.unpaired() }
                _status.value = Status()
            }
        }
    }

    // ---- sync -----------------------------------------------------------------------------

    enum class Outcome { OK, RETRY, FAILED }

    /** Worker entry: uploads and returns what the scheduler needs to know. */
    suspend fun sync(): Outcome = lock.withLock { syncLocked() }

    /**
     * Caller must hold lock.
     */
    private suspend fun syncLocked(): Outcome {
        val token = _state.value.token ?: return Outcome.FAILED
        _status.value = Status(running = true, message = "Checking in with the website…")

        val device = call("Sync") { api.device(token) } ?: return Outcome.RETRY
        if (device.status == 401) {
            // Revoked from the website: drop the pairing so the UI says so instead of looping.
            update { it.unpaired() }
            fail("Unpaired on the website · pair again")
            return Outcome.FAILED
        }
        if (!device.ok) return failed(device, "Sync")

        update {
            it.copy(
                deviceName = device.str("device", "name") ?: it.deviceName,
                pilotName = device.str("user", "name") ?: it.pilotName,
            )
        }

        // Oldest first, so uploads go out in start order.
        val heats = pending(HeatStore.all()).sortedBy { it.startedAt }

        // Without counters from the server, the locally kept nextRace and epoch are reused, with
        // epoch 0 when none is stored.
        val counters = device.counters
            ?: Counters(_state.value.nextRace, _state.value.epoch ?: 0L)
        update { it.numbered(counters, heats.map { h -> h.id }) }

        heats.forEachIndexed { i, heat ->
            _status.value = Status(
                running = true,
                message = "Uploading heat ${i + 1} of ${heats.size}…",
            )

            // A heat without an assigned number stays pending.
            val number = _state.value.assigned[heat.id] ?: return@forEachIndexed
            val r = call("Upload") { api.race(token, number, RaceUpload.of(heat)) }
                ?: return Outcome.RETRY
            if (r.status == 401) {
                update { it.unpaired() }
                fail("Unpaired on the website · pair again")
                return Outcome.FAILED
            }

            // A success and a 422 are both final answers: the heat is marked uploaded either way.
            if (r.ok || r.status == 422) {
                if (r.status == 422) {
                    Log.w(TAG, "heat ${heat.id} refused: ${r.message("Upload")}")
                }
                // Saved per heat, so a RETRY later in the loop keeps earlier heats uploaded and
                // the next sync sends only the rest.
                update { it.markUploaded(heat.id) }
                return@forEachIndexed
            }
            return failed(r, "Upload")
        }

        // Reached only when no heat ended the loop early.
        update { it.copy(lastSyncAt = System.currentTimeMillis()) }
        _status.value = Status(
            message = when (heats.size) {
                0 -> "Synced · nothing new to upload"
                1 -> "Uploaded 1 heat"
                else -> "Uploaded ${heats.size} heats"
            },
        )
        return Outcome.OK
    }

    /** Runs one call; a network exception becomes "not reachable" and a retry, not a crash. */
    private suspend fun call(what: String, block: () -> WebApi.Response): WebApi.Response? =
        withContext(Dispatchers.IO) {
            try {
                block()
            } catch (e: IOException) {
                Log.w(TAG, "$what: ${e.message}")
                fail("$what failed · can't reach the website")
                null
            }
        }

    private fun failed(r: WebApi.Response, what: String): Outcome {
        fail(r.message(what))
        // 429 and 5xx are worth retrying later; other errors are final.
        return if (r.status == 429 || r.status >= 500) Outcome.RETRY else Outcome.FAILED
    }

    private fun fail(message: String) {
        _status.value = Status(message = message, error = true)
    }

    /**
     * Synchronized so two updates can't interleave their read-modify-write or their writes to
     * sync.tmp.
     */
    @Synchronized
    private fun update(transform: (SyncState) -> SyncState) {
        _state.update(transform)
        // Before init, changes live only in memory.
        if (!::file.isInitialized) return
        // Write to a temp file and rename it over the real one; a failed save is only logged.
        runCatching {
            val tmp = File(file.parentFile, "sync.tmp")
            tmp.writeText(json.encodeToString(SyncState.serializer(), _state.value))
            tmp.renameTo(file)
        }.onFailure { Log.e(TAG, "saving sync state", it) }
    }

    data class Status(
        val running: Boolean = false,
        val message: String? = null,
        val error: Boolean = false,
    )
}
