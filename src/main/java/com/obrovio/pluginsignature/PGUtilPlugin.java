/*
 * Lets the web layer ask for a PDF to be signed: execute handles "SignPdf" and passes every other
 * action to the base plugin. The JSON request is parsed on the Cordova thread pool and checked,
 * then SignDocumentActivity is started with request code 100. When it returns, onActivityResult
 * answers through the callbackContext and mOutputFilePath stored by the latest calls, so signPdf
 * must run before the result arrives. Failures are reported through the inherited error and
 * sendErrorResponse helpers.
 */
package com.obrovio.pluginsignature;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.obrovio.core.globals.Path;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.signaturelib.SignDocumentActivity;
import com.obrovio.utils.serializer.JsonHelper;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class PGUtilPlugin extends com.obrovio.core.plugins.PGUtilPlugin {

    /**
     * Result codes sent back to JavaScript: 1 and 2 go through sendSignPdfResponse after the
     * activity returns, while 3 and 4 go through sendErrorResponse before anything is launched.
     */
    private final int PDFSIGN_RESULT_OK = 1;
    private final int PDFSIGN_RESULT_CANCEL = 2;
    private final int PDFSIGN_RESULT_BAD_REQUEST = 3;
    private final int PDFSIGN_RESULT_FILE_NOT_FOUND = 4;

    private String mOutputFilePath;

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // onActivityResult gets no context argument, so the context is kept here; each later
        // execute call replaces it.
        this.callbackContext = callbackContext;

        Log.d("Plugin", action);

        try {
            if (action.equals("SignPdf")) {
                signPdf(action, args, callbackContext);
                return true;
            }
        } catch (Exception e) {
            error(callbackContext, action, e);
        }

        return super.execute(action, args, callbackContext);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 100 is the request code passed to startActivityForResult in signPdf; other request codes
        // are left to the base class.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                sendSignPdfResponse(callbackContext, PDFSIGN_RESULT_OK, mOutputFilePath);
            } else {
                // Any result other than RESULT_OK, including a plain back press, is reported as
                // cancel (2), with no path.
                sendSignPdfResponse(callbackContext, PDFSIGN_RESULT_CANCEL);
            }
        }
    }

    private void signPdf(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Parsing and the file check run on the thread pool, so execute returns true at once and
        // the answer arrives later through callbackContext.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // Only the first argument is read, as a JSON string; an empty array gets the
                    // insufficient-parameters reply instead.
                    if (args.length() > 0) {
                        String params = args.getString(0);
                        PGUtilPlugin.SignPdfRequest request = (PGUtilPlugin.SignPdfRequest) JsonHelper.fromJson(params, PGUtilPlugin.SignPdfRequest.class);
                        signPdf(callbackContext, request);
                    } else {
                        sendInsuficientParams(callbackContext);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void signPdf(final CallbackContext callbackContext, SignPdfRequest request) {
        if (request == null) {
            sendErrorResponse(callbackContext, PDFSIGN_RESULT_BAD_REQUEST, "Bad request");
            return;
        }

        String path = request.getPath();
        // A missing, empty or nonexistent input path stops here with code 4, before any output
        // path is chosen.
        if (TextUtils.isEmpty(path) || !(new File(path)).exists()) {
            sendErrorResponse(callbackContext, PDFSIGN_RESULT_FILE_NOT_FOUND, "File not found");
            return;
        }

        // Stored before launching so that onActivityResult can return it on success; it is null
        // when no temporary directory is available.
        mOutputFilePath = getOutputPdfFilePath();
        Intent intent = new Intent(getActivity(), SignDocumentActivity.class);
        intent.putExtra("input_filepath", request.getPath());
        intent.putExtra("output_filepath", mOutputFilePath);
        intent.putExtra("signature_width", request.getWidth());
        intent.putExtra("signature_height", request.getHeight());
        intent.putExtra("position", request.getPosition());
        intent.putExtra("all_pages", request.isAllPages());
        intent.putExtra("multiple", request.isMultipleSign());
        intent.putExtra("x", request.getX());
        intent.putExtra("y", request.getY());
        // The plugin itself is the result handler, so the activity's outcome comes back to
        // onActivityResult above.
        cordova.startActivityForResult(this, intent, 100);
    }

    private String getOutputPdfFilePath() {
        String outputPath = null;
        String folder = Path.getTemporaryDir();
        if (folder != null) {
            FilesUtil.createDirectory(folder, false, true);
            // The name is the current time in milliseconds, added directly to the folder string:
            // folder "/tmp/" at 12345 ms gives "/tmp/12345.pdf".
            outputPath = folder + System.currentTimeMillis() + ".pdf";
        }
        return outputPath;
    }

    private void sendSignPdfResponse(CallbackContext callbackContext, int result) {
        sendSignPdfResponse(callbackContext, result, null);
    }

    private void sendSignPdfResponse(CallbackContext callbackContext, int result, String path) {
        SignPdfResponse response = new SignPdfResponse();
        response.setResultCode(result);
        // A null or empty path is left out, so a cancel reply carries only resultCode.
        if (!TextUtils.isEmpty(path)) {
            response.setPath(path);
        }
        try {
            callbackContext.success(getJsonObject(response));
        } catch (JSONException e) {
            error(callbackContext, "SignPdf", e);
        }
    }

    /**
     * Has no setters; its values come only from JsonHelper.fromJson in signPdf.
     */
    private class SignPdfRequest {

        private String path;
        private float width;
        private float height;
        private int position;
        private boolean allPages;
        private boolean multipleSign;
        private int x;
        private int y;

        public String getPath() {
            return path;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }

        public int getPosition() {
            return position;
        }

        public boolean isAllPages() {
            return allPages;
        }

        public boolean isMultipleSign() {
            return multipleSign;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }
    }

    /**
     * Turned into JSON by getJsonObject and passed to callbackContext.success.
     */
    private class SignPdfResponse {

        private int resultCode;
        private String path;

        public void setResultCode(int resultCode) {
            this.resultCode = resultCode;
        }

        public void setPath(String path) {
            this.path = path;
        }

    }

}
