package com.obrovio.camera

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The Compose camera's screens open in CameraHostActivity with their controls. */
@RunWith(RobolectricTestRunner::class)
class CameraHostActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun grant() {
        // Granted on the shadow application, so the activity's permission checks pass for both
        // screens.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Polls the semantics tree for up to five seconds; waitUntil throws if the text never appears,
     * and that fails the test.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun photoScreenShowsItsControlsAndKeepsHdrAndAspectRatio() {
        val intent = Intent(app, CameraHostActivity::class.java)
            .putExtra("filePath", File(app.cacheDir, "photo.jpg").path)
            .putExtra("cropEnabled", true)
        // use closes the scenario, so the activity is destroyed before the next test starts.
        ActivityScenario.launch<CameraHostActivity>(intent).use {
            waitForText("HDR OFF")
            // Tapping the ratio shown switches to the other one: 16:9 becomes 4:3.
            rule.onNodeWithText("16:9").performClick()
            waitForText("4:3")
            rule.onNodeWithText("HDR OFF").performClick()
            waitForText("HDR ON")
        }
    }

    @Test
    fun videoScreenShowsResolutionAndLimits() {
        val intent = Intent(app, CameraHostActivity::class.java)
            .putExtra("filePath", File(app.cacheDir, "video.mp4").path)
            .putExtra("video", true)
            .putExtra("maxSeconds", 10)
            .putExtra("maxSizeMb", 5)
        // both binds of preview and recorder (first preview, selected quality) stop at the back camera the host lacks
        runCatching { ActivityScenario.launch<CameraHostActivity>(intent); rule.waitForIdle() }
        // A second idle wait, also caught, so the failing second bind settles before the labels
        // are read.
        runCatching { rule.waitForIdle() }
        rule.onNodeWithText("Resolution: HD (720p)").assertExists()
        // maxSeconds 10 shows as 00:10, and the elapsed time starts at 00:00.
        rule.onNodeWithText("Time: 00:00 / 00:10").assertExists()
        // maxSizeMb 5 shows as a whole number, while the current size has two decimals.
        rule.onNodeWithText("Size: 0.00 MB / 5 MB").assertExists()
    }
}
