package io.dordetia.lapdog.update

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException

/**
 * The daily app-update check that [AppUpdates.start] schedules: checks the feed and notifies once
 * per newer version. A network failure asks WorkManager to retry.
 */
class UpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // WorkManager may start the worker in a fresh process, so initialise every time.
        AppUpdates.init(applicationContext)
        val release = try {
            AppUpdates.check()
        } catch (e: IOException) {
            return Result.retry()
        }
        release?.let { AppUpdates.notify(applicationContext, it) }
        return Result.success()
    }
}
