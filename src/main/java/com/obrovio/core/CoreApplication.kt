/*
 * Application subclass that registers activity lifecycle callbacks and then calls Init.initialize.
 * The callbacks log each activity's creation, foreground, background and destruction through
 * AMPLogManager. They use the shared isColdStart flag to tell the first activity created in this
 * process apart from later ones, and close restored activities that AmplusActivity started for a
 * result.
 */
package com.obrovio.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import androidx.multidex.MultiDexApplication
import com.obrovio.core.activities.AmplusActivity
import com.obrovio.core.managers.AMPLogManager

open class CoreApplication : MultiDexApplication() {

    /**
     * True until the first activity of this process has been created; the onActivityCreated
     * callback reads it and then clears it.
     */
    var isColdStart = true

    override fun onCreate() {
        super.onCreate()
        Log.d("CoreApplication", "onCreate")
        isColdStart = true

        init()

        Init.initialize(this)
    }

    private fun init() {

        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {

            override fun onActivityCreated(
                activity: Activity,
                savedInstanceState: Bundle?
            ) {
                // Only the first activity of the process that also has saved state counts as a
                // startup, for example one the system recreates after the process was killed; a
                // fresh launch has null state and gives false.
                val startup = savedInstanceState != null && isColdStart

                if (startup) {
                    val callingActivity = activity.callingActivity

                    // Restored after process death: drop activities launched for a result by AmplusActivity
                    callingActivity?.let {
                        Log.d("CallingActivity", it.className)
                        if (it.className == AmplusActivity::class.java.name) {
                            activity.finish()
                        }
                    }
                }

                // Cleared on every creation, so later activities in the same process never count
                // as a startup.
                isColdStart = false

                AMPLogManager.info("Activity - ${activity.localClassName.substringAfterLast('.')} - Inicio $startup")
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityResumed(activity: Activity) {
                AMPLogManager.info("Activity - ${activity.localClassName.substringAfterLast('.')} - Primer plano")
            }

            override fun onActivityPaused(activity: Activity) {
                AMPLogManager.info("Activity - ${activity.localClassName.substringAfterLast('.')} - Segundo plano")
            }

            override fun onActivityStopped(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
                AMPLogManager.info("Activity - ${activity.localClassName.substringAfterLast('.')} - Fin")
            }
        })
    }
}
