package com.obrovio.core.plugins.ocr

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.obrovio.core.globals.Global

/**
 * Scans text against the given regex items and returns matches, either as a single result once
 * required items are satisfied or as repeated local broadcasts in live mode.
 */
class TextRecognizerActivity : ComponentActivity() {
    val handler = Handler(Looper.getMainLooper())

    private val closeHandler = Handler(Looper.getMainLooper())

    private var closeRunnable: Runnable? = null

    private lateinit var regexItems: Array<RegexItem>

    private var liveMatches: Boolean = false

    /**
     * Registered as a field initialiser because a launcher must be registered before the activity
     * is started.
     */
    private val requestCameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted)
                // regexItems is set before the permission request is launched, so it is
                // initialised when this callback runs.
                startCameraPreview(regexItems)
            else
                finish()
        }

    // Closes the activity when the close action is broadcast
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        liveMatches = intent.getBooleanExtra(EXTRA_LIVE_MATCHES, false)

        val regexItemsArray = Global.convertParcelableArray(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableArrayExtra(
                  EXTRA_REGEX_ITEMS,
                  Parcelable::class.java
                )
            } else {
                intent.getParcelableArrayExtra(EXTRA_REGEX_ITEMS)
            },
            RegexItem::class.java
        )

        // With no regex items nothing is shown and no permission is asked, but the close receiver
        // is still registered below.
        if (regexItemsArray != null && regexItemsArray.isNotEmpty()) {
            regexItems = regexItemsArray

            // Verificar si ya tenemos el permiso de cámara
            if (ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.CAMERA
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                startCameraPreview(regexItems)
            } else {
                // Si no tenemos el permiso, solicitarlo
                requestCameraPermission.launch(android.Manifest.permission.CAMERA)
            }
        }

        // Register a receiver to listen for the close action
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, IntentFilter("com.obrovio.action.CLOSE_TEXT_RECOGNITION"))
    }

    override fun onDestroy() {
        // Unregister the close receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver)
        super.onDestroy()
    }

    private fun startCameraPreview(regexItems: Array<RegexItem>) {
        setContent {
            TextRecognizerScreen(
                regexItems = regexItems,
                onDetect = { foundMatches ->

                    if (liveMatches) {
                        if (foundMatches.isNotEmpty()) {

                            // Pairs are grouped by key in first-seen order, so [(a,x),(b,y),(a,z)]
                            // gives KeyMatches a=[x,z] and b=[y].
                            val keyMatches = foundMatches
                                .groupBy { it.first }
                                .map { (key, pairs) ->
                                    KeyMatches(
                                        key = key,
                                        matches = pairs.map { it.second }.toTypedArray()
                                    )
                                }
                                .toTypedArray()

                            // Return intermediate result
                            val returnIntent = Intent(ACTION_TEXT_RECOGNIZED).putExtra(EXTRA_MATCHES, keyMatches)
                            LocalBroadcastManager.getInstance(this@TextRecognizerActivity).sendBroadcast(returnIntent)
                        }
                        // In live mode results are only broadcast and the activity never closes
                        // itself; it ends on the close broadcast, a denied permission or an error.
                        return@TextRecognizerScreen
                    }

                    // Check if found any matches
                    if (foundMatches.isNotEmpty()) {

                        // A pending close is cancelled before any check, so a detection that fails
                        // the required counts also stops an earlier complete result from being
                        // returned.
                        closeRunnable?.let(closeHandler::removeCallbacks)

                        val grouped = foundMatches
                            .groupBy { it.first }
                            .mapValues { it.value.map { pair -> pair.second } }

                        val requiredItems = regexItems.filter { it.required == true }

                        for (item in requiredItems) {
                            // A required item with requiredCount of zero or less still needs one
                            // match; with requiredCount 3 and two matches for that key, the
                            // activity stays open.
                            val needed = item.requiredCount.takeIf { it > 0 } ?: 1
                            val got = grouped[item.key]?.size ?: 0

                            // Check if we have enough matches for this required item
                            if (got < needed) return@TextRecognizerScreen
                        }

                        // If we have all matches, proceed to close
                        val matches = grouped.map { (key, list) ->
                            KeyMatches(key, list.toTypedArray())
                        }.toTypedArray()

                        closeRunnable = Runnable {
                            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_MATCHES, matches))
                            finish()
                        }

                        // Closing is deferred by 500 ms; a later detection that still satisfies
                        // every required item cancels this runnable and posts a fresh one, so the
                        // result comes from the last complete set.
                        closeHandler.postDelayed(closeRunnable!!, 500)
                    }
                },
                onError = {
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }
            )
        }
    }

    companion object {
        const val EXTRA_REGEX_ITEMS = "regexItems"

        const val EXTRA_LIVE_MATCHES = "liveMatches"

        const val EXTRA_MATCHES = "matches"

        const val ACTION_TEXT_RECOGNIZED = "com.obrovio.ACTION_TEXT_RECOGNIZED"
    }
}
