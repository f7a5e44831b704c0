/*
 * Periodically pushes pending local data to the server when automatic synchronization is
 * configured. run schedules doWork as unique periodic work. doWork first makes sure the global
 * context and configuration are loaded, then checks in order: the sync type, whether the app is
 * open away from the login URL, stored credentials and the pending-data count. Only after all of
 * these pass does it call SynchroManager.start. Every case that skips the sync is logged and
 * reported as success.
 */
package com.obrovio.core.worker

import android.app.ActivityManager
import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.obrovio.core.Init
import com.obrovio.core.data.configuration.Synchronization
import com.obrovio.core.globals.Global
import com.obrovio.core.managers.AMPLogManager
import com.obrovio.core.managers.EntityManager
import com.obrovio.core.managers.SynchroManager
import java.util.concurrent.TimeUnit

class SynchronizationWorker(val context: Context, workerParams: WorkerParameters): Worker(context, workerParams) {

    override fun doWork(): Result {
        AMPLogManager.info("Sincronización periódica - Inicio")

        // Rebuilds the globals from the worker's own context when they are not set, as happens in
        // a process that was started only for this work.
        if (Global._Context == null) {
            Init.initialize(context)
        }

        if (Global._Config == null) {
            Global.loadConfig(context)
        }

        Global._Config?.let {
            try {
                val isAutomaticSync = it.synchronization?.type == Synchronization.SyncronizationType.Automatic

                if (isAutomaticSync) {
                    val url = Global._CurrentUrl

                    // The sync is skipped only when both conditions hold: the app has a visible
                    // task and the current URL is not the login URL. On the login URL the sync
                    // goes ahead even if the app is open.
                    if (this.isRunning(context) && url != Global.getLoginUrl()) {
                        AMPLogManager.info("Sincronización periódica - El hilo de sincronización está activo")
                    } else {
                        if (Global._Credentials == null) {
                            Global._Credentials = Global.getDatabaseManager(context).credentials
                        }

                        if (Global._Credentials != null) {
                            // Exceptions from SynchroManager.start are caught just below and ask
                            // for a retry, spaced by the exponential backoff set in run.
                            // Exceptions thrown earlier, such as by the credential lookup or the
                            // pending count, reach the outer catch and return failure.
                            if (EntityManager.getDataPendingCount() > 0) {
                                try {
                                    AMPLogManager.info("Sincronización periódica - Envío de datos")

                                    SynchroManager.start(context, false)

                                    return Result.success()
                                } catch (e: Exception) {
                                    AMPLogManager.error("Sincronización periódica - ${Global.getStackTraceLog(e.message, e)}")
                                    return Result.retry()
                                }
                            } else {
                                AMPLogManager.info("Sincronización periódica - No hay datos para enviar")
                            }
                        } else {
                            AMPLogManager.info("Sincronización periódica - No hay credenciales")
                        }
                    }
                } else {
                    AMPLogManager.info("Sincronización periódica - Sincronización automática desactivada")
                }
            } catch (e: Exception) {
                AMPLogManager.error("Sincronización periódica - ${Global.getStackTraceLog(e.message, e)}")
                return Result.failure()
            }
        }

        if (Global._Config == null) {
            AMPLogManager.info("Sincronización periódica - No hay configuración")
        }

        return Result.success()
    }

    /**
     * Returns true when this app's first task has a top activity, so any open task of the app
     * counts as running.
     */
    private fun isRunning(context: Context): Boolean {
        val activityManager = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val services: List<ActivityManager.AppTask> = activityManager.appTasks

        if (services.count() > 0) {
            val task = services[0].taskInfo
            if ((task != null) && (task.topActivity != null)) {
                return true
            }
        }

        return false
    }

    companion object {
        fun run(context: Context) {
            val workerTag = "sync"

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // A period of 900000 ms is 15 minutes and a flex of 300000 ms is 5 minutes, so each
            // run falls in the last 5 minutes of every 15-minute window. Retries wait 5, then 10,
            // then 20 minutes.
            val workTask = PeriodicWorkRequest.Builder(SynchronizationWorker::class.java, 900000, TimeUnit.MILLISECONDS, 300000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .setInitialDelay(0, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL,
                    5,
                    TimeUnit.MINUTES
                )
                .build()

            // KEEP leaves an existing "sync" schedule untouched, so calling run again does not
            // reset its timing.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(workerTag, ExistingPeriodicWorkPolicy.KEEP, workTask)
        }
    }
}
