/*
 * Launches the ML Kit document scanner for a single page and returns the scanned image to the
 * caller as this activity's result. The options and client are built in onCreate, and the result
 * launcher is registered before the scan intent is requested. Once the scan intent arrives it is
 * launched, and the launcher's callback turns the scanner outcome into this activity's result and
 * finishes.
 */
package com.obrovio.core.activities

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions.RESULT_FORMAT_JPEG
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions.SCANNER_MODE_FULL
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult

class MlKitDocumentScanActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The scanner is limited to one camera page with no gallery import, and only JPEG output
        // is asked for, so the callback only needs the first page's image URI.
        val options = GmsDocumentScannerOptions.Builder()
            .setGalleryImportAllowed(false)
            .setPageLimit(1)
            .setResultFormats(RESULT_FORMAT_JPEG)
            .setScannerMode(SCANNER_MODE_FULL)
            .build()

        val scanner = GmsDocumentScanning.getClient(options)
        // Registration happens in onCreate because AndroidX requires result launchers to be
        // registered before the activity reaches the started state.
        val launcher: ActivityResultLauncher<IntentSenderRequest> =
            registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
                if (result.resultCode == RESULT_OK) {
                    val scanningResult = GmsDocumentScanningResult.fromActivityResultIntent(result.data)
                    // A successful scan with no pages or no image URI is reported to the caller as
                    // canceled rather than as an empty success.
                    val uri = scanningResult?.pages?.firstOrNull()?.imageUri
                    if (uri != null) {
                        val intent = Intent()
                        intent.data = uri
                        setResult(RESULT_OK, intent)
                    } else {
                        setResult(RESULT_CANCELED)
                    }
                } else {
                    // Any non-OK code from the scanner, such as a user cancel, is passed through
                    // unchanged.
                    setResult(result.resultCode)
                }
                finish()
            }

        // If obtaining the scan intent fails, the failure is printed and the activity finishes
        // with a canceled result.
        scanner.getStartScanIntent(this)
            .addOnSuccessListener {
                launcher.launch(IntentSenderRequest.Builder(it).build())
            }
            .addOnFailureListener {
                it.printStackTrace()
                setResult(RESULT_CANCELED)
                finish()
            }
    }
}
