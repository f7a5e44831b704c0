/*
 * Exposes a ScanCode Cordova action that opens the barcode scanning screen, asking for camera
 * permission first when needed, and returns the scanned code as JSON. scanCode builds a
 * ScanCodeRequest from either a JSON object or positional arguments, stores it, and then either
 * opens the camera at once or starts the permission flow. onRequestPermissionResult, or the return
 * from the settings screen in onActivityResult, resumes the scan with the stored request. The
 * result object mScanCodeObj is created at launch, filled in onActivityResult, and saved to and
 * restored from the instance state bundle, so a reply can still be built if the activity is
 * recreated while scanning.
 */
package com.obrovio.core.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.obrovio.core.activities.barcode.BarcodeScanActivity;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.utils.serializer.JsonHelper;
import com.google.gson.annotations.SerializedName;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGScannerPlugin extends BasePlugin
{
    /**
     * Bundle key under which mScanCodeObj is saved and restored.
     */
    private static final String EXTRA_SCAN_CODE_OBJECT = "scanCodeObject";
    /**
     * Both this code and CODE_REQUEST_APPLICATION_SETTINGS are 1000; onActivityResult tells the
     * settings return apart by also checking mCurrentPermissionRequestCode.
     */
    private static final int CODE_PERMISSION_SCAN_CODE = 1000;
    private static final int CODE_REQUEST_APPLICATION_SETTINGS = 1000;

    boolean mResultResponse = false;
    /**
     * Result of the current scan: created in openCameraForScan, filled in onActivityResult, and
     * kept across activity recreation.
     */
    ScanCodeObj mScanCodeObj = null;

    /**
     * Set by scanCode just before asking for permission, so the return from the settings screen
     * knows to resume the scan.
     */
    private int mCurrentPermissionRequestCode = 0;
    /**
     * Stored so the scan can resume with the same options after the permission prompt or the
     * settings screen.
     */
    private ScanCodeRequest mScanCodeRequest = null;

    /**
     * Executa o método ScanCode do plugin no Cordova.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        this.callbackContext = callbackContext;

        Log.d("Plugin", action);
        try {
            if (action.equals("ScanCode")){
                scanCode(action, args, callbackContext);
                return true;
            }
            return false;
        }  catch (Exception e) {
            error(callbackContext, action, e);
            return false;
        }
    }

    /**
     * Saves mScanCodeObj, which already holds the target chosen at launch, so the reply can be
     * completed after the activity is recreated.
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable(EXTRA_SCAN_CODE_OBJECT, mScanCodeObj);

        return state;
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext){
        super.onRestoreStateForActivityResult(state, callbackContext);

        // The reply after recreation goes to the callback Cordova hands back together with the
        // saved state.
        this.callbackContext = callbackContext;
        mScanCodeObj = state.getParcelable(EXTRA_SCAN_CODE_OBJECT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // 400 is the request code openCameraForScan uses when it starts the scanner.
        if(requestCode == 400) {
            if(resultCode == Activity.RESULT_OK){

                // The scanner returns the decoded text under value and a numeric format code,
                // which getFormatString turns into a name.
                String barcode = intent.getStringExtra("value");
                String format = getFormatString(intent.getIntExtra("format", 0));

                mScanCodeObj.setCode(barcode);
                mScanCodeObj.setFormat(format);

            }
            else
            {
                // On cancel the reply still succeeds, with an empty code, an empty format and the
                // target set at launch.
                mScanCodeObj.setCode("");
            }

            // Both outcomes end in success; only a JSON conversion error produces an error reply.
            try {
                JSONObject json = getJsonObject(mScanCodeObj);
                callbackContext.success(json);
            } catch (JSONException e) {
                callbackContext.error(e.getMessage());
            }
        }
        else if (requestCode == CODE_REQUEST_APPLICATION_SETTINGS && mCurrentPermissionRequestCode == CODE_PERMISSION_SCAN_CODE) {
            if (hasCameraPermission()) {
                openCameraForScan(mScanCodeRequest);
            }
            else{
                sendNoResult(callbackContext);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Only the camera entry is acted on: a denial sends no result, and a grant resumes the
        // stored scan only for the scan request code.
        for(int i = 0; i < permissions.length; i++) {
            if(permissions[i].equals(Manifest.permission.CAMERA)) {
                boolean hasPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if(hasPermission) {
                    if(requestCode == CODE_PERMISSION_SCAN_CODE) {
                        openCameraForScan(mScanCodeRequest);
                    }
                }
                else {
                    sendNoResult(callbackContext);
                }
            }
        }
    }

    /**
     * Argument 0 is either a JSON object, parsed into ScanCodeRequest, or a target string followed
     * by optional qrcode and fullscreen booleans and an encoding string. Absent booleans become
     * false and an absent encoding becomes an empty string; a value present but not boolean makes
     * getBoolean throw, which is reported through error.
     */
    private void scanCode(final String action, final JSONArray args, final CallbackContext callbackContext){
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    ScanCodeRequest request = null;
                    if (args.length() > 0) {
                        // Define a versão do request
                        if (args.optJSONObject(0) != null){
                            request = JsonHelper.fromJson(args.getString(0), ScanCodeRequest.class);

                        } else {
                            String target = args.getString(0);
                            boolean qrcode = (args.length() > 1 && args.getBoolean(1));
                            boolean fullscreen = (args.length() > 2 && args.getBoolean(2));
                            String encoding = args.optString(3);

                            request = new ScanCodeRequest(target, qrcode, fullscreen, encoding);
                        }
                    }

                    // Stored before the permission check so that either resume path can reuse it.
                    mScanCodeRequest = request;

                    if(hasCameraPermission()) {
                        openCameraForScan(request);
                    }
                    else{
                        mCurrentPermissionRequestCode = CODE_PERMISSION_SCAN_CODE;
                        requestCameraPermission(CODE_PERMISSION_SCAN_CODE);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Starts a fresh result with empty fields on every launch; with no request the scanner gets no
     * extras and the target stays empty.
     */
    private void openCameraForScan(ScanCodeRequest request) {
        Intent intent = new Intent(getActivity(), BarcodeScanActivity.class);
        mScanCodeObj = new ScanCodeObj("", "", "");

        if (request != null) {
            mScanCodeObj.setTarget(request.getTarget());

            if (request.isQrCode()) {
                // 256 = QR_CODE
                int[] formats = { 256 };
                intent.putExtra("formats", formats);
            }

            if (request.isFullScreen()) {
                intent.putExtra("fullScreen", true);
            }

            // The encoding is passed even when empty, so the scanner always receives this extra
            // when a request exists.
            intent.putExtra("encoding", request.getEncoding());
        }

        cordova.startActivityForResult(this, intent, 400);
    }

    private boolean hasCameraPermission(){
        return hasPermission(Manifest.permission.CAMERA);
    }

    /**
     * Runs on the UI thread because it builds an AlertDialog; the dialog carries
     * CODE_REQUEST_APPLICATION_SETTINGS, the code onActivityResult checks on return from the
     * settings screen.
     */
    private void requestCameraPermission(final int requestCode) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog neverAskDialog = getNeverAskPermissionDialog(LanguageManager.getText("NeverAskCameraPermissionTitle"),
                                                                    LanguageManager.getText("NeverAskCameraPermissionMessage"),
                                                                    CODE_REQUEST_APPLICATION_SETTINGS);
                requestPermission(Manifest.permission.CAMERA, requestCode, null, neverAskDialog);
            }
        });
    }

    /**
     * Maps single-bit format codes to names, e.g. 32 gives EAN_13; any other value, including a
     * combination of bits such as 3, gives UNKNOWN.
     */
    private String getFormatString(int format) {
        String name = "UNKNOWN";

        switch (format){
            case 1:
                name = "CODE_128";
                break;
            case 2:
                name = "CODE_39";
                break;
            case 4:
                name = "CODE_93";
                break;
            case 8:
                name = "CODABAR";
                break;
            case 16:
                name = "DATA_MATRIX";
                break;
            case 32:
                name = "EAN_13";
                break;
            case 64:
                name = "EAN_8";
                break;
            case 128:
                name = "ITF";
                break;
            case 256:
                name = "QR_CODE";
                break;
            case 512:
                name = "UPC_A";
                break;
            case 1024:
                name = "UPC_E";
                break;
            case 2048:
                name = "PDF417";
                break;
            case 4096:
                name = "AZTEC";
                break;

        }

        return name;
    }

    /**
     * Scan options, built either from the JSON object in argument 0 or from the positional
     * arguments.
     */
    private static class ScanCodeRequest {
        private String target;
        private boolean qrCode;
        private boolean fullScreen;
        private String encoding;

        public ScanCodeRequest(String target, boolean qrCode, boolean fullScreen, String encoding) {
            this.target = target;
            this.qrCode = qrCode;
            this.fullScreen = fullScreen;
            this.encoding = encoding;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public boolean isQrCode() {
            return qrCode;
        }

        public void setQrCode(boolean qrCode) {
            this.qrCode = qrCode;
        }

        public boolean isFullScreen() {
            return fullScreen;
        }

        public void setFullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
        }

        public String getEncoding() {
            return encoding;
        }

        public void setEncoding(String encoding) {
            this.encoding = encoding;
        }
    }

    /**
     * Reply sent to JavaScript; the code field carries a SerializedName annotation so it appears
     * as barcodeNum in the JSON.
     */
    private static class ScanCodeObj implements Parcelable {
        @SerializedName("barcodeNum")
        public String code;
        public String target;
        public String format;

        public ScanCodeObj(String code, String target, String format) {
            this.code = code;
            this.target = target;
            this.format = format;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them; changing one order without
         * the other would swap field values on restore.
         */
        public ScanCodeObj(Parcel in) {
            code = in.readString();
            target = in.readString();
            format = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(code);
            dest.writeString(target);
            dest.writeString(format);
        }

        /**
         * Creator the Parcelable contract needs so that getParcelable in
         * onRestoreStateForActivityResult can rebuild the object.
         */
        public static final Parcelable.Creator<ScanCodeObj> CREATOR
                = new Parcelable.Creator<ScanCodeObj>() {
            public ScanCodeObj createFromParcel(Parcel in) {
                return new ScanCodeObj(in);
            }

            public ScanCodeObj[] newArray(int size) {
                return new ScanCodeObj[size];
            }
        };
    }
}
