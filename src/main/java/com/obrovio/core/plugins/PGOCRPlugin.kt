/*
 * Exposes text recognition to a Cordova front end through four actions: recognize text in an image
 * file or a fresh photo, read text continuously from a recognizer screen, and close that screen.
 * Each action parses its JSON argument on the Cordova thread pool and stores the request in a
 * field. It then either launches a capture activity or asks for camera permission. Permission
 * results and returns from the settings screen re-run the same step with the stored request.
 * Photos are passed to ML Kit and answered as full text or as regex matches. Live sessions also
 * stream partial matches through a local broadcast receiver until the recognizer activity returns.
 */
package com.obrovio.core.plugins

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.obrovio.camera.CameraHostActivity
import com.obrovio.core.globals.Global
import com.obrovio.core.globals.Path
import com.obrovio.core.managers.LanguageManager
import com.obrovio.core.plugins.ocr.KeyMatches
import com.obrovio.core.plugins.ocr.RegexItem
import com.obrovio.core.plugins.ocr.TextRecognizerActivity
import com.obrovio.core.util.FilesUtil
import com.obrovio.gui.camera.CameraActivity
import com.obrovio.utils.serializer.JsonHelper
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import java.io.File

import org.apache.cordova.CallbackContext
import org.apache.cordova.PluginResult
import org.json.JSONArray

/**
 * Replies go through the callbackContext held by BasePlugin, which execute sets for every action
 * except CloseCamera.
 */
class PGOCRPlugin : BasePlugin() {

    /**
     * Assigned by each capture launcher just before it starts its activity, and read back in
     * onActivityResult to find the photo the camera wrote.
     */
    private lateinit var cameraImageFile: File
    /**
     * Kept between calls so the image flow can resume with the same options after a permission
     * dialog or a visit to the settings screen.
     */
    private var textFromImageRequest: GetTextFromImageRequest? = null
    /**
     * Shared by the one-shot and live camera flows; whichever action ran last decides which
     * request a permission result resumes.
     */
    private var textFromCameraRequest: GetTextFromCameraRequest? = null
    /**
     * Records which flow asked for camera permission, so a return from the settings screen knows
     * which step to retry.
     */
    private var currentPermissionCode = 0
    /**
     * Non-null only while a live session is open; it is unregistered when the recognizer activity
     * returns or the plugin is destroyed.
     */
    private var liveReceiver: BroadcastReceiver? = null

    companion object {
        /**
         * Activity request codes and permission request codes come back through different
         * callbacks, so equal values such as 1000 and 1001 do not clash.
         */
        private const val CODE_SYSTEM_CAMERA = 1000
        private const val CODE_CUSTOM_CAMERA = 1001
        private const val CODE_APPLICATION_SETTINGS = 1002
        private const val CODE_CUSTOM_CAMERA_V2 = 1003
        private const val CODE_LIVE_OCR = 1004
        private const val CODE_PERMISSION_GET_IMAGE = 1000
        private const val CODE_PERMISSION_GET_CAMERA = 1001
        private const val CODE_PERMISSION_GET_CAMERA_LIVE = 1002

        // Constantes para versión de cámara
        private const val CAMERA_V1 = 1
        /**
         * Only CAMERA_V2 is compared. Any other cameraVersion, including null, opens the first
         * custom camera.
         */
        private const val CAMERA_V2 = 2
    }

    /**
     * Every accepted action returns true at once. Image and camera actions answer later from a
     * worker thread or an activity result, while CloseCamera answers before execute returns.
     */
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        // CloseCamera answers at once through its own context; the live call keeps the stored one for its final answer
        if (action != "CloseCamera") this.callbackContext = callbackContext
        return when (action) {
            "GetTextFromImage" -> {
                getTextFromImage(action, args, callbackContext)
                true
            }
            "GetTextFromCamera" -> {
                getTextFromCamera(action, args, callbackContext)
                true
            }
            "GetTextFromCameraLive" -> {
                getTextFromCameraLive(action, args, callbackContext)
                true
            }
            "CloseCamera" -> {
                closeCamera(callbackContext)
                true
            }
            else -> false
        }
    }

    /**
     * The progress dialog is dismissed first, so no branch below leaves it showing when control
     * returns from another screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        dismissProgressDialog()
        if (this::cameraImageFile.isInitialized) {
            Log.d("PluginDebug", "onActivityResult requestCode=$requestCode, resultCode=$resultCode, cameraImageFile=${cameraImageFile.absolutePath}")
        } else {
            Log.d("PluginDebug", "cameraImageFile aún no inicializada")
        }
        // Codes 1000, 1001 and 1003 all end in the same file-based recognition. Code 1002 is the
        // settings screen opened from the never-ask dialog, and code 1004 is the text recognizer
        // screen.
        when (requestCode) {
            CODE_SYSTEM_CAMERA, CODE_CUSTOM_CAMERA, CODE_CUSTOM_CAMERA_V2 -> {
                if (resultCode == Activity.RESULT_OK) {
                    Log.d("PluginDebug", "→ Reconociendo texto sobre: ${cameraImageFile.absolutePath}")
                    recognizeText(callbackContext, textFromImageRequest, cameraImageFile)
                } else {
                    Log.d("PluginDebug", "→ Resultado nulo o cancelado")
                    sendNullResult(callbackContext)
                }
            }
            // Permission is checked again, since the user may or may not have enabled it in
            // settings. The flow is resumed according to currentPermissionCode.
            CODE_APPLICATION_SETTINGS -> {
                if (currentPermissionCode == CODE_PERMISSION_GET_IMAGE) {
                    if (hasCameraPermission())
                        getTextFromImage(callbackContext, textFromImageRequest)
                    else
                        sendCameraPermissionError(callbackContext)
                } else if (currentPermissionCode == CODE_PERMISSION_GET_CAMERA) {
                    if (hasCameraPermission())
                        getTextFromCamera(callbackContext, textFromCameraRequest)
                    else
                        sendCameraPermissionError(callbackContext)
                } else if (currentPermissionCode == CODE_PERMISSION_GET_CAMERA_LIVE) {
                    if (hasCameraPermission())
                        getTextFromCameraLive(callbackContext, textFromCameraRequest)
                    else
                        sendCameraPermissionError(callbackContext)
                } else {
                    sendNoResult(callbackContext)
                }
            }

            // For a live session, this is the final reply, sent after any partial results from the
            // receiver. The receiver is removed afterwards so later broadcasts are ignored.
            CODE_LIVE_OCR -> {
                if (resultCode == Activity.RESULT_OK && intent != null)
                    sendTextFromCameraResponse(intent)
                else
                    sendNullResult(callbackContext)

                val receiver = liveReceiver
                if (receiver != null) {
                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver)
                    liveReceiver = null
                }
            }

            else -> sendNoResult(callbackContext)
        }
    }

    /**
     * Only CAMERA entries are acted on. Each one is paired with grantResults at the same index,
     * and requestCode picks which flow to resume with the stored request.
     */
    override fun onRequestPermissionResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
        if (permissions != null) {
            permissions.forEachIndexed { index, permission ->
                when (permission) {
                    Manifest.permission.CAMERA -> {
                        if (grantResults!![index] == PackageManager.PERMISSION_GRANTED) {
                            if (requestCode == CODE_PERMISSION_GET_IMAGE) {
                                getTextFromImage(callbackContext, textFromImageRequest)
                            } else if (requestCode == CODE_PERMISSION_GET_CAMERA) {
                                getTextFromCamera(callbackContext, textFromCameraRequest)
                            } else if (requestCode == CODE_PERMISSION_GET_CAMERA_LIVE) {
                                getTextFromCameraLive(callbackContext, textFromCameraRequest)
                            }
                        } else {
                            sendCameraPermissionError(callbackContext)
                        }
                    }
                }
            }
            // Logging runs only when the permissions array is non-null.
            Global.logPermission(permissions, grantResults)
        }
    }

    /**
     * The work runs on the thread pool, so execute returns right away. An empty argument gives a
     * null request, which still continues to the system camera instead of failing. A JSON parse
     * failure is reported through error with the action name.
     */
    private fun getTextFromImage(action: String, args: JSONArray, callbackContext: CallbackContext) = cordova.threadPool.execute {
        try {
            val strJson = args.optString(0)
            val textFromImageRequest = if (!TextUtils.isEmpty(strJson)) JsonHelper.fromJson(strJson, GetTextFromImageRequest::class.java) as GetTextFromImageRequest else null
            this.textFromImageRequest = textFromImageRequest
            getTextFromImage(callbackContext, textFromImageRequest)
        } catch (e: Exception) {
            error(callbackContext, action, e)
        }
    }
    /**
     * Unlike the image action, an empty argument here is answered with insufficient params,
     * because a camera session needs regex items.
     */
    private fun getTextFromCamera(action: String, args: JSONArray, callbackContext: CallbackContext) = cordova.threadPool.execute {
        try {
            val strJson = args.optString(0)
            if (!TextUtils.isEmpty(strJson)) {
                val textFromCameraRequest = JsonHelper.fromJson(strJson, GetTextFromCameraRequest::class.java) as GetTextFromCameraRequest
                this.textFromCameraRequest = textFromCameraRequest
                getTextFromCamera(callbackContext, textFromCameraRequest)
            } else {
                sendInsuficientParams(callbackContext)
            }
        } catch (e: Exception) {
            error(callbackContext, action, e)
        }
    }
    /**
     * Same parsing as the one-shot camera action; the only difference is that the live worker is
     * called next.
     */
    private fun getTextFromCameraLive(action: String, args: JSONArray, callbackContext: CallbackContext)  = cordova.threadPool.execute {
        try {
            val strJson = args.optString(0)
            if (!TextUtils.isEmpty(strJson)) {
                val textFromCameraRequest = JsonHelper.fromJson(strJson, GetTextFromCameraRequest::class.java) as GetTextFromCameraRequest
                this.textFromCameraRequest = textFromCameraRequest
                getTextFromCameraLive(callbackContext, textFromCameraRequest)
            } else {
                sendInsuficientParams(callbackContext)
            }
        } catch (e: Exception) {
            error(callbackContext, action, e)
        }
    }

    /**
     * Posts a local broadcast for the recognizer screen and reports success immediately, without
     * waiting for that screen to close. The final result still arrives later through
     * onActivityResult under CODE_LIVE_OCR.
     */
    private fun closeCamera(callbackContext: CallbackContext) {
        val closeIntent = Intent("com.obrovio.action.CLOSE_TEXT_RECOGNITION")
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(closeIntent)
        callbackContext.success()
    }

    /**
     * Branch order: a null request or empty path means take a photo. In that case customCamera
     * true with cameraVersion 2 opens the V2 camera with the crop flag, customCamera true with any
     * other version opens the first custom camera, and otherwise the system camera is used. A
     * non-empty path skips the camera and the permission check altogether.
     */
    private fun getTextFromImage(callbackContext: CallbackContext, textFromImageRequest: GetTextFromImageRequest?) {
        if (textFromImageRequest == null || TextUtils.isEmpty(textFromImageRequest.path)) {
            if (hasCameraPermission()) {
                if (textFromImageRequest?.customCamera == true) {
                    val useV2 = textFromImageRequest.cameraVersion == CAMERA_V2
                    if (useV2) {
                        getImageFromCustomCameraV2(textFromImageRequest.cropEnabled)
                    } else {
                        getImageFromCustomCamera()
                    }
                } else {
                    getImageFromSystemCamera()
                }
            } else {
                // Stored again so that the permission callbacks resume with exactly this request,
                // which may be null.
                this.textFromImageRequest = textFromImageRequest
                currentPermissionCode = CODE_PERMISSION_GET_IMAGE
                requestCameraPermission(currentPermissionCode)
            }
        } else {
            // A path that does not exist is answered with error code 101 and no recognition is
            // attempted.
            if (FilesUtil.exists(textFromImageRequest.path)) {
                recognizeText(callbackContext, textFromImageRequest, File(textFromImageRequest.path))
            } else {
                sendErrorResponse(callbackContext, OCRError.FileNotFound.code, "File not found")
            }
        }
    }
    /**
     * A null request, a null regex or an empty regex array is rejected before permission is
     * checked. The `!!` below relies on this check.
     */
    private fun getTextFromCamera(callbackContext: CallbackContext, textFromCameraRequest: GetTextFromCameraRequest?) {
        if (!textFromCameraRequest?.regex.isNullOrEmpty()) {
            if (hasCameraPermission()) {
                // Passing false launches the same recognizer screen, but no receiver is
                // registered, so only the final activity result is sent.
                getTextFromCamera(callbackContext, textFromCameraRequest!!.regex!!, false)
            } else {
                currentPermissionCode = CODE_PERMISSION_GET_CAMERA
                requestCameraPermission(currentPermissionCode)
            }
        } else {
            sendInsuficientParams(callbackContext)
        }
    }
    /**
     * Same checks as the one-shot camera path; only the permission code and the live flag differ.
     */
    private fun getTextFromCameraLive(callbackContext: CallbackContext, textFromCameraRequest: GetTextFromCameraRequest?) {
        if (!textFromCameraRequest?.regex.isNullOrEmpty()) {
            if (hasCameraPermission()) {
                getTextFromCamera(callbackContext, textFromCameraRequest!!.regex!!, true)
            } else {
                currentPermissionCode = CODE_PERMISSION_GET_CAMERA_LIVE
                requestCameraPermission(currentPermissionCode)
            }
        } else {
            sendInsuficientParams(callbackContext)
        }
    }

    /**
     * The camera app is given a content Uri for cameraImageFile through EXTRA_OUTPUT. The image is
     * then read from that file and not from the result intent.
     */
    private fun getImageFromSystemCamera() {
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraImageFile = createCameraImageFile()
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FilesUtil.getUriForFile(getActivity().applicationContext, cameraImageFile))
        try {
            cordova.startActivityForResult(this, captureIntent, CODE_SYSTEM_CAMERA)
        } catch (e: Exception) {
            // The exception is rethrown unchanged; the finally block still dismisses the progress
            // dialog whether or not the launch succeeded.
            throw e
        } finally {
            dismissProgressDialog()
        }
    }
    /**
     * CameraActivity receives the file path as "imagePath" and, on RESULT_OK, the plugin expects
     * the image at that path.
     */
    private fun getImageFromCustomCamera() {
        val cameraIntent = Intent(getActivity(), CameraActivity::class.java)
        cameraImageFile = createCameraImageFile()
        cameraIntent.putExtra("imagePath", cameraImageFile.path)
        cordova.startActivityForResult(this, cameraIntent, CODE_CUSTOM_CAMERA)
        dismissProgressDialog()
    }
    /**
     * CameraHostActivity uses the keys "filePath" and "cropEnabled". Its result is handled exactly
     * like the other two cameras.
     */
    private fun getImageFromCustomCameraV2(cropEnabled: Boolean) {
        cameraImageFile = createCameraImageFile()
        val intent = Intent(getActivity(), CameraHostActivity::class.java)
        intent.putExtra("filePath", cameraImageFile.path)
        intent.putExtra("cropEnabled", cropEnabled)
        cordova.startActivityForResult(this, intent, CODE_CUSTOM_CAMERA_V2)
    }
    /**
     * The regex items go to TextRecognizerActivity as an extra, and every mode reports back under
     * CODE_LIVE_OCR.
     */
    private fun getTextFromCamera(callbackContext: CallbackContext, regex: Array<RegexItem>, liveMatches: Boolean) {
        val cameraIntent = Intent(getActivity(), TextRecognizerActivity::class.java)
        cameraIntent.putExtra("regexItems", regex)
        cameraIntent.putExtra("liveMatches", liveMatches)
        cordova.startActivityForResult(this, cameraIntent, CODE_LIVE_OCR)

        if (liveMatches) {
            // Any earlier receiver is removed first, so a repeated live call never leaves two
            // receivers posting to the callback.
            liveReceiver?.let {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(it)
            }
            liveReceiver = getTextRecognizeReceiver()
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(liveReceiver!!, IntentFilter("com.obrovio.ACTION_TEXT_RECOGNIZED"))
        }
    }

    /**
     * The temporary directory is created if needed. Names come from the current time in
     * milliseconds, so two captures in the same millisecond would share a file.
     */
    private fun createCameraImageFile(): File {
        val tempDir = Path.getTemporaryDir()
        FilesUtil.createDirectory(tempDir, false)
        return File(tempDir, "${System.currentTimeMillis()}.jpg")
    }

    /**
     * Converts the file to a content Uri through FilesUtil and decodes it with
     * InputImage.fromFilePath before recognition.
     */
    private fun recognizeText(callbackContext: CallbackContext, textFromImageRequest: GetTextFromImageRequest?, file: File) {
        val fileUri = FilesUtil.getUriForFile(getActivity().applicationContext, file)
        val image = InputImage.fromFilePath(getActivity().applicationContext, fileUri)
        recognizeText(callbackContext, textFromImageRequest, image)
    }
    private fun recognizeText(callbackContext: CallbackContext, textFromImageRequest: GetTextFromImageRequest?, uri: Uri) {
        val image = InputImage.fromFilePath(getActivity().applicationContext, uri)
        recognizeText(callbackContext, textFromImageRequest, image)
    }
    /**
     * Runs on the thread pool and shows a progress dialog that stays up until ML Kit calls either
     * listener. Each listener dismisses the dialog after replying.
     */
    private fun recognizeText(callbackContext: CallbackContext, textFromImageRequest: GetTextFromImageRequest?, image: InputImage) = cordova.threadPool.execute {
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        showProgressDialog(LanguageManager.getText("RecognizeTextTitle"), LanguageManager.getText("RecognizeTextMessage"))
        recognizer.process(image)
            .addOnSuccessListener { visionText ->
                callbackContext.success(getJsonObject(getOcrResponse(textFromImageRequest, visionText)))
                dismissProgressDialog()
            }
            .addOnFailureListener { e ->
                error(callbackContext, "GetTextFromImage", e)
                dismissProgressDialog()
            }
    }
    /**
     * A non-empty regex array on the request switches the reply from full text to regex matches.
     * Without a request, full text is always returned.
     */
    private fun getOcrResponse(request: GetTextFromImageRequest?, textRecognizerResult: Text): GetTextFromImageResponse {
        return if (!request?.regex.isNullOrEmpty()) {
            getRegexResponse(textRecognizerResult, request!!.regex!!)
        } else {
            getTextResponse(textRecognizerResult)
        }
    }
    /**
     * Copies ML Kit's block, line and element tree into plain data classes. For example, a block
     * "Total 12" on one line becomes a line with the elements ["Total", "12"]. matches stays null
     * in this mode.
     */
    private fun getTextResponse(textRecognizerResult: Text): GetTextFromImageResponse {
        val response = GetTextFromImageResponse(
            text = textRecognizerResult.text,
            blocks = mutableListOf(),
        )
        for (textBlock in textRecognizerResult.textBlocks) {
            val block = TextBlock(text = textBlock.text, lines = mutableListOf())
            for (textLine in textBlock.lines) {
                val line = TextLine(text = textLine.text, elements = mutableListOf())
                for (textElement in textLine.elements)
                    line.elements.add(textElement.text)
                block.lines.add(line)
            }
            response.blocks?.add(block)
        }
        return response
    }
    /**
     * Each pattern is searched case-insensitively over the whole recognized text. For example, the
     * key "num" with pattern "\d+" on the text "A1 b22" yields KeyMatches("num", ["1", "22"]).
     * Keys with no match are left out, so matches can be an empty list.
     */
    private fun getRegexResponse(result: Text, regexList: Array<RegexItem>): GetTextFromImageResponse {
        val response = GetTextFromImageResponse(matches = mutableListOf())
        for (regexItem in regexList) {
            val key = regexItem.key
            val pattern = regexItem.value
            val regex = try {
                // A pattern that fails to compile is logged and skipped; the remaining items are
                // still checked and no error is sent for it.
                Regex(pattern, RegexOption.IGNORE_CASE)
            } catch (e: Exception) {
                Log.e("PGOCR", "Regex inválida: $pattern", e)
                continue // salta al siguiente
            }
            val matches = regex.findAll(result.text).map { it.value }.toList()
            if (matches.any()) {
                response.matches?.add(KeyMatches(key, matches.toTypedArray()))
            }
        }
        return response
    }
    /**
     * Reads the "matches" Parcelable array from the recognizer's result. It uses the typed getter
     * from API 33 on and the untyped one before that, then converts the array to KeyMatches.
     */
    private fun sendTextFromCameraResponse(intent: Intent) {
        val matches = Global.convertParcelableArray(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayExtra("matches", Parcelable::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayExtra("matches")
        }, KeyMatches::class.java)
        val response = GetTextFromCameraResponse(matches = matches)
        callbackContext.success(getJsonObject(response))
    }
    private fun hasCameraPermission() = hasPermission(Manifest.permission.CAMERA)
    /**
     * Runs on the UI thread so the never-ask dialog can be built there. That dialog's settings
     * screen reports back through onActivityResult under CODE_APPLICATION_SETTINGS.
     */
    private fun requestCameraPermission(permissionCode: Int) {
        getActivity().runOnUiThread {
            val neverAskCallback = getNeverAskPermissionDialog(
                LanguageManager.getText("NeverAskCameraPermissionTitle"),
                LanguageManager.getText("NeverAskCameraPermissionMessage"),
                CODE_APPLICATION_SETTINGS
            )
            requestPermission(Manifest.permission.CAMERA, permissionCode, null, neverAskCallback)
        }
    }

    /**
     * Uses error code 100 from OCRError.
     */
    private fun sendCameraPermissionError(callbackContext: CallbackContext) {
        sendErrorResponse(callbackContext, OCRError.CameraPermissionDenied.code, "Camera permission denied")
    }

    /**
     * Removes a live receiver that is still registered if the plugin goes away before the
     * recognizer screen returns.
     */
    override fun onDestroy() {
        liveReceiver?.let {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(it)
        }
        super.onDestroy()
    }
    /**
     * Each broadcast carries the same "matches" extra as the final result and is decoded the same
     * way.
     */
    private fun getTextRecognizeReceiver(): BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val matches = Global.convertParcelableArray(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableArrayExtra("matches", Parcelable::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableArrayExtra("matches")
            }, KeyMatches::class.java)
            val result = GetTextFromCameraResponse(matches = matches)
            val plugin = PluginResult(PluginResult.Status.OK, getJsonObject(result))
            // keepCallback leaves the JavaScript callback open, so the partial results that follow
            // and the final result from onActivityResult can still be delivered.
            plugin.keepCallback = true
            callbackContext.sendPluginResult(plugin)
        }
    }

    /**
     * The numeric codes are sent to the caller in error responses.
     */
    enum class OCRError(val code: Int) {
        CameraPermissionDenied(100),
        FileNotFound(101),
        InvalidRegex(102)
    }

    /**
     * path is read only when it is non-empty; otherwise the camera fields apply. cropEnabled is
     * used only by the V2 camera, and a non-empty regex changes the reply format.
     */
    data class GetTextFromImageRequest(
        val path: String,
        val customCamera: Boolean,
        val cameraVersion: Int? = null,
        val cropEnabled: Boolean = false,
        val regex: Array<RegexItem>? = null
    )
    /**
     * The live and one-shot camera actions both require a non-empty regex.
     */
    data class GetTextFromCameraRequest(
        val regex: Array<RegexItem>? = null
    )
    /**
     * Only the fields for the chosen mode are filled: text and blocks for plain recognition,
     * matches for regex mode. The rest stay null.
     */
    data class GetTextFromImageResponse(
        var text: String? = null,
        var blocks: MutableList<TextBlock>? = null,
        var matches: MutableList<KeyMatches>? = null
    )
    /**
     * Used for both streamed partial results and the final camera reply.
     */
    data class GetTextFromCameraResponse(
        var matches: Array<KeyMatches>? = null
    )

    /**
     * Only the text of ML Kit's hierarchy is kept, as blocks holding lines that hold element
     * strings.
     */
    data class TextBlock(
        val text: String,
        val lines: MutableList<TextLine>,
    )
    data class TextLine(
        val text: String,
        val elements: MutableList<String>,
    )

}
