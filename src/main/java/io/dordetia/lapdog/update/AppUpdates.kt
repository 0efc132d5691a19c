/*
 * Tracks whether a newer release of the app exists by fetching a JSON description from the base
 * URL plus `/app/latest.json` and saving it with a timestamp in shared preferences. Every fetched
 * or restored release goes through `publish`, which exposes it on the state flow only when its
 * version beats the installed versionName and is not the dismissed one. `init` must run first,
 * because every preference read and write goes through `prefs` and is skipped while it is null.
 * `start` schedules a daily worker and checks at once when the last check is stale, while `notify`
 * and `dismiss` record versions so a release is announced once and can be hidden.
 */
package io.dordetia.lapdog.update

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import io.dordetia.lapdog.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Checks the app's own releases (`/app/latest.json`) for a newer version and exposes
 * it through [available].
 *
 * The check runs periodically via [UpdateWorker] and from [start] when the saved
 * snapshot is stale, using that snapshot to avoid re-fetching too often.
 */
object AppUpdates {
    private const val TAG = "AppUpdates"
    private const val WORK = "app-update-check"
    private const val CHANNEL = "updates"
    private const val NOTIFICATION_ID = 2
    /**
     * Six hours in milliseconds (6 × 60 × 60 × 1000 = 21,600,000), the minimum gap between the
     * last saved check and an immediate check in `start`.
     */
    private const val RECHECK_MS = 6 * 60 * 60 * 1000L

    private const val KEY_CHECKED = "update_checked_at"
    private const val KEY_RELEASE = "update_release"
    private const val KEY_NOTIFIED = "update_notified"
    private const val KEY_DISMISSED = "update_dismissed"

    private val json = Json { ignoreUnknownKeys = true }
    private var base = "https://updates.example"
    private var prefs: SharedPreferences? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _available = MutableStateFlow<AppRelease?>(null)

    /** The newer release to offer, or null when up to date / dismissed. */
    val available: StateFlow<AppRelease?> = _available

    /** the installed versionName */
    var current: String = "0"
        private set

    /** Loads the saved snapshot and current version so [available] is warm immediately. */
    @Synchronized
    fun init(context: Context) {
        // Makes `init` run once, so the installed version and saved snapshot load a single time;
        // `@Synchronized` stops two threads from both passing this test.
        if (prefs != null) return
        val app = context.applicationContext
        prefs = app.getSharedPreferences("app", Context.MODE_PRIVATE)
        // Falls back to "0" when package info or versionName is unavailable, so any release such
        // as "1.0" then counts as newer.
        current = runCatching {
            @Suppress("DEPRECATION")
            app.packageManager.getPackageInfo(app.packageName, 0).versionName
        }.getOrNull() ?: "0"
        // A saved snapshot that fails to decode becomes null, leaving `available` empty instead of
        // throwing during startup.
        publish(prefs?.getString(KEY_RELEASE, null)?.let {
            runCatching { json.decodeFromString<AppRelease>(it) }.getOrNull()
        })
    }

    /** Points the feed at [url] instead of the default site; call before [start]. */
    fun setBase(url: String) { base = url.trimEnd('/') }

    /** init + schedule the periodic check, and kick off an immediate check when stale. */
    fun start(context: Context) {
        init(context)

        // With the KEEP policy an already scheduled job under the same name stays as it is, so
        // repeated `start` calls do not restart the one-day period.
        val work = PeriodicWorkRequestBuilder<UpdateWorker>(1, TimeUnit.DAYS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK, ExistingPeriodicWorkPolicy.KEEP, work,
        )

        // A missing timestamp reads as 0, so the first `start` always checks; for example, a check
        // 7 hours ago gives 25,200,000 > 21,600,000, which also triggers one.
        val checkedAt = prefs?.getLong(KEY_CHECKED, 0L) ?: 0L
        if (System.currentTimeMillis() - checkedAt > RECHECK_MS) {
            // Network and parse failures are swallowed here, and the supervisor job keeps the
            // scope usable for later launches.
            scope.launch { runCatching { check() } }
        }
    }

    /** Fetches latest.json, persists it, and returns a release only when it is newer. */
    suspend fun check(): AppRelease? = withContext(Dispatchers.IO) {
        val connection = URL("$base/app/latest.json").openConnection() as HttpURLConnection
        val latest: AppRelease? = try {
            connection.apply {
                connectTimeout = 10_000
                readTimeout = 15_000
                setRequestProperty("Accept", "application/json")
            }
            // A 404 means no release: null is saved and published, which clears `available`. Other
            // codes throw before the preferences are written, so the previous snapshot and
            // timestamp stay in place.
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK ->
                    json.decodeFromString<AppRelease>(
                        connection.inputStream.use { it.readBytes() }.decodeToString(),
                    )
                HttpURLConnection.HTTP_NOT_FOUND -> null
                else -> throw IOException("HTTP ${connection.responseCode}")
            }
        } finally {
            connection.disconnect()
        }
        // The timestamp is written even when nothing was found, and a null release string removes
        // the saved snapshot.
        prefs?.edit()
            ?.putLong(KEY_CHECKED, System.currentTimeMillis())
            ?.putString(KEY_RELEASE, latest?.let { json.encodeToString(it) })
            ?.apply()
        publish(latest)
        // Unlike `publish`, this ignores the dismissed version, so a caller can receive a release
        // that `available` hides.
        latest?.takeIf { isNewer(it.version, current) }
    }

    /** Hides [r] from [available] (until a different, newer version ships). */
    fun dismiss(r: AppRelease) {
        // `publish` compares this exact version string, so any later release with a different
        // version shows again.
        prefs?.edit()?.putString(KEY_DISMISSED, r.version)?.apply()
        _available.value = null
    }

    /** Opens the download page for [r]. */
    fun open(context: Context, r: AppRelease) {
        context.startActivity(download(r).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Posts a one-time notification for [r] (deduped by version). */
    fun notify(context: Context, r: AppRelease) {
        val p = prefs ?: return
        // Skips a version that was already announced.
        if (p.getString(KEY_NOTIFIED, null) == r.version) return
        // Returns before recording the version, so a later call after permission is granted can
        // still post the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "App updates", NotificationManager.IMPORTANCE_DEFAULT),
        )

        val pending = PendingIntent.getActivity(
            context, 1, download(r), PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(context, CHANNEL)
            .setContentTitle("LapDog ${r.version} is available")
            .setContentText("You have $current. Tap to download and install it.")
            .setSmallIcon(R.drawable.ic_stat_lapdog)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()

        manager.notify(NOTIFICATION_ID, notification)
        // Recorded only after posting, so a failed post does not suppress a retry.
        p.edit().putString(KEY_NOTIFIED, r.version).apply()
    }

    private fun download(release: AppRelease) =
        Intent(Intent.ACTION_VIEW, Uri.parse(release.url))

    private fun publish(latest: AppRelease?) {
        val dismissed = prefs?.getString(KEY_DISMISSED, null)
        // Both the newer-than-installed and not-dismissed tests must pass; otherwise `available`
        // becomes null.
        _available.value =
            latest?.takeIf { isNewer(it.version, current) && it.version != dismissed }
        latest?.let { Log.i(TAG, "latest ${it.version}, have $current") }
    }
}
