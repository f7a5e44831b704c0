/*
 * Runs once when a network is connected, uploads the zip files left in the database "backup"
 * directory through AMPLogManager, and then removes that directory. run enqueues the worker as
 * unique work. doWork reports success, or failure if any exception is thrown.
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
import com.obrovio.core.managers.AMPLogManager
import com.obrovio.core.util.FilesUtil
import java.io.File
import java.util.concurrent.TimeUnit

class PendingDataBackupWorker(val context: Context, workerParams: WorkerParameters): Worker(context, workerParams) {

    override fun doWork(): Result {
        try {
            val databaseBackupPath = context.getDatabasePath("backup")
            // listFiles returns null when the directory is missing, and then the upload is
            // skipped. A directory that exists but is empty still goes through the block with zero
            // files.
            val logsBackupFiles = databaseBackupPath.listFiles { file: File ->
                file.name.endsWith(".zip")
            }

            logsBackupFiles?.let {
                AMPLogManager.sendLogFiles(context, it, true)
                // The files are deleted only after sendLogFiles returns without throwing. The
                // whole directory is removed, including any entries that are not zip files.
                FilesUtil.deleteDirectory(databaseBackupPath)
                AMPLogManager.info("PendingDataBackup - Envío de ficheros de backup: ${it.size}")
            }

            return Result.success()
        } catch (e: Exception) {
            AMPLogManager.error(Global.getStackTraceLog("PendingDataBackup", e))
            return Result.failure()
        }
    }

    companion object {
        fun run(context: Context) {
            val workerTag = "PendingDataBackup"

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val workTask = OneTimeWorkRequest.Builder(PendingDataBackupWorker::class.java)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL,
                    1,
                    TimeUnit.MINUTES
                )
                .setConstraints(constraints)
                .build()

            // KEEP drops this request while an earlier PendingDataBackup request is still pending
            // or running.
            WorkManager.getInstance(context).beginUniqueWork(workerTag, ExistingWorkPolicy.KEEP, workTask)
                .enqueue()
        }
    }
}
