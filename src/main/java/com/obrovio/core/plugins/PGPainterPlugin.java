/*
 * Exposes two Cordova actions that open the painter screen and hand the finished image file back
 * to JavaScript. execute routes GetSignature and GetImageFromPaint to worker-thread handlers,
 * which pick a temporary output path, read options from the arguments and call callPainter to
 * start PainterActivity with request code 103. Per-request state lives in fields (the output path,
 * the mode, the gallery and cancel flags), so onActivityResult can later choose between the
 * signature reply, the image reply with its file size, or a cancel reply. Each new call overwrites
 * these fields, so they always describe the latest request.
 */
package com.obrovio.core.plugins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.plugins.media.MediaHelper;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.ImageHelper;
import com.obrovio.gui.painter.PainterActivity;
import com.obrovio.utils.Base64Helper;
import com.obrovio.utils.serializer.JsonHelper;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGPainterPlugin extends BasePlugin
{
    /**
     * Mode names stored in mType; callPainter turns the signature one into the boolean Signature
     * extra for the painter.
     */
    final String TYPE_DRAW = "draw";
    final String TYPE_SIGNATURE = "signature";

    /**
     * Output path chosen before the painter starts, then replaced by the ImagePath extra the
     * painter returns on success.
     */
    String mImagePath;
    boolean mResultResponse = false;
    /**
     * Mode of the latest painter launch, set by callPainter and read in onActivityResult to pick
     * the reply format.
     */
    String mType = "signature";
    /**
     * Set only from a GetImageFromPaint request; when true the finished image is also copied into
     * the gallery directory.
     */
    private boolean mSaveToGallery = false;
    /**
     * When true, a cancelled painter answers with a null result instead of no result; read by
     * sendNullOrNoResult.
     */
    private boolean mNotifyOnCancel = false;

    /**
     * Executa o método GetSignature ou GetImageFromPaint do plugin no Cordova.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        // Kept on the instance because the answer is sent later from onActivityResult or a worker
        // thread, not from this call.
        this.callbackContext = callbackContext;

        Log.d("Plugin", action);
        try {
            if (action.equals("GetSignature")){
                getSignature(action, args, callbackContext);
                return true;
            }
            else if (action.equals("GetImageFromPaint")){
                getImageFromPaint(action, args, callbackContext);
                return true;
            }
            // Unknown actions return false so Cordova treats them as unsupported.
            return false;
        }  catch (Exception e) {
            error(callbackContext, action, e);
            return false;
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // 103 is the request code callPainter passes to startActivityForResult; results for any
        // other code are ignored here.
        if (requestCode == 103) {
            if(resultCode == Activity.RESULT_OK){
                // A successful result carries the final file path in the ImagePath extra, which
                // overwrites the path chosen before launch.
                Bundle data = intent.getExtras();
                mImagePath = data.getString("ImagePath");

                // A signature is answered with a plain path string, while a drawing is answered
                // with a JSON object that also holds the size.
                if (mType.equals(TYPE_SIGNATURE)) {
                    sendGetSignatureResponse(mImagePath);
                } else {
                    sendGetImageFromPaintResponse(mImagePath);
                }
            }
            else {
                // Any result other than RESULT_OK, such as the user backing out, counts as a
                // cancel.
                sendNullOrNoResult(callbackContext);
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private void getSignature(final String action, final JSONArray args, final CallbackContext callbackContext){
        // The work runs on Cordova's thread pool, so directory creation and argument parsing
        // happen off the thread that called execute.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    if (args.length() > 0) {
                        final String targetSignature = args.getString(0);

                        // Argument 1 is an index into Bitmap.CompressFormat.values(); a null or
                        // absent value selects index 0.
                        int compressFormat = args.isNull(1) ? 0 : args.optInt(1);
                        // Argument 2 is read as an int and widened to float; it defaults to 6 when
                        // absent or not numeric, and negatives are raised to 0 below.
                        float strokeWidth = args.optInt(2, 6);

                        // The output path is set only if the temporary directory exists or can be
                        // created; otherwise mImagePath is left as it was.
                        if (FilesUtil.createDirectory(Path.getTemporaryDir(), false, true)) {
                            // The file name is the current time in milliseconds plus the extension
                            // for the chosen format, e.g. a time of 1234567 gives
                            // <tempdir>1234567.<ext>.
                            String path = Path.getTemporaryDir() + System.currentTimeMillis();
                            String extension = ImageHelper.getExtensionByCompressFormat(Bitmap.CompressFormat.values()[compressFormat]);
                            mImagePath = String.format("%s.%s", path, extension);
                        }

                        // The fourth argument asks for a null answer when the user cancels.
                        mNotifyOnCancel = args.optBoolean(3);

                        // The painter always opens in signature mode for this action.
                        callPainter(TYPE_SIGNATURE, mImagePath, null, null, compressFormat, Math.max(strokeWidth, 0));
                    } else {
                        // With no arguments at all the caller gets the insufficient-parameters
                        // error and no painter opens.
                        sendInsuficientParams(callbackContext);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Parses argument 0 as a JSON request object; with no arguments the request stays null and the
     * default drawing setup is used.
     */
    private void getImageFromPaint(final String action, final JSONArray args, final CallbackContext callbackContext){
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // Carrega o objeto request
                    GetImageFromPaintRequest request = null;

                    if (args.length() > 0) {
                        String jsonRequest = args.getString(0);
                        request = JsonHelper.fromJson(jsonRequest, GetImageFromPaintRequest.class);
                    }

                    getImageFromPaint(callbackContext, request);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    @SuppressLint("DefaultLocale")
    private void getImageFromPaint(final CallbackContext callbackContext, GetImageFromPaintRequest request) {
        // Missing or negative formats fall back to index 0, and so does any index at or past
        // values().length, e.g. an index equal to the enum size becomes 0.
        int compressFormat = (request == null || request.getCompressFormat() < 0) ? 0 : request.getCompressFormat();
        if (compressFormat >= Bitmap.CompressFormat.values().length)
            compressFormat = 0;

        // The output path is built the same way as for signatures: temporary directory plus
        // millisecond time plus extension.
        if (FilesUtil.createDirectory(Path.getTemporaryDir(), false, true)) {
            String path = Path.getTemporaryDir() + System.currentTimeMillis();
            String extension = ImageHelper.getExtensionByCompressFormat(Bitmap.CompressFormat.values()[compressFormat]);
            mImagePath = String.format("%s.%s", path, extension);
        }

        // Trata o request
        if (request != null) {
            // The flags are copied into fields because the reply is built later, in
            // sendGetImageFromPaintResponse or sendNullOrNoResult.
            mSaveToGallery = request.isSaveToGallery();
            mNotifyOnCancel = request.isNotifyOnCancel();
            float strokeWidth = Math.max(request.getStrokeWidth(), 0);
            final String backgroundImage = request.getBackgroundImage();

            // Utiliza o backgroundImage
            if (backgroundImage != null) {
                // A file path takes precedence over Base64; the file must exist, otherwise error
                // 100 is sent and no painter opens.
                if (FilesUtil.exists(backgroundImage)) {
                    callPainter(TYPE_DRAW, mImagePath, backgroundImage, null, compressFormat, strokeWidth);
                } else {
                    sendErrorResponse(callbackContext, PainterError.FileNotFound.value, "File not found");
                }

                // Utiliza o backgroundImageBase64
            } else {
                final String backgroundImageBase64 = request.getBackgroundImageBase64();
                if (backgroundImageBase64 != null) {
                    // Base64 is used only when no path was given, and it is validated before
                    // launch, so bad input fails with error 101.
                    if (Base64Helper.isBase64Encoded(backgroundImageBase64)) {
                        callPainter(TYPE_DRAW, mImagePath, null, backgroundImageBase64, compressFormat, strokeWidth);
                    } else {
                        sendErrorResponse(callbackContext, PainterError.BadBase64.value, "Bad Base64");
                    }
                    // Não passou background
                } else {
                    // Neither background source was given, so the painter opens on an empty canvas
                    // with the requested format and stroke.
                    callPainter(TYPE_DRAW, mImagePath, null, null, compressFormat, strokeWidth);
                }
            }

        } else {
            // Without a request object the defaults are format index 0 and stroke width 6;
            // mSaveToGallery and mNotifyOnCancel keep whatever earlier calls set.
            callPainter(TYPE_DRAW, mImagePath, null, null, 0, 6);
        }
    }

    /**
     * Packs the output path, mode, localized titles, background source, format index and stroke
     * width into extras for PainterActivity, records the mode, then starts it for result.
     */
    private void callPainter(String type, String imagePath, String backgroundImage, String backgroundImageBase64, int compressFormat, float strokeWidth){
        Intent intent = new Intent(getActivity(), PainterActivity.class);
        intent.putExtra("ImagePath", imagePath);
        // The Signature extra is true only for the signature mode; the drawing mode sends false.
        intent.putExtra("Signature", type.equals(TYPE_SIGNATURE));
        intent.putExtra("signatureTitle", LanguageManager.getText("SignatureTitle"));
        intent.putExtra("canvasTitle", LanguageManager.getText("CanvasTitle"));
        intent.putExtra("chooseColorTitle", LanguageManager.getText("ChooseColorTitleText"));
        intent.putExtra("strokeWidthTitle", LanguageManager.getText("StrokeWidthTitleText"));
        // In every shown caller at most one of the two background extras is non-null.
        intent.putExtra("backgroundImagePath", backgroundImage);
        intent.putExtra("backgroundImageBase64", backgroundImageBase64);
        intent.putExtra("compressFormat", compressFormat);
        intent.putExtra("strokeWidth", strokeWidth);

        // Set before launching so onActivityResult reads the mode of this launch.
        mType = type;

        // Request code 103 is what onActivityResult matches to route the painter's reply back
        // here.
        cordova.startActivityForResult(this, intent, 103);
    }

    /**
     * Reads mImagePath, which onActivityResult has just set to the returned path, makes a
     * thumbnail of it, and sends the path string as the success value.
     */
    private void sendGetSignatureResponse(final String imagePath){
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    ImageHelper.saveThumbnail(mImagePath);

                    callbackContext.success(mImagePath);
                } catch (Exception e) {
                    // Any failure in thumbnail creation is reported with the generic error code
                    // and the exception message.
                    sendErrorResponse(CommonError.GenericError.value, e.getMessage());
                }
            }
        });
    }

    private void sendGetImageFromPaintResponse(final String imagePath) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // The size sent back in the response comes from FilesUtil.getFileSize and is
                    // read before the gallery copy and thumbnail are made.
                    long size = FilesUtil.getFileSize(imagePath, 1);

                    if (mSaveToGallery) {
                        saveToGallery(imagePath);
                    }

                    ImageHelper.saveThumbnail(imagePath);

                    // The reply object carries the path and size, and is turned into a JSONObject
                    // for the success callback.
                    GetImageFromPaintResponse response = new GetImageFromPaintResponse(imagePath, size);
                    JSONObject json = getJsonObject(response);
                    callbackContext.success(json);
                } catch (Exception e) {
                    sendErrorResponse(CommonError.GenericError.value, e.getMessage());
                }
            }
        });
    }

    /**
     * Copies the image under the same file name into the gallery directory, creating that
     * directory when missing, then registers the copy through MediaHelper with the content
     * resolver; it does nothing if the source file is gone.
     */
    private void saveToGallery(String imagePath) throws Exception {
        File file = new File(imagePath);

        if (file.exists()) {
            String galleryDir = Path.getGalleryDir(getActivity().getApplicationContext());
            if (!FilesUtil.exists(galleryDir)) {
                FilesUtil.createDirectory(galleryDir, false, false);
            }

            String fileName = file.getName();
            // The gallery directory is joined directly to the file name, with no separator added
            // here.
            String newPath = galleryDir + fileName;

            FilesUtil.copyFile(imagePath, newPath);
            MediaHelper.insertMedia(getActivity().getContentResolver(), newPath, fileName, "", 1);
        }
    }

    /**
     * Chooses the cancel reply from the flag set by the latest request.
     */
    private void sendNullOrNoResult(CallbackContext callbackContext) {
        if(mNotifyOnCancel) {
            sendNullResult(callbackContext);
        }

        else {
            sendNoResult(callbackContext);
        }
    }

    /**
     * Request shape that JsonHelper.fromJson fills from argument 0 of GetImageFromPaint.
     */
    private class GetImageFromPaintRequest{
        private String backgroundImage;
        private String backgroundImageBase64;
        private boolean saveToGallery;
        private boolean notifyOnCancel;
        private int compressFormat;
        private float strokeWidth;

        public String getBackgroundImage() {
            return backgroundImage;
        }

        public String getBackgroundImageBase64() {
            return backgroundImageBase64;
        }

        public boolean isSaveToGallery() {
            return saveToGallery;
        }

        public boolean isNotifyOnCancel() {
            return notifyOnCancel;
        }

        public int getCompressFormat() {
            return compressFormat;
        }

        public float getStrokeWidth() {
            return strokeWidth;
        }
    }

    /**
     * Reply for GetImageFromPaint: where the image was saved and the size measured for it.
     */
    private class GetImageFromPaintResponse{
        private String path;
        private long size;

        public GetImageFromPaintResponse(String path, long size) {
            this.path = path;
            this.size = size;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }

    /**
     * Plugin-specific error codes for sendErrorResponse: 100 for a missing background file, 101
     * for invalid Base64.
     */
    enum PainterError {
        FileNotFound(100), BadBase64(101);

        private int value;

        PainterError(int value){
            this.value = value;
        }
    }
}
