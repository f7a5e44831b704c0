/*
 * Shows a camera preview with ML Kit barcode detection and returns the first readable barcode
 * lying fully inside a framed area as the activity result. The launching intent may limit the
 * formats, ask for full screen and name a charset for decoding raw bytes. onCreate first moves
 * four guidelines to size the frame, then starts the camera. A layout listener copies the frame's
 * bounds into barcodeRect, and the analyzer callback compares each detection's bounding box
 * against it. On a match, the value and format are returned with RESULT_OK and the activity
 * finishes.
 */
package com.obrovio.core.activities.barcode

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.mlkit.vision.MlKitAnalyzer
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat

import com.obrovio.core.R
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode

import java.nio.charset.Charset

class BarcodeScanActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent keys shared with callers: value and format are written into the result, while
         * encoding, formats and fullScreen are read from the launching intent.
         */
        const val EXTRA_VALUE = "value"
        const val EXTRA_FORMAT = "format"
        const val EXTRA_ENCODING = "encoding"
        const val EXTRA_FORMATS = "formats"
        const val EXTRA_FULLSCREEN = "fullScreen"

        /**
         * Used when no encoding is given or the named charset cannot be loaded. ISO-8859-1 maps
         * each byte to one character, so any raw bytes decode.
         */
        val DEFAULT_CHARSET: Charset = Charsets.ISO_8859_1
    }

    private lateinit var barcodeScanner: BarcodeScanner
    /**
     * Stays all zeros until the first layout pass. Only a box collapsed at the origin could pass
     * the containment test, so no real detection is accepted before the frame is measured.
     */
    private var barcodeRect = Rect(0, 0, 0, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_barcodescan)

        var formats: IntArray = intArrayOf(Barcode.FORMAT_ALL_FORMATS)
        val f = intent.getIntArrayExtra(EXTRA_FORMATS)

        // A missing or empty array keeps the all-formats default.
        if (f != null && f.isNotEmpty()) formats = f

        // Only a request for QR alone gets the QR frame shape. For example, QR plus EAN-13 uses
        // the barcode layout.
        val isQR = (formats.size == 1 && formats[0] == Barcode.FORMAT_QR_CODE)
        val isFullScreen = intent.getBooleanExtra(EXTRA_FULLSCREEN, false)
        val encoding = intent.getStringExtra(EXTRA_ENCODING)

        changeLayout(isQR, isFullScreen)
        startCamera(formats, getCharset(encoding))
    }

    private fun startCamera(formats: IntArray, charset: Charset) {
        val cameraController = LifecycleCameraController(baseContext)
        val previewView: PreviewView = findViewById<PreviewView>(R.id.viewFinder)!!
        val rLayout: FrameLayout = findViewById<FrameLayout>(R.id.centerLayout)!!

        // Runs on every layout pass, so the rectangle follows rotations and guideline moves. left
        // + width is the frame's right edge in its parent's coordinates.
        rLayout.viewTreeObserver.addOnGlobalLayoutListener {
            barcodeRect.top = rLayout.top
            barcodeRect.left = rLayout.left
            barcodeRect.right = rLayout.left + rLayout.width
            barcodeRect.bottom = rLayout.top + rLayout.height
        }

        val barcodeScannerOptionsBuilder = BarcodeScannerOptions.Builder()

        when {
            formats.isEmpty() -> {
                barcodeScannerOptionsBuilder.setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
            }
            formats.size == 1 -> {
                barcodeScannerOptionsBuilder.setBarcodeFormats(formats[0])
            }
            else -> {
                // ML Kit format constants are bit flags, so OR-ing them builds one mask. For
                // example, FORMAT_QR_CODE or FORMAT_EAN_13 makes the scanner accept both formats.
                var readAllFormats = 0

                for (format in formats) readAllFormats = readAllFormats or format

                barcodeScannerOptionsBuilder.setBarcodeFormats(readAllFormats)
            }
        }

        val barcodeScannerOptions =
            barcodeScannerOptionsBuilder.build()

        barcodeScanner = BarcodeScanning.getClient(barcodeScannerOptions)

        // The analyzer and its result callback both run on the main executor, so the callback can
        // touch views and finish directly. View-referenced coordinates map bounding boxes into the
        // preview view's space, where they are compared with the frame bounds.
        cameraController.setImageAnalysisAnalyzer(
            ContextCompat.getMainExecutor(this),
            MlKitAnalyzer(
                listOf(barcodeScanner),
                CameraController.COORDINATE_SYSTEM_VIEW_REFERENCED,
                ContextCompat.getMainExecutor(this)
            ) { result: MlKitAnalyzer.Result? ->
                val barcodeResults = result?.getValue(barcodeScanner)

                if ((barcodeResults == null) ||
                    (barcodeResults.isEmpty()) ||
                    (barcodeResults.first() == null)
                ) {
                    // With no detection, any overlay drawing is cleared and a touch listener that
                    // consumes nothing is installed.
                    previewView.overlay.clear()
                    previewView.setOnTouchListener { _, _ -> false }
                } else {
                    // Picks the first detection that carries text or bytes. Only that one is
                    // tested against the frame, even if a later detection lies inside it.
                    val barcode =
                        barcodeResults.find { (it.rawValue != null) || (it.rawBytes != null) }

                    if (barcode != null) {
                        // A detection without a bounding box is ignored for this frame.
                        val box = barcode.boundingBox

                        if (box != null) {
                            // Only accept barcodes lying fully inside the center frame
                            if ((box.top >= barcodeRect.top) &&
                                (box.left >= barcodeRect.left) &&
                                (box.right <= barcodeRect.right) &&
                                (box.bottom <= barcodeRect.bottom)
                            ) {
                                var barcodeValue = barcode.rawValue

                                // When no text value is present, the raw bytes are decoded with
                                // the charset chosen in onCreate.
                                if (barcodeValue == null) {
                                    val rawBytes = barcode.rawBytes

                                    if (rawBytes != null) {
                                        barcodeValue = String(rawBytes, charset)
                                    }
                                }

                                if (barcodeValue != null) {
                                    val returnIntent = Intent()

                                    returnIntent.putExtra(EXTRA_VALUE, barcodeValue)

                                    returnIntent.putExtra(EXTRA_FORMAT, barcode.format)

                                    // The result must be set before finish so the caller receives
                                    // the value and format.
                                    setResult(Activity.RESULT_OK, returnIntent)

                                    finish()
                                }
                            }
                        }
                    }
                }
            }
        )

        // Binding to this activity's lifecycle starts and stops the camera with it. Attaching the
        // controller to previewView then drives the preview.
        cameraController.bindToLifecycle(this)
        previewView.controller = cameraController
    }

    private fun changeLayout(isQR: Boolean, isFullScreen: Boolean) {
        // Each guideline is placed as a fraction of the parent; full screen pushes both pairs out
        // to 0 and 1 so the frame covers the whole preview.
        if (isFullScreen) {
            // Full screen
            setGuidePercent(R.id.guideline1, 0.0f)
            setGuidePercent(R.id.guideline2, 1.0f)
            setGuidePercent(R.id.guideline3, 0.0f)
            setGuidePercent(R.id.guideline4, 1.0f)
        } else {
            when (resources.configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> {
                    // In portrait, only QR moves the guidelines; the barcode frame keeps the
                    // positions from the layout file.
                    if (isQR) {
                        // Default QR
                        setGuidePercent(R.id.guideline1, 0.33f)
                        setGuidePercent(R.id.guideline2, 0.66f)

                        setGuidePercent(R.id.guideline3, 0.2f)
                        setGuidePercent(R.id.guideline4, 0.8f)
                    }
                }
                Configuration.ORIENTATION_LANDSCAPE -> {
                    // Landscape QR swaps the portrait values between the pairs: guidelines 1 and 2
                    // get 0.2 to 0.8, and guidelines 3 and 4 get 0.33 to 0.66.
                    if (isQR) {
                        // Default QR
                        setGuidePercent(R.id.guideline1, 0.2f)
                        setGuidePercent(R.id.guideline2, 0.8f)

                        setGuidePercent(R.id.guideline3, 0.33f)
                        setGuidePercent(R.id.guideline4, 0.66f)
                    } else {
                        // Default Barcode
                        setGuidePercent(R.id.guideline1, 0.2f)
                        setGuidePercent(R.id.guideline2, 0.8f)

                        setGuidePercent(R.id.guideline3, 0.2f)
                        setGuidePercent(R.id.guideline4, 0.8f)
                    }
                }
            }
        }
    }

    /**
     * Reassigning layoutParams requests a new layout, after which the global layout listener
     * refreshes barcodeRect to the resized frame.
     */
    private fun setGuidePercent(id: Int, percent: Float) {
        // Find the guideline
        val guideline: Guideline = findViewById<Guideline>(id)!!

        // Get the layout params
        val params: ConstraintLayout.LayoutParams =
            guideline.layoutParams as ConstraintLayout.LayoutParams

        // Set the new value of your guideline
        params.guidePercent = percent

        // set the layoutParams again
        guideline.layoutParams = params
    }

    /**
     * An unsupported or malformed name makes forName throw, and the catch falls back to the
     * default. A null name skips the lookup entirely.
     */
    private fun getCharset(encoding: String?): Charset {
        var charset: Charset = DEFAULT_CHARSET

        if (encoding != null) {
            charset = try {
                Charset.forName(encoding)
            } catch (e: Exception) {
                DEFAULT_CHARSET
            }
        }

        return charset
    }
}
