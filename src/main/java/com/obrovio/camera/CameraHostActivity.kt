package com.obrovio.camera

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.obrovio.camera.photo.navigation.AppNavigator
import com.obrovio.camera.video.screens.VideoRecorderScreen

/**
 * Host of the Compose camera. Extras: filePath (the output file), video (true for the recorder),
 * cropEnabled (photo), maxSeconds and maxSizeMb (int, video, only when limited).
 * Photo: RESULT_OK with the float extra "degrees" once the photo is at filePath. Video: the
 * recorder screen sets the result itself.
 */
class CameraHostActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing path becomes an empty string, not null.
        val filePath = intent.getStringExtra(EXTRA_FILE_PATH) ?: ""

        if (intent.getBooleanExtra(EXTRA_VIDEO, false)) {
            // An absent extra gives null, meaning no limit, rather than the 0 default.
            val maxSeconds = if (intent.hasExtra(EXTRA_MAX_SECONDS)) intent.getIntExtra(EXTRA_MAX_SECONDS, 0).toLong() else null
            val maxSizeMb = if (intent.hasExtra(EXTRA_MAX_SIZE_MB)) intent.getIntExtra(EXTRA_MAX_SIZE_MB, 0).toLong() else null
            setContent { VideoRecorderScreen(filePath, maxSeconds, maxSizeMb) }
        } else {
            val cropEnabled = intent.getBooleanExtra(EXTRA_CROP_ENABLED, false)
            setContent {
                // The first callback argument is ignored. Only the degrees go back in the result,
                // since the photo is already at filePath.
                AppNavigator(outputImagePath = filePath, cropEnabled = cropEnabled) { _, degrees ->
                    setResult(RESULT_OK, Intent().putExtra(EXTRA_DEGREES, degrees))
                    finish()
                }
            }
        }
    }

    companion object {
        const val EXTRA_FILE_PATH = "filePath"
        const val EXTRA_VIDEO = "video"
        const val EXTRA_CROP_ENABLED = "cropEnabled"
        const val EXTRA_MAX_SECONDS = "maxSeconds"
        const val EXTRA_MAX_SIZE_MB = "maxSizeMb"
        const val EXTRA_DEGREES = "degrees"
    }
}
