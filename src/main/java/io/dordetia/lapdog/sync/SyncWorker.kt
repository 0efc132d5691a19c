/*
 * Initialises HeatStore and WebSync, runs one sync per WorkManager job, and maps OK, RETRY and
 * FAILED to success, retry and failure.
 */
package io.dordetia.lapdog.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import io.dordetia.lapdog.service.HeatStore

/**
 * Runs the web sync as a WorkManager job and maps its outcome to the worker result.
 */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Initialisation runs on every job because WorkManager may start the worker in a fresh
        // process.
        HeatStore.init(applicationContext)
        WebSync.init(applicationContext)
        return when (WebSync.sync()) {
            WebSync.Outcome.OK -> Result.success()
            WebSync.Outcome.RETRY -> Result.retry()
            WebSync.Outcome.FAILED -> Result.failure()
        }
    }
}
