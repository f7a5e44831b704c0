/*
 * Runs a Cordova document-scan action that captures a photo, has it straightened and cropped, and
 * returns the path of the processed JPEG to the JavaScript caller. Capture goes through the ML Kit
 * scan activity, a custom camera or the system camera. The photo is then processed either by an
 * external scanner app or by the bundled ScanActivity. A chain of startActivityForResult request
 * codes carries control: capture results (100, 101, 3001) start processing, scan results (200)
 * lead to resizing, and request code 104 ends the flow. The paths, options and mode flags live in
 * instance fields that every step reads, and the CallbackContext is kept in a shared field that
 * later callbacks answer through. Other actions report whether the external app is installed and
 * runnable, or walk the user through downloading and installing its APK.
 */
package com.obrovio.core.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.obrovio.camera.CameraHostActivity;
import com.obrovio.core.activities.MlKitDocumentScanActivity;
import com.obrovio.core.data.Addon;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.AddonsManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.NetworkManager;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.ImageHelper;
import com.obrovio.core.util.UIHelper;
import com.obrovio.gui.activities.ResizeImageActivity;
import com.obrovio.gui.camera.CameraActivity;
import com.scanlibrary.ScanActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin with one set of mutable fields per instance, so only one scan or install flow can
 * be in progress at a time; a new execute call overwrites the callback and options of any earlier
 * one.
 */
public class PGDocumentScanPlugin extends BasePlugin {

  final String TAG = PGDocumentScanPlugin.class.getSimpleName();

  /**
   * Intent action, package and extras used to hand an image to the external scanner app; APP_NAME
   * is also the addon name looked up in AddonsManager to find its download URL.
   */
  private static final String ACTION_PROCESS = "com.intsig.camscanner.ACTION_SELECT_PROCESS";
  private static final String CAMSCANNER_PACKAGE = "com.intsig.camscannersdk";
  private static final String APP_NAME = "CamScanner";
  private static final String API_KEY = "CAMSCANNER_API_KEY";
  private static final String EXTRA_IMAGE_TARGET = "imageTarget";
  private static final String EXTRA_INPUT_IMAGE_PATH = "inputImagePath";
  private static final String EXTRA_OUTPUT_IMAGE_PATH = "outputImagePath";
  private static final String EXTRA_IMAGE_MAX_SIZE = "imageMaxSize";
  /**
   * Request code for the camera permission prompt, checked in onRequestPermissionResult.
   */
  private static final int CODE_PERMISSION_SCAN = 1000;
  /**
   * Request code used by the never-ask dialog to open the app settings; onActivityResult re-checks
   * the camera permission when that screen returns.
   */
  private static final int CODE_REQUEST_APPLICATION_SETTINGS = 1007;
  /**
   * Request code of the second custom camera; onActivityResult treats its result like those of
   * codes 100 and 101.
   */
  private static final int IMAGE_CUSTOM_CAPTURE_V2_CODE = 3001;

  /**
   * Compared case-insensitively with mScanType to choose the ML Kit path, which bypasses both
   * camera capture and the external app.
   */
  private static final String SCAN_TYPE_MLKIT = "mlkit";
  /**
   * Step and floor passed to ImageHelper.compressImage when a maxSize is requested.
   */
  final int MIN_QUALITY_IMAGE = 30;
  final int QUALITY_REDUCE_FACTOR = 5;
  final int MAX_IMAGE_SIZE = 1280;
  private static final int CAMERA_V2 = 2;
  private static final int CAMERA_V1 = 1;

  /**
   * Temporary JPEG that holds the capture and, after the scan step, the final image returned to
   * the caller.
   */
  private String mInputImagePath;
  private String mOutputImagePath;
  /**
   * Never set to true in this class, so the CameraNotFound branch in onActivityResult only runs if
   * something else sets it.
   */
  private boolean mCameraNotFound = false;
  /**
   * Target size handed to compressImage; 0 means no compression and leads to ResizeImageActivity
   * instead.
   */
  private int mMaxSize = 0;
  private String mTarget = null;
  /**
   * Options parsed in documentCorrection(action, args, callbackContext); they keep their previous
   * values when execute is called with an empty argument array.
   */
  private boolean mCustomCamera = false;
  /**
   * When true, a cancelled activity answers with a null result instead of NO_RESULT (see
   * sendNullOrNoResult).
   */
  private boolean mNotifyOnCancel = false;
  /**
   * Set whenever an APK install has been started, so onResume can react once the user comes back
   * from the installer.
   */
  private boolean mInstallCamScannerRequested = false;
  /**
   * True when the flow came from the InstallCamScanner action: after the install the caller only
   * gets success or an error, and no scan follows.
   */
  private boolean mIsOnlyInstall = false;
  /**
   * Chooses bundled ScanActivity processing over the external app; set by options, by
   * canRunCamScanner, or by any fallback branch.
   */
  private boolean mIsCustomScan = false;
  /**
   * Passed to ImageHelper.resizeImage before compression when greater than 0.
   */
  private int mResolutionMaxSize = 0;
  private int mCameraVersion = CAMERA_V1;
  /**
   * Empty by default, which selects the camera path; only "mlkit" (any case) selects ML Kit.
   */
  private String mScanType = "";

  /**
   * Synchronized dispatcher that stores the callback and hands each action to a thread-pool
   * runnable, so true only means the action was accepted; the result arrives later through the
   * stored callbackContext.
   */
  @Override
  public synchronized boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    // Kept in a field because activity results, dialog buttons and onResume answer the JavaScript
    // call long after execute has returned.
    this.callbackContext = callbackContext;
    Log.d("Plugin", action);
    try {
      if (action.equals("DocumentCorrection")) {
        documentCorrection(action, args, callbackContext);
      } else if (action.equals("GetCamScannerInfo")) {
        getCamScannerInfo(action, args, callbackContext);
      } else if (action.equals("InstallCamScanner")) {
        installCamScanner(action, args, callbackContext);
      } else {
        // Unknown action names return false without sending anything on the callback.
        return false;
      }
    } catch (Exception e) {
      error(callbackContext, action, e);
      return false;
    }
    return true;
  }

  /**
   * Bundles only the target, both paths and maxSize so a result can still be matched after the
   * activity is recreated; the other option fields are not included.
   */
  @Override
  public Bundle onSaveInstanceState() {
    Bundle args = new Bundle();
    args.putString(EXTRA_IMAGE_TARGET, mTarget);
    args.putString(EXTRA_INPUT_IMAGE_PATH, mInputImagePath);
    args.putString(EXTRA_OUTPUT_IMAGE_PATH, mOutputImagePath);
    args.putInt(EXTRA_IMAGE_MAX_SIZE, mMaxSize);
    return args;
  }

  /**
   * Restores what onSaveInstanceState stored and rebinds the callback supplied by Cordova for the
   * pending result.
   */
  @Override
  public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
    super.onRestoreStateForActivityResult(state, callbackContext);
    this.callbackContext = callbackContext;
    // A missing maxSize key falls back to 0, which sends the image to ResizeImageActivity rather
    // than compressing it.
    mTarget = state.getString(EXTRA_IMAGE_TARGET);
    mInputImagePath = state.getString(EXTRA_INPUT_IMAGE_PATH);
    mOutputImagePath = state.getString(EXTRA_OUTPUT_IMAGE_PATH);
    mMaxSize = state.getInt(EXTRA_IMAGE_MAX_SIZE, 0);
  }

  /**
   * Central state machine for every activity started here: capture (100, 101, 3001) leads to
   * scanning, scanning (200) leads to resizing, and resizing (104) ends in success; settings
   * screens (500 and 1007) resume the flow afterwards.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
    // Any progress dialog left open by a launcher is closed before a result is handled.
    dismissProgressDialog();
    if (resultCode == Activity.RESULT_OK) {
      // A finished capture goes either to the bundled ScanActivity or to the external app, both of
      // which report back with request code 200.
      if (requestCode == 100 || requestCode == 101 || requestCode == IMAGE_CUSTOM_CAPTURE_V2_CODE) {
        if (mIsCustomScan) {
          openScan(mInputImagePath);
        } else {
          callCamScanner(mInputImagePath, mOutputImagePath);
        }
      } else if (requestCode == 200) {
        if (mCameraNotFound) {
          callbackContext.error(LanguageManager.getText("CameraNotFound"));
        } else {
          String imagePath = mOutputImagePath;

          // ML Kit returns a content Uri, which is copied into mOutputImagePath so it can be moved
          // like the other results; if the copy fails, the error is sent and the flow stops.
          if (mScanType.equalsIgnoreCase(SCAN_TYPE_MLKIT)) {
            Uri imageUri = intent.getData();
            try (InputStream inputStream = getActivity().getContentResolver().openInputStream(imageUri)) {
              FilesUtil.copyToFile(inputStream, new File(imagePath));
            } catch (Exception ex) {
              callbackContext.error(ex.getMessage());
              return;
            }
          } else if (mIsCustomScan) {
            // ScanActivity returns its file in the "scannedResult" extra; with the external app,
            // imagePath stays the output path that the app was told to write.
            Uri scannedUri = intent.getParcelableExtra("scannedResult");
            imagePath = scannedUri.getPath();
          }

          // An empty path, such as mOutputImagePath reset by documentCorrection() with no scan
          // result, fails without touching the file system.
          if (imagePath.length() > 0) {
            // The processed image replaces the original capture at mInputImagePath, so the caller
            // always receives the input path.
            boolean moved = FilesUtil.move(imagePath, mInputImagePath);
            if (moved) {
              resizeImage(mInputImagePath, mMaxSize, mResolutionMaxSize);
            } else {
              callbackContext.error("Scan image failed");
            }
          } else {
            callbackContext.error("Scan image failed");
          }
        }
      } else if (requestCode == 104) {
        if (callbackContext == null) {
          callbackContext = new CallbackContext("PGDocumentScan", webView);
        }
        try {
          ImageHelper.saveThumbnail(mInputImagePath);
          callbackContext.success(mInputImagePath);
        } catch (Exception ex) {
          callbackContext.error(ex.getMessage());
        }
        System.gc();
      }
    } else if (resultCode == 507) {
      showCamScannerWithoutConnectionAfterResult(callbackContext);
    } else if (requestCode != CODE_REQUEST_APPLICATION_SETTINGS && requestCode != 500) {
      sendNullOrNoResult(callbackContext);
    }
    // Handled for any result code, because the settings screens are left with Back; after the
    // security screen, the install is retried only if non-Play installs are now allowed.
    if (requestCode == 500) {
      if (DeviceUtil.isNonPlayAppAllowed(getActivity())) {
        installCamScanner(getCamScannerUrl());
      } else {
        showNonPlayAppAllowedDialog(callbackContext);
      }
    } else if (requestCode == CODE_REQUEST_APPLICATION_SETTINGS) {
      if (hasCameraPermission()) {
        if (!mIsCustomScan) {
          checkCamScanner();
        } else {
          documentCorrection();
        }
      } else {
        sendNoResult(callbackContext);
      }
    }
  }

  /**
   * Only CAMERA is requested with this code, so only the first grant result is checked.
   */
  @Override
  public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    if (requestCode == CODE_PERMISSION_SCAN) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        if (!mIsCustomScan) {
          checkCamScanner();
        } else {
          documentCorrection();
        }
      } else {
        sendNoResult(callbackContext);
      }
    }
    Global.logPermission(permissions, grantResults);
  }

  /**
   * Reacts when the user comes back from the APK installer; the flag is cleared afterwards so
   * later resumes do nothing.
   */
  @Override
  public void onResume(boolean multitasking) {
    super.onResume(multitasking);

    if (mInstallCamScannerRequested) {
      if (mIsOnlyInstall) {
        if (isCamScannerInstalled()) {
          callbackContext.success();
        } else {
          sendErrorResponse(DocumentScanError.CamScannerNotInstalled.value, "CamScanner no se ha instalado");
        }
      } else {
        // Installed but offline means the dialog offers to scan without the external app;
        // otherwise checkCamScanner starts the scan.
        if (isCamScannerInstalled() && !NetworkManager.isNetworkAvailable(getActivity())) {
          showCamScannerWithoutConnectionAfterInstalled(callbackContext);
        } else {
          checkCamScanner();
        }
      }
    }

    mInstallCamScannerRequested = false;
  }

  /**
   * Sends the capture to the bundled ScanActivity through a Uri from FilesUtil.getUriForFile; the
   * result comes back as request code 200 in the "scannedResult" extra.
   */
  private void openScan(String imagePath) {
    File imageFile = new File(imagePath);
    Uri imageUri = FilesUtil.getUriForFile(PGDocumentScanPlugin.this.getActivity(), imageFile);
    Intent intent = new Intent(getActivity(), ScanActivity.class);
    intent.setData(imageUri);
    cordova.startActivityForResult(PGDocumentScanPlugin.this, intent, 200);
  }

  /**
   * Parses options from either a JSON object or positional arguments, chooses the processing mode,
   * then checks the permission before any capture starts.
   */
  private void documentCorrection(final String action, final JSONArray args, final CallbackContext callbackContext) {
    cordova.getThreadPool().execute(new Runnable() {
      public void run() {
        try {

          // Starts false, so a call with no arguments leaves the mode to canRunCamScanner.
          boolean forceCustomScan = false;

          // Accepts a single options object or the positional form [maxSize, target, customCamera,
          // notifyOnCancel, isCustomScan, resolutionMaxSize, cameraVersion, scanType].
          if (args.length() > 0) {
            if (args.get(0) instanceof JSONObject) {
              JSONObject options = args.getJSONObject(0);

              mMaxSize = options.optInt("maxSize", 0);
              mTarget = options.optString("target", null);
              mCustomCamera = options.optBoolean("customCamera", false);
              mNotifyOnCancel = options.optBoolean("notifyOnCancel", false);
              forceCustomScan = options.optBoolean("isCustomScan", false);
              mResolutionMaxSize = options.optInt("resolutionMaxSize", 0);
              mCameraVersion = options.optInt("cameraVersion", CAMERA_V1);
              mScanType = options.optString("scanType", "");

            } else {
              // With one argument the target stays null, while the opt* calls default missing
              // flags to false or 0.
              mMaxSize = args.length() > 0 ? args.optInt(0) : 0;
              mTarget = args.length() > 1 ? args.getString(1) : null;
              mCustomCamera = args.optBoolean(2);
              mNotifyOnCancel = args.optBoolean(3);
              forceCustomScan = args.optBoolean(4);
              mResolutionMaxSize = args.optInt(5);
              mCameraVersion = args.optInt(6, CAMERA_V1);
              mScanType = args.optString(7, "");
            }
          }

          // Custom scanning is used when it is forced or when the external app cannot run; for
          // example, an arm64 device on API 30 gets false from canRunCamScanner, so mIsCustomScan
          // becomes true.
          mIsCustomScan = forceCustomScan ? true : !canRunCamScanner();
          mIsOnlyInstall = false;

          // Without permission, the request continues later in onRequestPermissionResult, or in
          // onActivityResult via the settings screen.
          if (hasCameraPermission()) {
            if (!mIsCustomScan) {
              checkCamScanner();
            } else {
              documentCorrection();
            }
          } else {
            requestCameraPermission(CODE_PERMISSION_SCAN);
          }

        } catch (Exception e) {
          error(callbackContext, action, e);
        }
      }
    });
  }

  /**
   * Runs the install flow on the thread pool so that package checks and file lookups happen off
   * the WebView thread.
   */
  private void installCamScanner(final String action, final JSONArray args, final CallbackContext callbackContext) {
    cordova.getThreadPool().execute(new Runnable() {
      public void run() {
        try {

          installCamScanner(callbackContext);

        } catch (Exception e) {
          error(callbackContext, action, e);
        }
      }
    });
  }

  /**
   * Answers with two flags: whether the app package is installed and whether this device and OS
   * can run it.
   */
  private void getCamScannerInfo(final String action, final JSONArray args, final CallbackContext callbackContext) {
    cordova.getThreadPool().execute(new Runnable() {
      public void run() {
        try {

          CamScannerInfoResponse camScannerInfo = new CamScannerInfoResponse(isCamScannerInstalled(), canRunCamScanner());
          JSONObject response = getJsonObject(camScannerInfo);
          callbackContext.success(response);

        } catch (JSONException e) {
          error(callbackContext, action, e);
        }
      }
    });
  }

  /**
   * Plain holder whose fields are passed to getJsonObject to build the GetCamScannerInfo reply.
   */
  private class CamScannerInfoResponse {
    private boolean isInstalled;
    private boolean canRun;

    public CamScannerInfoResponse(boolean isInstalled, boolean canRun) {
      this.isInstalled = isInstalled;
      this.canRun = canRun;
    }
  }

  /**
   * Install-only flow: errors with code 100 if already installed and code 101 if no addon URL is
   * known; otherwise it asks to install an APK that is already downloaded, or offers the download
   * first.
   */
  private void installCamScanner(CallbackContext callbackContext) {
    boolean camScannerInstalled = isCamScannerInstalled();

    if (camScannerInstalled) {
      sendErrorResponse(callbackContext, DocumentScanError.CamScannerAlreadyInstalled.value, "CamScanner ya está instalado");
      return;
    }

    String url = getCamScannerUrl();

    // An empty URL comes from getCamScannerUrl when no addon is registered.
    if (!TextUtils.isEmpty(url)) {
      boolean isOnlyInstall = true;
      boolean camScannerDownloaded = isCamScannerDownloaded(url);
      if (camScannerDownloaded) {
        showCamScannerNotInstalled(callbackContext, url, isOnlyInstall);
      } else {
        showDownloadCamScanner(callbackContext, url, isOnlyInstall);
      }
    } else {
      sendErrorResponse(callbackContext, DocumentScanError.UrlNotFound.value, "No se ha podido obtener la url de descarga");
    }
  }

  /**
   * Scanning path used when the external app is preferred: a missing package with a known addon
   * URL shows a link dialog, and a missing package without an addon falls back to custom scanning.
   */
  private void checkCamScanner() {

    // Checks with isPackageExists here, while the install flows use DeviceUtil.isAppInstalled.
    if (!isPackageExists(CAMSCANNER_PACKAGE)) {
      Addon addon = AddonsManager.getAddonByName(APP_NAME);
      if (addon != null) {
        String url = addon.getUrl();
        showAlertDialogOld(LanguageManager.getText("RequiredApp"), String.format(LanguageManager.getText("RequiredAppNotFound"), APP_NAME), url);
      } else {
        mIsCustomScan = true;
        documentCorrection();
      }
    } else {
      documentCorrection();
    }
  }

  /**
   * Same decision as checkCamScanner, but it offers the download or install dialogs; with no URL
   * it does nothing and sends no callback.
   */
  private void checkCamScannerNew(CallbackContext callbackContext) {
    if (isCamScannerInstalled()) {
      documentCorrection();
    } else {
      String url = getCamScannerUrl();
      if (!TextUtils.isEmpty(url)) {
        boolean camScannerDownloaded = isCamScannerDownloaded(url);
        if (camScannerDownloaded) {
          showCamScannerNotInstalled(callbackContext, url);
        } else {
          showDownloadCamScanner(callbackContext, url);
        }
      }
    }
  }

  /**
   * Creates fresh temporary paths for each scan and starts capture; if Path.getTemporaryDir
   * returns null, nothing starts and no callback is sent.
   */
  private void documentCorrection() {
    mOutputImagePath = "";
    String inputDir = Path.getTemporaryDir();

    if (inputDir != null) {
      FilesUtil.createDirectory(inputDir, false, true);
      // The name comes from the current time in milliseconds, e.g. dir "/tmp/" gives
      // "/tmp/1700000000000.jpg".
      mInputImagePath = inputDir + String.valueOf(System.currentTimeMillis()) + ".jpg";
      // Continuing the example, the output becomes "/tmp/1700000000000Scanned.jpg"; every ".jpg"
      // in the path is replaced.
      mOutputImagePath = mInputImagePath.replace(".jpg", "Scanned.jpg");

      // ML Kit takes priority over customCamera; cameraVersion only matters when the custom camera
      // is chosen.
      if (mScanType.equalsIgnoreCase(SCAN_TYPE_MLKIT)) {
        callMlkitScan();
      } else if (mCustomCamera) {
        if (mCameraVersion == CAMERA_V2) {
          captureImageFromCustomCameraV2(mInputImagePath);
        } else {
          captureImageFromCustomCamera(mInputImagePath);
        }
      } else {
        captureImageFromSystemCamera(mInputImagePath);
      }
    }
  }

  /**
   * Custom camera writes to filePath at quality 100 with localized labels, and reports back with
   * request code 101.
   */
  private void captureImageFromCustomCamera(String filePath) {
    Intent intent = new Intent(getActivity(), CameraActivity.class);
    intent.putExtra("imagePath", filePath);
    intent.putExtra("imageQuality", 100);
    intent.putExtra("texts", getCameraTexts());
    cordova.startActivityForResult(this, intent, 101);
  }

  /**
   * The system camera writes its photo to a Uri built for filePath and reports back with request
   * code 100.
   */
  private void captureImageFromSystemCamera(String filePath) {
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    File imageFile = new File(filePath);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, FilesUtil.getUriForFile(getActivity().getApplicationContext(), imageFile));
    showProgressDialog(LanguageManager.getText("Camera"), LanguageManager.getText("OpeningCamera"));
    // If no camera app can handle the intent, the custom camera is used instead with the same
    // path.
    try {
      cordova.startActivityForResult(this, intent, 100);
      dismissProgressDialog();
    } catch (Exception ex) {
      dismissProgressDialog();
      captureImageFromCustomCamera(filePath);
    }
  }

  /**
   * The second camera is handed only the file path, so its parent directory is created first; it
   * reports back with code 3001.
   */
  private void captureImageFromCustomCameraV2(String imagePath) {
    File imageFile = new File(imagePath);
    File outputDir = imageFile.getParentFile();
    if (outputDir != null && !outputDir.exists()) {
      outputDir.mkdirs();
    }
    Intent intent = new Intent(getActivity(), CameraHostActivity.class);
    intent.putExtra("filePath", imagePath);
    cordova.startActivityForResult(this, intent, IMAGE_CUSTOM_CAPTURE_V2_CODE);
  }

  /**
   * Hands the capture to the external app, which is expected to write the processed image to
   * output and report back with request code 200.
   */
  private void callCamScanner(final String imagePath, final String output) {
    if (imagePath != null && imagePath.length() >= 0) {
      Uri uri = Uri.fromFile(new File(imagePath));

      Intent scanIntent = new Intent(ACTION_PROCESS);
      scanIntent.putExtra(Intent.EXTRA_STREAM, uri);
      scanIntent.setType("image/jpeg");
      scanIntent.putExtra("api_key", API_KEY);
      scanIntent.putExtra("org_image", imagePath);
      scanIntent.putExtra("processed_image", output);

      // If the app cannot be started, the flow switches to ScanActivity; mOutputImagePath points
      // at the capture so a later result still has a path to move.
      try {
        showProgressDialog(LanguageManager.getText("CamScanner"), LanguageManager.getText("OpeningCamScanner"));
        cordova.startActivityForResult(this, scanIntent, 200);
        dismissProgressDialog();
      } catch (Exception ex) {
        dismissProgressDialog();
        mOutputImagePath = imagePath;
        mIsCustomScan = true;
        openScan(imagePath);
      }
    }
  }

  /**
   * ML Kit captures and crops in one activity, so no capture step comes before it; its content Uri
   * is handled under code 200.
   */
  private void callMlkitScan() {
    Intent scanIntent = new Intent (getActivity(), MlKitDocumentScanActivity.class);
    cordova.startActivityForResult(this, scanIntent, 200);
  }

  /**
   * With maxSize > 0, the image is resized and compressed on a worker thread and success is sent
   * directly; otherwise ResizeImageActivity is opened and success comes through code 104.
   */
  private void resizeImage(final String imagePath, final int maxSize, final int resolutionMaxSize) {
    if (maxSize > 0) {
      cordova.getThreadPool().execute(new Runnable() {
        public void run() {
          try {
            // Resolution is reduced before compression only when resolutionMaxSize is positive;
            // the size passed is read from the field.
            if (resolutionMaxSize > 0) {
              ImageHelper.resizeImage(imagePath, mResolutionMaxSize);
            }

            // The orientation tag is read before compressing and written back afterwards, so the
            // final file keeps its orientation even if the rewrite drops EXIF data.
            ExifInterface exif = new ExifInterface(imagePath);
            String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

            compressImage(imagePath, maxSize);

            // A new ExifInterface is needed because the file on disk has been replaced by
            // compressImage.
            exif = new ExifInterface(imagePath);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();

            ImageHelper.saveThumbnail(imagePath);
            callbackContext.success(imagePath);
            System.gc();
          } catch (Exception e) {
            error(callbackContext, "DocumentCorrection", e);
          }
        }
      });
    } else {
      // This activity receives the localized messages it shows for a missing file or an
      // unsupported format.
      callResizeImageActivity(imagePath);
    }
  }

  private void callResizeImageActivity(String filePath) {
    Intent intent = new Intent(getActivity(), ResizeImageActivity.class);
    intent.putExtra("imagePath", filePath);
    intent.putExtra("fileNotExistsMessage", LanguageManager.getText("FileNotExists"));
    intent.putExtra("formatNotSupportedMessage", LanguageManager.getText("ImageFormatNotSupported"));
    cordova.startActivityForResult(this, intent, 104);
  }

  /**
   * Linear scan of all installed applications by exact package name; true on the first match.
   */
  public boolean isPackageExists(String targetPackage){
    List<ApplicationInfo> packages;
    PackageManager pm;
    pm = getActivity().getPackageManager();
    packages = pm.getInstalledApplications(0);
    for (ApplicationInfo packageInfo : packages) {
      if(packageInfo.packageName.equals(targetPackage))
        return true;
    }
    return false;
  }

  /**
   * Dialog with a linkified message offering three paths: open the addon URL in a browser,
   * continue with custom scanning, or stop with NO_RESULT.
   */
  protected synchronized void showAlertDialogOld(final String title, final String message, final String url) {
    final Activity activity = getActivity();
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        SpannableString linkifiedMessage = new SpannableString(message);
        Linkify.addLinks(linkifiedMessage, Linkify.ALL);

        // Dialog building runs on the UI thread because callers come from the thread pool.
        AlertDialog dialog = UIHelper.createDialog(activity)
          .setMessage(linkifiedMessage)
          .setTitle(title)
          .setCancelable(true)
          .setPositiveButton("Abrir enlace", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();

              Intent intent = new Intent(Intent.ACTION_VIEW);
              intent.setData(Uri.parse(url));
              getActivity().startActivity(intent);
            }
          })
          .setNeutralButton(LanguageManager.getText("ContinueWithoutCamScanner"), new DialogInterface.OnClickListener() {
            // Falling back sets mIsCustomScan before documentCorrection() so the capture result
            // goes to ScanActivity.
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              mIsCustomScan = true;
              documentCorrection();
            }
          })
          .setNegativeButton(activity.getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
            }
          })
          .create();

        dialog.show();
        ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
      }
    });
  }

  /**
   * Informational dialog with a single button that only dismisses it; it sends no callback itself.
   */
  protected synchronized void showAlertDialog(final String title, final String message) {
    final Activity activity = getActivity();
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AlertDialog dialog = UIHelper.createDialog(activity)
          .setMessage(message)
          .setTitle(title)
          .setCancelable(true)
          .setPositiveButton(activity.getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          })
          .create();

        dialog.show();
      }
    });
  }

  /**
   * Localized labels passed to CameraActivity under fixed keys.
   */
  private HashMap<String, String> getCameraTexts() {
    HashMap<String, String> texts = new HashMap<>();
    texts.put("ResolutionText", LanguageManager.getText("CameraResolution"));
    texts.put("FlashText", LanguageManager.getText("CameraFlash"));
    texts.put("SavingPhotoMessageText", LanguageManager.getText("SavingPhotoMessage"));
    texts.put("SavingPhotoTitleText", LanguageManager.getText("SavingPhotoTitle"));
    texts.put("SettingsText", LanguageManager.getText("CameraSettings"));
    return texts;
  }

  /**
   * Returns "" when no addon is registered, which callers test with TextUtils.isEmpty.
   */
  private String getCamScannerUrl() {
    Addon addon = AddonsManager.getAddonByName(APP_NAME);
    if (addon != null) {
      return addon.getUrl();
    } else {
      return "";
    }
  }

  private void showDownloadCamScanner(final CallbackContext callbackContext, final String url) {
    showDownloadCamScanner(callbackContext, url, false);
  }

  /**
   * Download dialog that stores isOnlyIntall into mIsOnlyInstall, so the install and resume steps
   * know whether a scan should follow.
   */
  private void showDownloadCamScanner(final CallbackContext callbackContext, final String url, final boolean isOnlyIntall) {
    mIsOnlyInstall = isOnlyIntall;

    final Activity activity = getActivity();
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {

        AlertDialog.Builder builder = UIHelper.createDialog(activity)
          .setTitle(LanguageManager.getText("DownloadCamScanner"))
          .setMessage(LanguageManager.getText("DownloadCamScannerMessage"))
          .setPositiveButton(LanguageManager.getText("Download"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // The download runs on its own thread after a network check; whatever the outcome,
              // finally closes the progress dialog.
              if (NetworkManager.isNetworkAvailable(getActivity())) {

                showProgressDialog(LanguageManager.getText("CamScanner"), LanguageManager.getText("DownloadingCamScanner"));

                // Success is judged by whether the file now exists at getFileByUrl(url), not by
                // anything downloadFile returns.
                Thread thread = new Thread(new Runnable() {
                  public void run() {
                    try {
                      downloadCamScanner(url);
                      if (isCamScannerDownloaded(url)) {
                        showCamScannerNotInstalled(callbackContext, url, isOnlyIntall);
                      } else {
                        if (isOnlyIntall) {
                          sendErrorResponse(DocumentScanError.CamScannerNotInstalled.value, LanguageManager.getText("CannotDownload"));
                        } else {
                          showAlertDialog(LanguageManager.getText("CamScanner"), LanguageManager.getText("CannotDownload"));
                          sendNoResult(callbackContext);
                        }
                      }
                    } catch (IOException e) {
                      if (isOnlyIntall) {
                        sendErrorResponse(DocumentScanError.CamScannerNotInstalled.value, LanguageManager.getText("CannotDownload"));
                      } else {
                        showAlertDialog(LanguageManager.getText("CamScanner"), LanguageManager.getText("CannotDownload"));
                        sendNoResult(callbackContext);
                      }
                    } finally {
                      dismissProgressDialog();
                    }
                  }
                });

                thread.start();
              } else {
                showAlertDialog(LanguageManager.getText("CamScanner"), LanguageManager.getText("NoInternetConnection"));
                sendNoResult(callbackContext);
              }
            }
          });

        // The install-only flow leaves out the continue-without option because it has no scan to
        // continue.
        if (!isOnlyIntall) {
          builder.setNeutralButton(LanguageManager.getText("ContinueWithoutCamScanner"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              mIsCustomScan = true;
              documentCorrection();
            }
          });
        }

        builder.show();

      }
    });
  }

  private void showCamScannerNotInstalled(final CallbackContext callbackContext, final String url) {
    showCamScannerNotInstalled(callbackContext, url, false);
  }

  /**
   * Install prompt whose icon is read from the downloaded APK; cancelling sends error 102 in
   * install-only mode and NO_RESULT otherwise.
   */
  private void showCamScannerNotInstalled(final CallbackContext callbackContext, final String url, final boolean isOnlyIntall) {
    mIsOnlyInstall = isOnlyIntall;

    final Activity activity = getActivity();
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AlertDialog.Builder builder = UIHelper.createDialog(activity)
          .setTitle(LanguageManager.getText("CamScannerInstall"))
          .setMessage(LanguageManager.getText("CamScannerInstallMessage"))
          .setPositiveButton(LanguageManager.getText("Install"), new DialogInterface.OnClickListener() {
            // Installing from a file needs non-Play installs to be allowed; otherwise a dialog
            // leads to the security settings (request code 500).
            public void onClick(DialogInterface dialog, int which) {
              if (!DeviceUtil.isNonPlayAppAllowed(getActivity())) {
                showNonPlayAppAllowedDialog(callbackContext);
              } else {
                installCamScanner(url);
              }
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            // A cancel is a back press or tap outside; in install-only mode it reports error code
            // 102.
            public void onCancel(DialogInterface dialog) {
              if (isOnlyIntall) {
                sendErrorResponse(DocumentScanError.CamScannerNotInstalled.value, "CammScanner no se ha instalado");
              } else {
                sendNoResult(callbackContext);
              }
            }
          })
          .setIcon(getCamScannerIcon(url));

        if (!isOnlyIntall) {
          builder.setNeutralButton(LanguageManager.getText("ContinueWithoutCamScanner"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              mIsCustomScan = true;
              documentCorrection();
            }
          });
        }

        builder.show();
      }
    });
  }

  /**
   * Shared offline dialog: the positive button runs the given listener, and Cancel only closes the
   * dialog, while a back press sends NO_RESULT.
   */
  private void showCamScannerWithoutConnection(final CallbackContext callbackContext, final DialogInterface.OnClickListener okbuttonListener) {
    final Activity activity = getActivity();
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        UIHelper.createDialog(activity)
          .setTitle(LanguageManager.getText("CamScanner"))
          .setMessage(LanguageManager.getText("CamScannerWithoutConnection"))
          .setPositiveButton(LanguageManager.getText("ContinueWithoutCamScanner"), okbuttonListener)
          .setNegativeButton(LanguageManager.getText("Cancel"), null)
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              sendNoResult(callbackContext);
            }
          })
          .show();
      }
    });
  }

  /**
   * After an install without network, continuing starts a custom scan from a new capture.
   */
  private void showCamScannerWithoutConnectionAfterInstalled(final CallbackContext callbackContext) {
    showCamScannerWithoutConnection(callbackContext, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        mIsCustomScan = true;
        documentCorrection();
      }
    });
  }

  /**
   * After result code 507, continuing keeps the existing capture and only resizes it.
   */
  private void showCamScannerWithoutConnectionAfterResult(final CallbackContext callbackContext) {
    showCamScannerWithoutConnection(callbackContext, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        resizeImage(mInputImagePath, mMaxSize, mResolutionMaxSize);
      }
    });
  }

  /**
   * Explains that non-Play installs are blocked; the button opens the security settings, and the
   * flow resumes in onActivityResult under code 500.
   */
  private void showNonPlayAppAllowedDialog(final CallbackContext callbackContext) {
    final Activity activity = getActivity();
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        UIHelper.createDialog(activity)
          .setTitle(LanguageManager.getText("UnknownSources"))
          .setMessage(LanguageManager.getText("UnknownSourcesMessage"))
          .setPositiveButton(LanguageManager.getText("SecuritySettings"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              openSecuritySettings();
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              sendNoResult(callbackContext);
            }
          })
          .show();
      }
    });
  }

  /**
   * Maps a download URL to its file in Path.getDataDir(), e.g. ".../files/app.apk" becomes
   * dataDir/app.apk.
   */
  private File getFileByUrl(String url) {
    File dir = new File(Path.getDataDir());
    String fileName = getFileNameByUrl(url);
    return new File(dir, fileName);
  }

  /**
   * The result keeps the leading slash ("/app.apk"), which File(dir, child) joins under dir; a URL
   * with no "/" makes substring(-1) throw StringIndexOutOfBoundsException.
   */
  private String getFileNameByUrl(String url) {
    return url.substring(url.lastIndexOf("/"));
  }

  private Drawable getCamScannerIcon(String url) {
    return getApkIcon(getFileByUrl(url));
  }

  /**
   * Reads an icon from an APK that is not installed; returns null when the archive cannot be
   * parsed or does not exist.
   */
  private Drawable getApkIcon(File file) {
    PackageManager pm = getActivity().getPackageManager();
    String filePath = file.getAbsolutePath();
    PackageInfo packInfo = pm.getPackageArchiveInfo(filePath, 0);
    if(packInfo != null){
      // loadIcon reads resources through these paths, so both are pointed at the archive file.
      packInfo.applicationInfo.sourceDir = filePath;
      packInfo.applicationInfo.publicSourceDir = filePath;
      return packInfo.applicationInfo.loadIcon(pm);
    } else {
      return null;
    }
  }

  /**
   * Only checks that the file exists; whether it is complete is checked later by
   * installCamScanner(String).
   */
  private boolean isCamScannerDownloaded(String url) {
    File fileApk = getFileByUrl(url);
    return fileApk.exists();
  }

  /**
   * A corrupt APK is deleted and the download dialog shown again with the same install-only mode;
   * the flag is set in both branches, so onResume runs its checks either way.
   */
  private void installCamScanner(String url) {
    File fileApk = getFileByUrl(url);
    if (DeviceUtil.isApkFileCorrupted(fileApk)) {
      //Borramos el fichero ya que está corrupto
      fileApk.delete();
      // Mostramos el diálogo para descargar de nuevo el fichero
      showDownloadCamScanner(callbackContext, url, mIsOnlyInstall);
    } else {
      DeviceUtil.installApk(getActivity(), fileApk);
    }
    mInstallCamScannerRequested = true;
  }

  /**
   * Downloads into the same directory that getFileByUrl uses, which is what lets
   * isCamScannerDownloaded find the file.
   */
  private void downloadCamScanner(String url) throws IOException {
    FilesUtil.downloadFile(url, Path.getDataDir());
  }

  private boolean isCamScannerInstalled() {
    return DeviceUtil.isAppInstalled(getActivity(), CAMSCANNER_PACKAGE);
  }

  private void openSecuritySettings() {
    Intent intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
    cordova.startActivityForResult(this, intent, 500);
  }

  /**
   * True only for ARM processors ("arm", "aarch64") on API levels below 30; any other combination
   * forces custom scanning.
   */
  private boolean canRunCamScanner() {
    // Se comprueba que sea arquitectura ARM y que la versión de Android sea menor de la v11
    String os_arch = System.getProperty("os.arch").toLowerCase();
    return (os_arch.contains("arm") || os_arch.contains("aarch")) && Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
  }

  private boolean hasCameraPermission() {
    return hasPermission(Manifest.permission.CAMERA);
  }

  /**
   * The request runs on the UI thread with a never-ask dialog that opens app settings under code
   * 1007 when the user has blocked the prompt.
   */
  private void requestCameraPermission(int code) {
    final Activity activity = getActivity();
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AlertDialog neverAskDialog = getNeverAskPermissionDialog(LanguageManager.getText("NeverAskCameraPermissionTitle"), LanguageManager.getText("NeverAskCameraPermissionMessage"), CODE_REQUEST_APPLICATION_SETTINGS);
        requestPermission(Manifest.permission.CAMERA, code, null, neverAskDialog);
      }
    });
  }

  /**
   * Chooses between a null result and NO_RESULT based on the notifyOnCancel option.
   */
  private void sendNullOrNoResult(CallbackContext callbackContext) {
    if (mNotifyOnCancel) {
      sendNullResult(callbackContext);
    } else {
      sendNoResult(callbackContext);
    }
  }

  /**
   * Shows progress while ImageHelper compresses in place, with step 5 and floor 30; exceptions are
   * rethrown to resizeImage, which reports them as DocumentCorrection errors.
   */
  private void compressImage(String imagePath, int maxSize) throws Exception {
    if (maxSize > 0) {
      showProgressDialog(LanguageManager.getText("Image"), LanguageManager.getText("CompressingImage"));
      try {
        ImageHelper.compressImage(imagePath, maxSize, QUALITY_REDUCE_FACTOR, MIN_QUALITY_IMAGE);
      } catch (Exception ex) {
        throw ex;
      } finally {
        dismissProgressDialog();
      }
    }
  }

  /**
   * Rotates the pixels to match the EXIF orientation, saves a JPEG at the given quality and
   * recycles the bitmap; failures are only logged.
   */
  private void rotateImage(String imagePath, int quality) {
    try {
      ExifInterface ei = new ExifInterface(imagePath);
      int orientation = ImageHelper.getRotation(ei.getAttribute(ExifInterface.TAG_ORIENTATION));
      Bitmap unrotatedBitmap = BitmapFactory.decodeFile(imagePath);
      Bitmap rotatedBitmap = ImageHelper.rotateImage(unrotatedBitmap, orientation);
      ImageHelper.saveImage(imagePath, rotatedBitmap, Bitmap.CompressFormat.JPEG, quality);
      rotatedBitmap.recycle();
    } catch (Exception ex) {
      ex.printStackTrace();
      AMPLogManager.warn(Global.getStackTraceLog("Rotate image", ex));
    }
  }

  /**
   * Numeric codes sent through sendErrorResponse: 100 already installed, 101 no download URL, 102
   * not installed after the flow.
   */
  public enum DocumentScanError {
    CamScannerAlreadyInstalled(100),
    UrlNotFound(101),
    CamScannerNotInstalled(102);

    private int value;

    DocumentScanError(int value) {
      this.value = value;
    }
  }

}
