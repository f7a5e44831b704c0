/*
 * Handles a Firebase RemoteMessage inside a WorkManager job. run marshals the message into input
 * data and enqueues it under one unique work name, and doWork unmarshals it and builds a
 * CommandManager.Command from its data. The command comes from JSON in the "cmds" entry, or is
 * INBOX_UPDATE when that entry is missing; other data entries become extras. onCommandReceived
 * dispatches it and can be overridden by subclasses, which the class-taking run overload enqueues
 * instead.
 */
package com.obrovio.core.push

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.obrovio.core.managers.AMPLogManager
import com.obrovio.core.managers.CommandManager
import com.obrovio.core.util.ParcelableUtil
import com.obrovio.utils.serializer.JsonHelper
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

open class PushNotificationWorker(
  context: Context,
  workerParams: WorkerParameters
) : Worker(context, workerParams) {
  
  override fun doWork(): Result {
    // The "message" bytes are written by getWorkRequest; if they are missing, the !! throws.
    val remoteMessage =
      ParcelableUtil.unmarshall(inputData.getByteArray("message")!!, RemoteMessage.CREATOR)

    proccessMessage(remoteMessage)

    // Success is returned after processing, so WorkManager never retries this work.
    return Result.success()
  }
 
  private fun proccessMessage(remoteMessage: RemoteMessage?) {
    remoteMessage?.let {
      val messageData: Map<String, String> = it.getData()

      val message = messageData[PushParams.Alert]
      val extraString = messageData[PushParams.Commands]
      var command: CommandManager.Command

      if (!extraString.isNullOrEmpty()) {
        command = JsonHelper.fromJson(
          extraString,
          CommandManager.Command::class.java
        ) as CommandManager.Command
      } else {
        command = CommandManager().Command(
          CommandManager.CommandCodes.INBOX_UPDATE,
          arrayOf("")
        )
      }
      
      // Every entry except "cmds" is copied, the alert included; extras is created only when the
      // first such entry arrives.
      for ((k, value) in messageData.entries) {
        if (k != PushParams.Commands) {
          if (command.extras == null) {
            command.extras = HashMap<String, String>()
          }
          command.extras!![k] = value
        }
      }

      // For these two codes any parameters from the JSON are replaced by the alert text, which is
      // null when there is no "alert" entry.
      if (command.code == CommandManager.CommandCodes.SIMPLE_PUSH || command.code == CommandManager.CommandCodes.INBOX_UPDATE) {
        command.parameters = arrayOf(message)
      }

      onCommandReceived(applicationContext, command)
    }
  }

  open fun onCommandReceived(context: Context, command: CommandManager.Command) {
    CommandManager.dispatchCommand(context, command)
  }

  object PushParams {
    var Alert: String = "alert"
    var Commands: String = "cmds"
  }

  companion object {
    @JvmStatic
    fun run(context: Context?, remoteMessage: RemoteMessage, workerClass: Class<out ListenableWorker>) {
      val workRequest = getWorkRequest(workerClass, remoteMessage)

      if (workRequest != null) {
        // APPEND_OR_REPLACE chains each message after those still pending under
        // "PushNotification", so they run in order; a failed or cancelled chain is replaced rather
        // than blocking the new work.
        WorkManager.getInstance(context!!).beginUniqueWork(
          "PushNotification",
          ExistingWorkPolicy.APPEND_OR_REPLACE,
          workRequest
        ).enqueue()
      }
    }

    @JvmStatic
    fun run(context: Context?, remoteMessage: RemoteMessage) {
      val workRequest = getWorkRequest(PushNotificationWorker::class.java, remoteMessage)

      if (workRequest != null) {
        WorkManager.getInstance(context!!)
          .beginUniqueWork(
            "PushNotification",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            workRequest
          ).enqueue()
      }
    }

    /**
     * Returns null when building the request throws IllegalStateException, after logging it; run
     * then enqueues nothing.
     */
    private fun getWorkRequest(
      workerClass: Class<out ListenableWorker>,
      remoteMessage: RemoteMessage
    ): OneTimeWorkRequest? {
      try {
        val data = Data.Builder()
          .putByteArray(
            "message",
            ParcelableUtil.marshall(remoteMessage)
          ).build()

        val constraints: Constraints = Constraints.Builder().build()

        return OneTimeWorkRequest.Builder(workerClass).setConstraints(constraints)
          .setInitialDelay(0, TimeUnit.SECONDS)
          .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
          .setInputData(data).build()

      } catch (ex: IllegalStateException) {
        AMPLogManager.error(ex.message)
      }

      return null
    }
  }
}
