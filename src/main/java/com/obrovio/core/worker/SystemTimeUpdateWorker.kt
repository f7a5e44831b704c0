/*
 * Fetches the server's UTC time once and stores it through SystemTimeManager, using credentials
 * cached in Global or loaded from the database. run schedules the work 15 seconds ahead on a
 * connected network and replaces any earlier request. doWork uses the outcome to decide whether
 * WorkManager should stop or retry.
 */
package com.obrovio.core.worker

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.obrovio.core.globals.Global
import com.obrovio.core.globals.SoapExceptionHelper
import com.obrovio.core.managers.AMPLogManager
import com.obrovio.core.managers.SystemTimeManager
import com.obrovio.data.services.token.Credentials
import com.obrovio.webservice.objects.SoapException
import java.util.concurrent.TimeUnit

class SystemTimeUpdateWorker(val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        try {
            AMPLogManager.info("fetchAndStoreSystemUtcDate - Petición")

            if (Global._Credentials == null) {
                Global._Credentials = getCredentials(context)
            }

            // let is inline, so the return inside it leaves doWork directly. Reaching the line
            // after the block means no credentials were found.
            Global._Credentials?.let {
                val date = SystemTimeManager.getInstance(context).fetchAndStoreSystemUtcDate()

                AMPLogManager.info("fetchAndStoreSystemUtcDate - $date")

                return Result.success()
            }

            // Missing credentials end the work with success, so it is not retried.
            AMPLogManager.info("fetchAndStoreSystemUtcDate - No hay credenciales")

            return Result.success()
        } catch (e: Exception) {
            AMPLogManager.warn(Global.getStackTraceLog("fetchAndStoreSystemUtcDate", e))

            if (e is SoapException) {
                val error = SoapExceptionHelper.getError(e)

                // Only a SOAP error with the incorrect-credentials code stops the work. Every
                // other error, SOAP or not, is retried.
                if (error.code == SoapExceptionHelper.ServiceErrorCode.IncorrectCredentials.value) {
                    // Cancelar worker
                    return Result.failure()
                }

                return Result.retry()
            }

            return Result.retry()
        }
    }

    private fun getCredentials(context: Context): Credentials? {
        return Global.getDatabaseManager(context).credentials
    }

    companion object {
        fun run(context: Context) {
            val workerTag = "SystemTimeUpdate"

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // A linear backoff of one minute spaces the retries at 1, 2, 3 minutes and so on.
            val workTask = OneTimeWorkRequest.Builder(SystemTimeUpdateWorker::class.java)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .setInitialDelay(15, TimeUnit.SECONDS)
                .build()

            // REPLACE cancels any pending or running SystemTimeUpdate request and enqueues this
            // one, so the latest call always takes effect.
            WorkManager.getInstance(context).beginUniqueWork(workerTag, ExistingWorkPolicy.REPLACE, workTask)
                .enqueue()
        }
    }
}
