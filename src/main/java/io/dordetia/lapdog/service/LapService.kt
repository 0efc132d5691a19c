package io.dordetia.lapdog.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.PowerManager
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import io.dordetia.lapdog.R
import io.dordetia.lapdog.state.TimerState
import io.dordetia.lapdog.sync.WebSync
import io.dordetia.lapdog.transport.BleTransport
import io.dordetia.lapdog.transport.Transport
import io.dordetia.lapdog.transport.UsbTransport
import io.dordetia.lapdog.ui.MainActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the USB / BLE transports reading when the app is backgrounded,
 * via LifecycleService so we can launch coroutine collectors alongside the transports.
 *
 * The notification shows the armed heat and lap count while the timer is armed, and a waiting
 * text otherwise. While a calibration runs, a partial wake lock (10 minute timeout) keeps the CPU
 * awake.
 *
 * Once the app is not visible, the timer is not armed and no calibration runs, the service
 * removes its notification and stops itself.
 */
class LapService : LifecycleService() {

    companion object {
        private const val NOTIFICATION_ID = 1
        private const val IDLE_CHANNEL = "idle"
        private const val ARMED_CHANNEL = "armed"
        private const val OLD_CHANNEL = "laps"

        /**
         * Starts the service as a foreground service.
         */
        fun start(context: Context) = context.startForegroundService(Intent(context, LapService::class.java))
        fun stop(context: Context) = context.stopService(Intent(context, LapService::class.java))
    }

    /** Child coroutine jobs so onDestroy cancels them cleanly. */
    private val jobs = mutableListOf<Job>()

    // ─── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // LifecycleService needs this call to advance its lifecycle; lifecycleScope depends on it.
        super.onStartCommand(intent, flags, startId)

        // Inits.
        HeatStore.init(applicationContext)
        LapSounds.init(applicationContext)
        Voice.init(applicationContext)
        WebSync.init(applicationContext)

        // Promote to FGS immediately (do NOT wait for the notification update cycle). The
        // notification text is put first even when the timer isn't armed yet; the coroutine below
        // updates it once state lands.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(null),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)

        // Only set up the coroutine collectors + transports once per service instance. Setting up
        // duplicate jobs here would cause DOUBLE notifications and WakeLock acquire/release races.
        if (jobs.isNotEmpty()) return START_STICKY

        // Fetched once and reused by the notification collector below.
        val nm = getSystemService(NotificationManager::class.java)

        jobs += lifecycleScope.launch {
            // Only the timer's meaningfully-changed projection (null when idle, the heat + lap count
            // when armed), so update on distinct value.
            LapRepository.state.map(::armedText).distinctUntilChanged().collect {
                // The same ID as the startForeground call, so this replaces the foreground
                // notification rather than adding a second one.
                nm.notify(NOTIFICATION_ID, notification(it))
            }
        }
        jobs += lifecycleScope.launch {
            // Stop the foreground service once the app is hidden, the timer is not armed and no
            // calibration runs.
            combine(LapRepository.appVisible, LapRepository.state, CalibrationGuide.active) {
                    // True while any of the three keeps the service needed. first suspends until
                    // the combined value is false, then returns, so the shutdown below runs at
                    // most once.
                    visible, state, calibrating -> visible || state.armed || calibrating
            }.first { !it }
            // The notification is removed before stopSelf, so it does not outlive the service.
            ServiceCompat.stopForeground(this@LapService,
                ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        jobs += lifecycleScope.launch {
            // Hold a partial wake lock (10 minute timeout) while a calibration runs.
            val wakeLock = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lapdog:calibration")
                .apply { setReferenceCounted(false) }
            try {
                CalibrationGuide.active.collect {
                    if (it) {
                        // Reference counting is off, so repeated true emissions renew the 10
                        // minute (600,000 ms) timeout instead of stacking holds, and one release
                        // frees it.
                        wakeLock.acquire(600_000)
                    } else if (wakeLock.isHeld)
                        wakeLock.release()
                }
            }
            finally {
                // Runs when onDestroy cancels this job, so a lock held mid-calibration is never
                // left behind.
                if (wakeLock.isHeld) wakeLock.release()
            }
        }

        // Tell the repository the service is running.
        LapRepository.setRunning(true)

        // USB always runs. BLE is added only when scan permission is granted, so a missing
        // permission drops BLE instead of failing the service.
        val transports = mutableListOf<Transport>(UsbTransport(this))
        if (canScan()) transports += BleTransport(this)
        // Each transport gets its own job, so onDestroy cancels its run loop.
        for (transport in transports) jobs += lifecycleScope.launch { transport.run() }

        // START_STICKY - ask the system to restart the service if it kills it.
        return START_STICKY
    }

    override fun onDestroy() {
        // Jobs are cancelled before the flag flips, so the wake lock finally block runs while the
        // repository still reports running.
        jobs.forEach(Job::cancel)

        // The service is dead; the repository flag flips to false.
        LapRepository.setRunning(false)
        super.onDestroy()
    }

    // ─── Helpers ───────────────────────────────────────────────────────────────

    /** Whether the permission needed for BLE scanning is granted. */
    private fun canScan(): Boolean {
        // From Android 12 (S) on, BLE scanning needs BLUETOOTH_SCAN. Earlier versions gate it on
        // fine location.
        val perm = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            android.Manifest.permission.BLUETOOTH_SCAN
        } else {
            android.Manifest.permission.ACCESS_FINE_LOCATION
        }
        return ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED
    }

    /** Live "Heat X - N laps" line for the notification body, or null when not armed (idle). */
    private fun armedText(state: TimerState): String? = state.session?.takeIf { state.armed }?.let { session ->
        val heat = state.heatName(session.heat)
        // One lap gives "1 lap" and three give "3 laps", after the heat name and a middle dot.
        val laps = session.laps.size
        "$heat · " + (if (laps == 1) "1 lap" else "$laps laps")
    }

    // ─── Notification ──────────────────────────────────────────────────────────

    private fun notification(armed: String?): Notification {
        val nm = getSystemService(NotificationManager::class.java)

        // Drop the old "laps" channel and put up the two channels the service actually uses.
        nm.deleteNotificationChannel(OLD_CHANNEL)
        // Re-creating an existing channel ID keeps the importance already set, so calling this on
        // every build does not reset user choices.
        nm.createNotificationChannel(NotificationChannel(IDLE_CHANNEL, "Waiting for the timer",
            NotificationManager.IMPORTANCE_MIN))
        nm.createNotificationChannel(NotificationChannel(ARMED_CHANNEL, "Timer armed",
            NotificationManager.IMPORTANCE_LOW))

        // The notification is posted under a single ID (1), so each posting replaces the previous one.
        return Notification.Builder(this,
            if (armed != null) ARMED_CHANNEL else IDLE_CHANNEL)
            .setContentTitle(if (armed != null) "Armed - listening for laps" else "LapDog")
            .setContentText(armed ?: "Waiting for the timer to arm")
            .setSmallIcon(R.drawable.ic_stat_lapdog)
            .setContentIntent(PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            .setOngoing(true)   // the user can't swipe the notification away
            .setOnlyAlertOnce(true)   // the timer's lap updates surface here without re-chiming
            .build()
    }
}
