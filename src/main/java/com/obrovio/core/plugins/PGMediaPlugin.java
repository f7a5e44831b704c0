/*
 * Exposes media actions to a Cordova web layer: taking photos and videos, picking images, videos
 * or audio, recording and playing audio, opening files in viewers and copying files into the
 * device gallery. Each action is parsed on the Cordova thread pool into a small request object,
 * whose settings are copied into instance fields before an activity is launched. When that
 * activity returns, onActivityResult post-processes the file and replies through the inherited
 * callbackContext field. A missing permission parks the request in a field, which is resumed from
 * onRequestPermissionResult or on return from the settings dialog. Because the settings and the
 * callback live in fields, a new action overwrites those of one still pending.
 */
package com.obrovio.core.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.exifinterface.media.ExifInterface;

import com.obrovio.camera.CameraHostActivity;
import com.obrovio.core.R;
import com.obrovio.core.globals.GeoLocationHelper;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.FilesManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.plugins.media.AudioCaptureActivity;
import com.obrovio.core.plugins.media.AudioManager;
import com.obrovio.core.plugins.media.MediaActivity;
import com.obrovio.core.plugins.media.MediaHelper;
import com.obrovio.core.plugins.media.VisualMediaPickerActivity;
import com.obrovio.core.util.ExifUtil;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.ImageHelper;
import com.obrovio.gui.activities.GalleryFileActivity;
import com.obrovio.gui.camera.CameraActivity;
import com.obrovio.gui.video.CameraVideoActivity;
import com.obrovio.utils.serializer.JsonHelper;
import com.vincent.videocompressor.VideoCompress;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers called here but not defined in this class are inherited members. These include
 * callbackContext, error, sendNoResult, sendNullResult, sendErrorResponse, requestPermission,
 * hasPermission, getNeverAskPermissionDialog, the progress dialogs and the JSON converters.
 */
public class PGMediaPlugin extends BasePlugin {

    // codes used on startActivityForResult requests
    private static final int IMAGE_SYSTEM_CAPTURE_CODE = 1000;
    /**
     * onActivityResult dispatches on these codes. The three image capture codes share one branch,
     * and the five gallery codes share another that getMediaType maps to a media type. Their
     * values overlap with the permission codes below, but those come back through
     * onRequestPermissionResult, so the two sets never meet in one callback.
     */
    private static final int IMAGE_CUSTOM_CAPTURE_CODE = 1001;
    private static final int VIDEO_CAPTURE_CODE = 1003;
    private static final int OPEN_GALLERY_IMAGE_CODE = 1004;
    private static final int OPEN_GALLERY_AUDIO_CODE = 1005;
    private static final int OPEN_GALLERY_VIDEO_CODE = 1006;
    private static final int OPEN_GALLERY_PICKER_IMAGE_CODE = 1007;
    private static final int OPEN_GALLERY_PICKER_VIDEO_CODE = 1008;
    private static final int IMAGE_CUSTOM_CAPTURE_V2_CODE = 1010;

    /**
     * AUDIO_RECORD_CODE is handled on its own branch. Its value is distinct from every other
     * activity request code here, including the settings code 1009.
     */
    private static final int AUDIO_RECORD_CODE = 1002;


    // camera versions
    private static final int CAMERA_V1 = 1;
    /**
     * A cameraVersion of CAMERA_V2 sends both photo and video capture to CameraHostActivity. Any
     * other value, including CAMERA_V1, uses the older custom camera activities.
     */
    private static final int CAMERA_V2 = 2;


    // codes to request permissions
    private static final int CODE_PERMISSION_GET_IMAGE = 1000;
    /**
     * These codes are passed to requestPermission and return as the requestCode of
     * onRequestPermissionResult. Each is also stored in mCurrentPermissionRequestCode, so that a
     * return from the settings screen can resume the flow that asked.
     */
    private static final int CODE_PERMISSION_GET_VIDEO = 1001;
    private static final int CODE_PERMISSION_RECORD_AUDIO = 1002;
    private static final int CODE_PERMISSION_GET_AUDIO_FROM_RECORDER = 1003;
    private static final int CODE_PERMISSION_GET_IMAGE_FROM_GALLERY = 1004;
    private static final int CODE_PERMISSION_GET_VIDEO_FROM_GALLERY = 1005;
    private static final int CODE_PERMISSION_GET_AUDIO_FROM_GALLERY = 1006;
    /**
     * This code is handed to every never-ask dialog. onActivityResult answers it by re-checking
     * the permission for the flow named in mCurrentPermissionRequestCode.
     */
    private static final int CODE_REQUEST_APPLICATION_SETTINGS = 1009;


    // tags to save instance state
    private static final String EXTRA_IMAGE_TARGET = "imageTarget";
    /**
     * These are the only values written by onSaveInstanceState. After the activity is recreated,
     * every other capture setting falls back to its constructor default.
     */
    private static final String EXTRA_OUTPUT_IMAGE_PATH = "outputImagePath";
    private static final String EXTRA_IMAGE_MAX_SIZE = "imageMaxSize";


    // audio manager
    private static AudioManager mAudioMgr;

    // request kept while waiting for the camera permission
    private GetImageFromCameraRequest mGetImageFromCameraRequest;

    // constants for compress quality of videos
    private static final int COMPRESS_QUALITY_HIGH = 1;
    /**
     * getVideoGalleryResponse compresses only when the requested quality lies from
     * COMPRESS_QUALITY_HIGH to COMPRESS_QUALITY_LOW inclusive. With quality 2, each video is
     * compressed; with 0 or 4, the files are only measured.
     */
    private static final int COMPRESS_QUALITY_MEDIUM = 2;
    private static final int COMPRESS_QUALITY_LOW = 3;

    // variables for image compression
    final int MIN_QUALITY_IMAGE = 20;
    /**
     * MIN_QUALITY_IMAGE and QUALITY_REDUCE_FACTOR are passed unchanged to
     * ImageHelper.compressImage by compressImage. How they are applied is decided there.
     */
    final int QUALITY_REDUCE_FACTOR = 5;
    final int MAX_IMAGE_SIZE = 1280;


    // file extensions
    private static final String AMR_FILE_EXTENSION = ".amr";
    /**
     * getExtensionByOutputFormat picks one of these extensions for recordings.
     * MPEG4_FILE_EXTENSION is also used for every camera video path.
     */
    private static final String AAC_FILE_EXTENSION = ".aac";
    private static final String MPEG4_FILE_EXTENSION = ".mp4";
    private static final String THREGPP_FILE_EXTENSION = ".3gp";


    // values for videos
    final int MAX_VIDEO_SIZE_IN_KB = 15360;


    /**
     * getVideoFromCamera sets this path before the capture activity starts, and the
     * VIDEO_CAPTURE_CODE branch checks that the file exists. Unlike the image path, it is not kept
     * in the saved instance state.
     */
    private String mOutputVideoPath;
    /**
     * The path is built in getImageFromCamera from the temporary directory and the current time in
     * milliseconds. Every capture therefore gets a new .jpg name, and sendCaptureImageResponse
     * edits that file in place.
     */
    private String mOutputImagePath;

    /**
     * mSaveToGallery applies to both photo and video capture. mNotifyOnCancel decides in
     * sendNullOrNoResult whether a cancelled activity replies with null or with no result.
     */
    private boolean mSaveToGallery;
    private boolean mNotifyOnCancel;
    private String mImageTarget;
    /**
     * mImageMaxSize is a target size in KB for compressImage. The value 0 skips compression for
     * both camera and gallery images.
     */
    private int mImageMaxSize;
    /**
     * Camera requests with a quality of 0 or less get 80. Gallery requests store the quality as
     * given, and getImageGalleryResponse then re-encodes only when it is from 1 to 99.
     */
    private int mImageQuality;
    /**
     * The minimum resolution is forwarded untouched to CameraActivity as the minResolution extra.
     */
    private String mMinResolution;

    /**
     * mIsMultiSelection decides the shape of the gallery reply in sendGalleryResponse. When set,
     * the reply is a JSON array of all responses; otherwise it is the first response as an object.
     */
    private boolean mIsMultiSelection;
    /**
     * mVideoCompressQuality starts at COMPRESS_QUALITY_HIGH but is overwritten by every non-null
     * gallery video request.
     */
    private int mVideoCompressQuality;
    private boolean mVideoGalleryHideDialog;
    /**
     * When positive, mResolutionMaxSize is passed to ImageHelper.resizeImage, both for the camera
     * image and for each gallery image.
     */
    private int mResolutionMaxSize;
    /**
     * Each entry names a tag that saveMetadata writes after capture; entries are compared without
     * regard to case. A null or empty array skips the step.
     */
    private String[] mMetadata;

    /**
     * The same parked request serves both StartRecordingAudio and GetAudioFromRecorder. The flow
     * that resumes is chosen by the permission code, not by this field.
     */
    private RecordAudioRequest mRecordAudioRequest;
    /**
     * mCurrentPermissionRequestCode holds the code of the last permission request that was
     * started. onActivityResult reads it to resume the matching flow after the settings screen
     * returns. While it is 0, that branch sends nothing.
     */
    private int mCurrentPermissionRequestCode;

    private GalleryImageRequest mGalleryImageRequest;
    private GalleryAudioRequest mGalleryAudioRequest;
    private GalleryVideoRequest mGalleryVideoRequest;
    private GetVideoFromCameraRequest mGetVideoFromCameraRequest;
    private static final String TAG = "PGMediaPlugin";

    /**
     * These defaults apply until a request overrides them. A null request leaves the previous
     * values in place.
     */
    public PGMediaPlugin() {
        mOutputImagePath = "";
        mImageTarget = "";
        mImageMaxSize = 0;
        mImageQuality = 80;
        mMinResolution = "";
        mOutputVideoPath = "";
        mSaveToGallery = false;
        mNotifyOnCancel = false;
        mIsMultiSelection = false;
        mVideoCompressQuality = COMPRESS_QUALITY_HIGH;
        mVideoGalleryHideDialog = false;
        mResolutionMaxSize = 0;
        mMetadata = null;
        mCurrentPermissionRequestCode = 0;
    }

    /**
     * Cordova calls execute for each JavaScript call. Each known action starts background work and
     * returns true at once, and the actual reply is sent later through the stored callback.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, action);


        // The callback is kept in the inherited field because the activity results and the pooled
        // runnables reply through it. A later execute call replaces it.
        this.callbackContext = callbackContext;

        if (action.equals("GetImageFromCamera")) {
            getImageFromCamera(action, args, callbackContext);
            return true;
        } else if (action.equals("GetImageFromGallery")) {
            getImageFromGallery(action, args, callbackContext);
            return true;
        } else if (action.equals("OpenImage")) {
            openImage(action, args, callbackContext);
            return true;
        } else if (action.equals("GetVideoFromCamera")) {
            getVideoFromCamera(action, args, callbackContext);
            return true;
        } else if (action.equals("GetVideoFromGallery")) {
            getVideoFromGallery(action, args, callbackContext);
            return true;
        } else if (action.equals("OpenVideo")) {
            openVideo(action, args, callbackContext);
            return true;
        } else if (action.equals("GetAudioFromRecorder")) {
            getAudioFromRecorder(action, args, callbackContext);
            return true;
        } else if (action.equals("GetAudioFromGallery")) {
            getAudioFromGallery(action, args, callbackContext);
            return true;
        } else if (action.equals("OpenAudio")) {
            openAudio(action, args, callbackContext);
            return true;
        } else if (action.equals("StartRecordingAudio")) {
            startRecordingAudio(action, args, callbackContext);
            return true;
        } else if (action.equals("StopRecordingAudio")) {
            stopRecordingAudio(action, args, callbackContext);
            return true;
        } else if (action.equals("StartPlayingAudio")) {
            startPlayingAudio(action, args, callbackContext);
            return true;
        } else if (action.equals("StopPlayingAudio")) {
            stopPlayingAudio(action, args, callbackContext);
            return true;
        } else if (action.equals("SaveToGallery")) {
            saveToGallery(action, args, callbackContext);
            return true;
        }

        // Returning false tells Cordova the action is unknown, so no callback from this plugin is
        // used.
        return false;
    }

    /**
     * Leaving the page stops any playback or recording. releaseAudioManager deletes an unfinished
     * recording file, and the ongoing notification is removed.
     */
    @Override
    public void onPause(boolean multitasking) {

        super.onPause(multitasking);

        // release audio manager

        releaseAudioManager();

        // hide notification if apply

        hideRecordingNotification();

    }

    /**
     * The two navigation messages get the same cleanup as onPause before the base class handles
     * the message.
     */
    @Override
    public Object onMessage(String id, Object data) {
        // release audio manager and hide notification if needed

        if (id.equals("backToPreviousPage") || id.equals("goToScreen")) {
            releaseAudioManager();
            hideRecordingNotification();
        }

        return super.onMessage(id, data);
    }

    /**
     * Only the image target, the output path and the KB limit are saved. These are the values a
     * recreated plugin needs to find and compress the captured image.
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putString(EXTRA_IMAGE_TARGET, mImageTarget);
        state.putString(EXTRA_OUTPUT_IMAGE_PATH, mOutputImagePath);
        state.putInt(EXTRA_IMAGE_MAX_SIZE, mImageMaxSize);

        return state;
    }

    /**
     * The restored callback replaces the stored one so that the pending camera result can still be
     * answered. A missing max size restores as 0, meaning no compression.
     */
    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        super.onRestoreStateForActivityResult(state, callbackContext);

        this.callbackContext = callbackContext;

        mImageTarget = state.getString(EXTRA_IMAGE_TARGET);
        mOutputImagePath = state.getString(EXTRA_OUTPUT_IMAGE_PATH);
        mImageMaxSize = state.getInt(EXTRA_IMAGE_MAX_SIZE, 0);
    }

    /**
     * Replies to every request code this plugin launches. Successful captures go to the response
     * builders, and cancels go to sendNullOrNoResult. The settings code resumes a parked
     * permission flow, and any other code gets no result. The base implementation always runs
     * last.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == IMAGE_CUSTOM_CAPTURE_CODE || requestCode == IMAGE_SYSTEM_CAPTURE_CODE || requestCode == IMAGE_CUSTOM_CAPTURE_V2_CODE) {

            if (resultCode == Activity.RESULT_OK) {

                float degrees = 0;

                // The system camera can return a null Intent when an output URI was given, so the
                // rotation angle stays 0 in that case.
                if (data != null) {
                    degrees = data.getFloatExtra("degrees", 0);
                }

                // The request code is passed along so that sendCaptureImageResponse rotates from
                // EXIF only for the system camera.
                sendCaptureImageResponse(requestCode, degrees);

            } else {
                sendNullOrNoResult(callbackContext);
            }
        } else if (requestCode == AUDIO_RECORD_CODE) {

            if (resultCode == Activity.RESULT_OK) {


                // AudioCaptureActivity reports its file as the filePath, audioDuration and
                // fileSize extras. Without extras, the result is treated like a cancel.
                if (data != null && data.getExtras() != null) {


                    // get extras

                    String path = data.getStringExtra("filePath");
                    int duration = data.getIntExtra("audioDuration", 0);
                    long size = data.getLongExtra("fileSize", 0);

                    // send success

                    RecordAudioResponse response = new RecordAudioResponse(path, duration, size);

                    try {
                        // The response is converted by getJsonObject. A JSONException is reported
                        // through error under the GetAudioFromRecorder action name.
                        JSONObject result = getJsonObject(response);
                        callbackContext.success(result);
                    } catch (JSONException e) {
                        error(callbackContext, "GetAudioFromRecorder", e);
                    }
                } else {
                    sendNullOrNoResult(callbackContext);
                }

            } else {
                // On failure the activity can attach an AudioCaptureActivity.ErrorCode, which is
                // only logged. The caller still receives the cancel reply.
                if (data != null && data.getExtras() != null) {
                    AudioCaptureActivity.ErrorCode errorCode = (AudioCaptureActivity.ErrorCode) data.getSerializableExtra("errorCode");
                    AMPLogManager.error("GetAudioFromRecorder error: " + errorCode.name());
                }

                sendNullOrNoResult(callbackContext);
            }

        } else if (requestCode == VIDEO_CAPTURE_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {

                    // The capture activities write to the path chosen in getVideoFromCamera, so
                    // success is confirmed by the file being present rather than by the returned
                    // Intent.
                    if (FilesUtil.exists(mOutputVideoPath)) {
                        sendCaptureVideoResponse(mOutputVideoPath);
                    } else {
                        sendErrorResponse(callbackContext, MediaError.FileNotFound.value, "File not found");
                    }
                } catch (Exception e) {
                    error(callbackContext, "GetVideoFromCamera", e);
                }
            } else {
                sendNullOrNoResult(callbackContext);
            }
        } else if (requestCode == OPEN_GALLERY_IMAGE_CODE || requestCode == OPEN_GALLERY_AUDIO_CODE || requestCode == OPEN_GALLERY_VIDEO_CODE || requestCode == OPEN_GALLERY_PICKER_IMAGE_CODE || requestCode == OPEN_GALLERY_PICKER_VIDEO_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                // Gallery results are processed on the thread pool by sendGalleryResponse.
                if (data != null) sendGalleryResponse(data, requestCode);

            } else {
                sendNullOrNoResult(callbackContext);
            }
        } else if (requestCode == CODE_REQUEST_APPLICATION_SETTINGS) {
            // The result code of the settings screen is ignored; only the permission state counts.
            // For example, if the camera was granted there and the parked code is
            // CODE_PERMISSION_GET_IMAGE, capture resumes with the saved request. If it was not
            // granted, the call ends with no result.
            if (mCurrentPermissionRequestCode == CODE_PERMISSION_GET_IMAGE) {
                if (hasCameraPermission()) {
                    getImageFromCamera(callbackContext, mGetImageFromCameraRequest);
                } else {
                    sendNoResult(callbackContext);
                }
            } else if (mCurrentPermissionRequestCode == CODE_PERMISSION_GET_VIDEO) {
                if (hasCameraPermission()) {
                    getVideoFromCamera(callbackContext, mGetVideoFromCameraRequest);
                } else {
                    sendNoResult(callbackContext);
                }
            } else if (mCurrentPermissionRequestCode == CODE_PERMISSION_RECORD_AUDIO) {
                if (hasAudioPermission()) {
                    try {
                        startRecordingAudio(callbackContext, mRecordAudioRequest);
                    } catch (IOException e) {
                        error(callbackContext, "StartRecordingAudio", e);
                    }
                } else {
                    sendNoResult(callbackContext);
                }
            } else if (mCurrentPermissionRequestCode == CODE_PERMISSION_GET_AUDIO_FROM_RECORDER) {
                if (hasAudioPermission()) {
                    getAudioFromRecorder(callbackContext, mRecordAudioRequest);
                } else {
                    sendNoResult(callbackContext);
                }
            } else if (mCurrentPermissionRequestCode == CODE_PERMISSION_GET_IMAGE_FROM_GALLERY) {
                // From Android 13, images and videos go through the system picker, which the code
                // treats as needing no storage permission. Older versions need
                // READ_EXTERNAL_STORAGE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || hasStoragePermission()) {
                    getImageFromGallery(callbackContext, mGalleryImageRequest);
                } else {
                    sendNoResult(callbackContext);
                }
            } else if (mCurrentPermissionRequestCode == CODE_PERMISSION_GET_VIDEO_FROM_GALLERY) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || hasStoragePermission()) {
                    getVideoFromGallery(mGalleryVideoRequest);
                } else {
                    sendNoResult(callbackContext);
                }
            } else if (mCurrentPermissionRequestCode == CODE_PERMISSION_GET_AUDIO_FROM_GALLERY) {
                // Audio always uses the custom gallery. That needs READ_MEDIA_AUDIO from Android
                // 13 and READ_EXTERNAL_STORAGE before it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? hasMediaAudioPermission() : hasStoragePermission()) {
                    getAudioFromGallery(mGalleryAudioRequest);
                } else {
                    sendNoResult(callbackContext);
                }
            }
        } else {
            // Any request code not listed above is answered with no result, through the overload
            // that takes no callback argument.
            sendNoResult();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps each returned permission to the flow that asked for it, using the request code. A grant
     * resumes that flow with the request parked in its field. A denial always replies with no
     * result, regardless of notifyOnCancel. Request codes that don't match the permission are
     * ignored.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

        // check permissions

        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.CAMERA)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (requestCode == CODE_PERMISSION_GET_IMAGE) {
                        getImageFromCamera(callbackContext, mGetImageFromCameraRequest);
                    } else if (requestCode == CODE_PERMISSION_GET_VIDEO) {
                        getVideoFromCamera(callbackContext, mGetVideoFromCameraRequest);
                    }
                } else {
                    sendNoResult(callbackContext);
                }
            } else if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == CODE_PERMISSION_RECORD_AUDIO) {
                        try {
                            startRecordingAudio(callbackContext, mRecordAudioRequest);
                        } catch (IOException e) {
                            error(callbackContext, "StartRecordingAudio", e);
                        }
                    } else if (requestCode == CODE_PERMISSION_GET_AUDIO_FROM_RECORDER) {
                        getAudioFromRecorder(callbackContext, mRecordAudioRequest);
                    }
                } else {
                    sendNoResult(callbackContext);
                }

            } else if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permissions[i].equals(Manifest.permission.READ_MEDIA_AUDIO)) {
                // READ_MEDIA_AUDIO shares this branch with the storage permission, so a grant of
                // either resumes whichever gallery flow the request code names.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == CODE_PERMISSION_GET_IMAGE_FROM_GALLERY) {
                        getImageFromGallery(callbackContext, mGalleryImageRequest);
                    } else if (requestCode == CODE_PERMISSION_GET_VIDEO_FROM_GALLERY) {
                        getVideoFromGallery(mGalleryVideoRequest);
                    } else if (requestCode == CODE_PERMISSION_GET_AUDIO_FROM_GALLERY) {
                        getAudioFromGallery(mGalleryAudioRequest);
                    }
                } else {
                    sendNoResult(callbackContext);
                }
            }
        }

        // Every permission outcome is logged through Global, whether it was granted or not.
        Global.logPermission(permissions, grantResults);

    }

    /**
     * Runs off the calling thread. It parses the optional first argument as JSON into a
     * GetImageFromCameraRequest, then either captures at once or parks the request and asks for
     * the camera permission. Parse errors and other exceptions are reported under the action name.
     */
    private void getImageFromCamera(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {

            public void run() {
                try {

                    GetImageFromCameraRequest request = null;

                    // With no arguments the request stays null, and the capture uses the current
                    // field values.
                    if (args.length() > 0) {
                        request = JsonHelper.fromJson(args.getString(0), GetImageFromCameraRequest.class);
                    }


                    if (hasCameraPermission()) {
                        getImageFromCamera(callbackContext, request);
                    } else {
                        // The request and its code are stored before the permission prompt
                        // appears, because both resume paths read them back from these fields.
                        mGetImageFromCameraRequest = request;
                        mCurrentPermissionRequestCode = CODE_PERMISSION_GET_IMAGE;
                        requestCameraPermission(CODE_PERMISSION_GET_IMAGE);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }

            }

        });
    }

    /**
     * Copies the request into the capture fields, chooses a fresh .jpg path in the temporary
     * directory, and launches one of three cameras. The result arrives with the matching code in
     * onActivityResult, and sendCaptureImageResponse then processes the file at mOutputImagePath.
     */
    private void getImageFromCamera(CallbackContext callbackContext, GetImageFromCameraRequest request) {
        boolean isCustomCamera = false;
        int cameraVersion = CAMERA_V1;
        boolean isCropEnabled = false;

        if (request != null) {
            mImageTarget = request.getTarget();
            mImageMaxSize = request.getMaxSize();
            // For example, a quality of 0 or -5 becomes 80, while 95 is kept.
            mImageQuality = (request.getQuality() > 0) ? request.getQuality() : 80;
            isCustomCamera = request.isCustomCamera();
            mSaveToGallery = request.isSaveToGallery();
            mNotifyOnCancel = request.isNotifyOnCancel();
            mMinResolution = request.getMinResolution();
            mResolutionMaxSize = request.getResolutionMaxSize();
            mMetadata = request.getMetadata();
            cameraVersion = request.getCameraVersion();
            isCropEnabled = request.isCropEnabled();
        }

        final String temporaryDirPath = Path.getTemporaryDir();

        // The directory is created before the path is handed to a camera, since each camera writes
        // straight to that path.
        FilesUtil.createDirectory(temporaryDirPath, false, true);

        mOutputImagePath = temporaryDirPath + String.valueOf(System.currentTimeMillis()) + ".jpg";

        // The custom camera is used only when requested. CAMERA_V2 selects CameraHostActivity with
        // the crop option, and other versions use CameraActivity. Without the custom camera, the
        // system camera is used, and it falls back to CameraActivity if it can't be launched.
        if (isCustomCamera) {

            if (cameraVersion == CAMERA_V2) {
                captureImageFromCustomCameraV2(mOutputImagePath, isCropEnabled);
            } else {
                captureImageFromCustomCamera(mOutputImagePath);
            }
        } else {
            captureImageFromSystemCamera(mOutputImagePath);
        }
    }

    /**
     * Parses the optional request on the thread pool. Before Android 13, it parks the request and
     * asks for storage permission when that permission is missing.
     */
    private void getImageFromGallery(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {

            public void run() {
                try {

                    GalleryImageRequest request = null;

                    if (args.length() > 0) {
                        request = JsonHelper.fromJson(args.getString(0), GalleryImageRequest.class);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || hasStoragePermission()) {
                        getImageFromGallery(callbackContext, request);
                    } else {
                        mGalleryImageRequest = request;
                        mCurrentPermissionRequestCode = CODE_PERMISSION_GET_IMAGE_FROM_GALLERY;
                        requestStoragePermission(CODE_PERMISSION_GET_IMAGE_FROM_GALLERY);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }

            }

        });
    }

    /**
     * Copies the gallery settings into the shared image fields that getImageGalleryResponse reads
     * later, then opens an image gallery. With a null request, the item limit is 0 and the earlier
     * field values stay.
     */
    private void getImageFromGallery(CallbackContext callbackContext, GalleryImageRequest request) {
        // get extras

        int mediaLimitResult = 0;

        if (request != null) {
            mImageTarget = request.getTarget();
            mImageMaxSize = request.getMaxSize();
            // The quality is taken as is, without the camera default of 80.
            mImageQuality = request.getQuality();
            mNotifyOnCancel = request.isNotifyOnCancel();
            mIsMultiSelection = request.isMultiSelection();
            mResolutionMaxSize = request.getResolutionMaxSize();
            mediaLimitResult = request.getMaxItems();
        }

        // Type 1 means images in openGallery.
        openGallery(1, mIsMultiSelection, mediaLimitResult);
    }

    /**
     * Validates that a request with a path was given, then opens the image viewer. A missing
     * argument is answered with sendInsuficientParams, and a null request or path gets a generic
     * error with a message.
     */
    private void openImage(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {

            public void run() {
                try {

                    if (args.length() > 0) {
                        if (args.length() > 0) {
                            OpenImageRequest request = JsonHelper.fromJson(args.getString(0), OpenImageRequest.class);


                            // The overloads of checkRequest are chosen by the request's static
                            // type. This one takes an OpenImageRequest.
                            RequestCheckResult requestCheckResult = checkRequest(request);
                            if (requestCheckResult.isValid()) {
                                openImage(callbackContext, request);
                            } else {
                                sendErrorResponse(callbackContext, requestCheckResult.getErrorCode(),
                                        requestCheckResult.getErrorMessage());
                            }
                        } else {
                            sendInsuficientParams(callbackContext);
                        }
                    } else {
                        sendInsuficientParams(callbackContext);
                    }

                } catch (Exception e) {
                    error(callbackContext, action, e);
                }

            }

        });
    }

    private void openImage(CallbackContext callbackContext, OpenImageRequest request) {
        if (FilesUtil.exists(request.getPath())) {
            openImage(request.getPath());
            callbackContext.success();
        } else {
            sendErrorResponse(callbackContext, MediaError.FileNotFound.value);
        }
    }

    /**
     * Returns an invalid result with GenericError for a null request or path, and otherwise a
     * valid result with CommonError.None.
     */
    private RequestCheckResult checkRequest(OpenImageRequest request) {
        if (request == null) {
            return new RequestCheckResult(false, CommonError.GenericError.value, "Null request");
        }

        if (request.getPath() == null) {
            return new RequestCheckResult(false, CommonError.GenericError.value, "Null path");
        }

        return new RequestCheckResult(true, CommonError.None.value);
    }

    /**
     * Follows the same parse-then-permission pattern as the image capture, with the video request
     * parked in its own field.
     */
    private void getVideoFromCamera(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {

            public void run() {
                try {

                    GetVideoFromCameraRequest request = null;

                    if (args.length() > 0) {
                        request = JsonHelper.fromJson(args.getString(0), GetVideoFromCameraRequest.class);
                    }

                    if (hasCameraPermission()) {
                        getVideoFromCamera(callbackContext, request);
                    } else {
                        mGetVideoFromCameraRequest = request;
                        mCurrentPermissionRequestCode = CODE_PERMISSION_GET_VIDEO;
                        requestCameraPermission(CODE_PERMISSION_GET_VIDEO);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }

            }

        });
    }

    /**
     * Chooses the output .mp4 path, stores it for the result check, and launches the video
     * capture. Only the save and notify flags are copied into fields; the limits go directly into
     * the Intent extras.
     */
    private void getVideoFromCamera(CallbackContext callbackContext, GetVideoFromCameraRequest request) {
        // get extras

        if (request != null) {
            mSaveToGallery = request.isSaveToGallery();
            mNotifyOnCancel = request.isNotifyOnCancel();
        }

        // The path must be set before launching, because the VIDEO_CAPTURE_CODE branch looks for
        // the file there.
        mOutputVideoPath = getVideoFilePath();

        // A null request or a non-custom request uses the system recorder, with no size or time
        // limits. Custom requests use CameraHostActivity for CAMERA_V2, and CameraVideoActivity
        // with separate SD and HD limits otherwise.
        if (request != null && request.isCustomCamera()) {
            if (request.getCameraVersion() == CAMERA_V2) {
                captureVideoV2(mOutputVideoPath, request.getMaxDuration(), request.getMaxSize());
            } else {
                captureVideo(mOutputVideoPath, request.getMaxTimeSD(), request.getMaxSizeSD(), request.getMaxTimeHD(), request.getMaxSizeHD(), request.isWithCompression());
            }
        } else {
            captureVideo(mOutputVideoPath);
        }
    }

    /**
     * Parses the optional gallery video request. Before Android 13, it parks the request and asks
     * for storage permission when that permission is missing.
     */
    private void getVideoFromGallery(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {

            public void run() {
                try {

                    GalleryVideoRequest request = null;

                    if (args.length() > 0) {
                        request = JsonHelper.fromJson(args.getString(0), GalleryVideoRequest.class);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || hasStoragePermission()) {
                        getVideoFromGallery(request);
                    } else {
                        mGalleryVideoRequest = request;
                        mCurrentPermissionRequestCode = CODE_PERMISSION_GET_VIDEO_FROM_GALLERY;
                        requestStoragePermission(CODE_PERMISSION_GET_VIDEO_FROM_GALLERY);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }

            }

        });
    }

    /**
     * Stores the multi-select flag and the compression settings that getVideoGalleryResponse reads
     * later. It then opens the gallery as type 3, for video.
     */
    private void getVideoFromGallery(GalleryVideoRequest request) {
        // get extras

        int mediaLimitResult = 0;

        if (request != null) {
            mNotifyOnCancel = request.isNotifyOnCancel();
            mIsMultiSelection = request.isMultiSelection();
            mVideoCompressQuality = request.getCompressQuality();
            mVideoGalleryHideDialog = request.isHideDialog();
            mediaLimitResult = request.getMaxItems();
        }

        openGallery(3, mIsMultiSelection, mediaLimitResult);
    }

    /**
     * Validates the OpenVideoRequest in the same way as openImage, then starts a video viewer for
     * the path.
     */
    private void openVideo(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {

            public void run() {
                try {

                    if (args.length() > 0) {
                        OpenVideoRequest request = JsonHelper.fromJson(args.getString(0), OpenVideoRequest.class);
                        RequestCheckResult requestCheckResult = checkRequest(request);
                        if (requestCheckResult.isValid()) {
                            openVideo(callbackContext, request);
                        } else {
                            sendErrorResponse(callbackContext, requestCheckResult.getErrorCode(),
                                    requestCheckResult.getErrorMessage());
                        }
                    } else {
                        sendInsuficientParams(callbackContext);
                    }

                } catch (Exception e) {
                    error(callbackContext, action, e);
                }

            }

        });
    }

    /**
     * The viewer is started only after the file is confirmed to exist. Otherwise the reply is
     * FileNotFound.
     */
    private void openVideo(CallbackContext callbackContext, OpenVideoRequest request) {
        if (FilesUtil.exists(request.getPath())) {
            openVideo(request.getPath());
            callbackContext.success();
        } else {
            sendErrorResponse(callbackContext, MediaError.FileNotFound.value);
        }
    }

    /**
     * Applies the same null checks as the OpenImageRequest overload, for video requests.
     */
    private RequestCheckResult checkRequest(OpenVideoRequest request) {
        if (request == null) {
            return new RequestCheckResult(false, CommonError.GenericError.value, "Null request");
        }

        if (request.getPath() == null) {
            return new RequestCheckResult(false, CommonError.GenericError.value, "Null path");
        }

        return new RequestCheckResult(true, CommonError.None.value);
    }

    /**
     * Uses a default RecordAudioRequest (THREE_GPP, AMR_NB, no time limit) when no argument is
     * given. It parks it for the microphone permission when needed.
     */
    private void getAudioFromRecorder(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {

            public void run() {
                try {

                    RecordAudioRequest request = new RecordAudioRequest();

                    if (args.length() > 0) {
                        request = JsonHelper.fromJson(args.getString(0), RecordAudioRequest.class);
                    }

                    if (hasAudioPermission()) {
                        getAudioFromRecorder(callbackContext, request);
                    } else {
                        mRecordAudioRequest = request;
                        mCurrentPermissionRequestCode = CODE_PERMISSION_GET_AUDIO_FROM_RECORDER;
                        requestAudioPermission(CODE_PERMISSION_GET_AUDIO_FROM_RECORDER);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }

            }

        });
    }

    /**
     * Hands recording to AudioCaptureActivity instead of the shared AudioManager. The format and
     * encoder are validated first, so DEFAULT values are replaced before they become extras. The
     * result returns under AUDIO_RECORD_CODE.
     */
    private void getAudioFromRecorder(CallbackContext callbackContext, RecordAudioRequest request) {
        if (hasMicrophone()) {

            try {
                // checkRecordAudioRequestParams can rewrite the request in place. An unsupported
                // format or encoder ends the call with that MediaError code, and no activity is
                // started.
                checkRecordAudioRequestParams(request);
            } catch (MediaException e) {
                sendErrorResponse(callbackContext, e.getError().value);
                return;
            }

            Intent intent = new Intent(getActivity(), AudioCaptureActivity.class);
            intent.putExtra("directory", Path.getTemporaryDir());
            intent.putExtra("audioFormat", request.getFormat());
            intent.putExtra("audioEncoder", request.getEncoder());
            // The request gives the limit in seconds, and the activity receives milliseconds as a
            // long. For example, 30 becomes 30000, and the default 0 stays 0.
            intent.putExtra("maxTime", TimeUnit.SECONDS.toMillis(request.getMaxTime()));

            cordova.startActivityForResult(this, intent, AUDIO_RECORD_CODE);
        } else {
            sendErrorResponse(callbackContext, MediaError.MicroPhoneNotFound.value);
        }
    }

    /**
     * Parses the optional gallery audio request and checks the permission that matches the
     * platform version. If the permission is missing, it asks for READ_MEDIA_AUDIO or for storage.
     */
    private void getAudioFromGallery(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {

            public void run() {
                try {

                    GalleryAudioRequest request = null;

                    if (args.length() > 0) {
                        request = JsonHelper.fromJson(args.getString(0), GalleryAudioRequest.class);
                    }

                    // on Android 13 (Tiramisu) it's needed to check the new READ_MEDIA_AUDIO permission

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? hasMediaAudioPermission() : hasStoragePermission()) {
                        getAudioFromGallery(request);
                    } else {
                        mGalleryAudioRequest = request;
                        mCurrentPermissionRequestCode = CODE_PERMISSION_GET_AUDIO_FROM_GALLERY;

                        // The permission requested must match the one checked above, or the grant
                        // would not satisfy the check when the flow resumes.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            requestMediaAudioPermission(CODE_PERMISSION_GET_AUDIO_FROM_GALLERY);
                        } else {
                            requestStoragePermission(CODE_PERMISSION_GET_AUDIO_FROM_GALLERY);
                        }
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }

            }

        });
    }

    /**
     * Audio picking always goes through the custom gallery, because openGallery sends type 2 to
     * MediaActivity on every Android version.
     */
    private void getAudioFromGallery(GalleryAudioRequest request) {
        // get extras

        int mediaLimitValue = 0;

        if (request != null) {
            mNotifyOnCancel = request.isNotifyOnCancel();
            mIsMultiSelection = request.isMultiSelection();
            mediaLimitValue = request.getMaxItems();
        }

        openGallery(2, mIsMultiSelection, mediaLimitValue);
    }

    /**
     * Validates the OpenAudioRequest and hands the path to an external audio viewer.
     */
    private void openAudio(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {

            public void run() {
                try {

                    if (args.length() > 0) {
                        OpenAudioRequest request = JsonHelper.fromJson(args.getString(0), OpenAudioRequest.class);
                        RequestCheckResult requestCheckResult = checkRequest(request);
                        if (requestCheckResult.isValid()) {
                            openAudio(callbackContext, request);
                        } else {
                            sendErrorResponse(callbackContext, requestCheckResult.getErrorCode(),
                                    requestCheckResult.getErrorMessage());
                        }
                    } else {
                        sendInsuficientParams(callbackContext);
                    }

                } catch (Exception e) {
                    error(callbackContext, action, e);
                }

            }

        });
    }

    /**
     * As with images and videos, success means the viewer was started, not that the file played.
     */
    private void openAudio(CallbackContext callbackContext, OpenAudioRequest request) {
        if (FilesUtil.exists(request.getPath())) {
            openAudio(request.getPath());
            callbackContext.success();
        } else {
            sendErrorResponse(callbackContext, MediaError.FileNotFound.value);
        }
    }

    /**
     * Uses the default recording settings when no argument is given, and parks the request when
     * the microphone permission is missing.
     */
    private void startRecordingAudio(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {

            public void run() {
                try {

                    RecordAudioRequest request = new RecordAudioRequest();

                    if (args.length() > 0) {
                        request = JsonHelper.fromJson(args.getString(0), RecordAudioRequest.class);
                    }

                    if (hasAudioPermission()) {
                        startRecordingAudio(callbackContext, request);
                    } else {
                        mRecordAudioRequest = request;
                        mCurrentPermissionRequestCode = CODE_PERMISSION_RECORD_AUDIO;
                        requestAudioPermission(CODE_PERMISSION_RECORD_AUDIO);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }

            }

        });
    }

    /**
     * Records through the static AudioManager. The call succeeds as soon as recording starts, and
     * the file is finished by StopRecordingAudio. If onPause or a navigation message calls
     * releaseAudioManager first, the recording is stopped and its file deleted.
     */
    private void startRecordingAudio(CallbackContext callbackContext, RecordAudioRequest request) throws IllegalStateException, IOException {
        if (hasMicrophone()) {


            // Release mAudioMgr if it's playing or recording

            releaseAudioManager();

            // The output goes into the temporary directory, which is created here if missing
            // because MediaRecorder can't create it.
            String temporaryDirPath = Path.getTemporaryDir();

            if (!FilesUtil.exists(temporaryDirPath)) {
                FilesUtil.createDirectory(temporaryDirPath, false, true);
            }

            try {
                // Validation must come before getFilePath. A DEFAULT format has then already
                // become THREE_GPP, which gives .3gp instead of the .aac fallback.
                checkRecordAudioRequestParams(request);
            } catch (MediaException e) {
                sendErrorResponse(callbackContext, e.getError().value);
                return;
            }

            String outputFilePath = getFilePath(temporaryDirPath, request.getFormat());

            mAudioMgr = new AudioManager();

            // If startRecording throws, the exception reaches the runnable's catch. The
            // notification and the success reply below are then skipped.
            mAudioMgr.startRecording(MediaRecorder.AudioSource.MIC, request.getFormat(), request.getEncoder(), outputFilePath);

            // The ongoing notification stays until hideRecordingNotification runs on stop, on
            // pause or on navigation.
            showRecordingNotification();

            callbackContext.success();

        } else {
            sendErrorResponse(callbackContext, MediaError.MicroPhoneNotFound.value);
        }
    }

    /**
     * The notification is hidden in finally, so a failed stop still removes it.
     */
    private void stopRecordingAudio(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {

            public void run() {
                try {
                    stopRecordingAudio(callbackContext);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                } finally {
                    hideRecordingNotification();
                }

            }

        });
    }

    /**
     * Builds the response before releasing the manager, because the file path is read from it. For
     * example, a duration string of 12750 ms becomes 12 seconds, since toSeconds truncates. If no
     * recording is active, the reply is NotRecording.
     */
    private void stopRecordingAudio(CallbackContext callbackContext) throws IllegalStateException, IOException, JSONException {
        if (mAudioMgr != null && mAudioMgr.isRecording()) {
            mAudioMgr.stopRecording();
            String metadataPath = mAudioMgr.getFilePath();
            String duration = MediaHelper.extractMetadata(mAudioMgr.getFilePath(), MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A duration that does not parse as an integer throws NumberFormatException, which the
            // runnable reports through error.
            int durationInSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(Integer.parseInt(duration));
            long fileSize = FilesUtil.getFileSize(metadataPath, 1);
            RecordAudioResponse response = new RecordAudioResponse(mAudioMgr.getFilePath(), durationInSeconds, fileSize);
            releaseAudioManager();
            callbackContext.success(getJsonObject(response));
        } else {
            sendErrorResponse(callbackContext, MediaError.NotRecording.value);
        }
    }

    /**
     * Unlike the other actions, this one has no argument check. With no argument, getString(0)
     * throws, and the catch reports it through error.
     */
    private void startPlayingAudio(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {

            public void run() {
                try {

                    PlayAudioRequest request = JsonHelper.fromJson(args.getString(0), PlayAudioRequest.class);
                    startPlayingAudio(callbackContext, request);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }

            }

        });
    }

    /**
     * Stops any previous playback or recording before creating a new manager, so only one
     * AudioManager is active at a time. A file-not-found at start becomes a FileNotFound reply.
     * Other failures release the manager and are rethrown to the runnable, which reports them.
     */
    private void startPlayingAudio(CallbackContext callbackContext, PlayAudioRequest request) throws Exception {

        if (FilesUtil.exists(request.getPath())) {

            releaseAudioManager();

            mAudioMgr = new AudioManager();

            try {
                mAudioMgr.startPlaying(request.getPath());
            } catch (FileNotFoundException e) {
                releaseAudioManager();
                sendErrorResponse(callbackContext, MediaError.FileNotFound.value);

            } catch (Exception e) {
                releaseAudioManager();
                throw e;
            }

            callbackContext.success();
        } else {
            sendErrorResponse(callbackContext, MediaError.FileNotFound.value);
        }
    }

    private void stopPlayingAudio(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {

            public void run() {
                try {

                    stopPlayingAudio(callbackContext);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }

            }

        });
    }

    /**
     * Only active playback can be stopped. Any other state, including no manager at all, is
     * answered with NotPlaying.
     */
    private void stopPlayingAudio(CallbackContext callbackContext) throws IllegalStateException, IOException, JSONException {
        if (mAudioMgr != null && mAudioMgr.isPlaying()) {
            mAudioMgr.stopPlaying();
            releaseAudioManager();
            callbackContext.success();
        } else {
            sendErrorResponse(callbackContext, MediaError.NotPlaying.value);
        }
    }

    /**
     * Applies the same null checks as the image and video overloads, for audio requests.
     */
    private RequestCheckResult checkRequest(OpenAudioRequest request) {
        if (request == null) {
            return new RequestCheckResult(false, CommonError.GenericError.value, "Null request");
        }

        if (request.getPath() == null) {
            return new RequestCheckResult(false, CommonError.GenericError.value, "Null path");
        }

        return new RequestCheckResult(true, CommonError.None.value);
    }

    /**
     * Holds the path to copy into the gallery, as filled by JsonHelper from the first argument.
     */
    private class SaveToGalleryRequest {

        String path;

        public String getPath() {
            return path;
        }

    }

    private void saveToGallery(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {

            public void run() {
                try {

                    if (args.length() > 0) {
                        SaveToGalleryRequest request = JsonHelper.fromJson(args.getString(0), SaveToGalleryRequest.class);
                        saveToGallery(callbackContext, request);
                    } else {
                        sendInsuficientParams(callbackContext);
                    }

                } catch (Exception e) {
                    error(callbackContext, action, e);
                }

            }
        });
    }

    /**
     * Chooses the gallery media type from the MIME type that MimeTypeMap gives for the file
     * extension. For example, a .mp4 file maps to video/mp4 and type 3, and a .jpg file maps to
     * image/jpeg and type 1. An unknown extension gives a null MIME type and an InvalidMimeType
     * error.
     */
    private void saveToGallery(CallbackContext callbackContext, SaveToGalleryRequest request) throws Exception {
        String path = request.getPath();
        if (FilesUtil.exists(path)) {
            String extension = FilesUtil.getFileExtension(path);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType != null && mimeType.startsWith("image/")) {
                saveToGallery(path, 1);
                callbackContext.success();
            } else if (mimeType != null && mimeType.startsWith("video/")) {
                saveToGallery(path, 3);
                callbackContext.success();
            } else {
                sendErrorResponse(callbackContext, PGMediaPlugin.MediaError.InvalidMimeType.value, "Invalid mime type: " + mimeType);
            }
        } else {
            sendErrorResponse(callbackContext, MediaError.FileNotFound.value, "File not found");
        }
    }

    /*
     * functions for getImageFromCamera
     * */

    private void captureImageFromSystemCamera(final String targetFile) {
        // The system camera writes the full image to the URI in EXTRA_OUTPUT.
        // FilesUtil.getUriForFile supplies that URI for the chosen temporary path.
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File outputFile = new File(targetFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FilesUtil.getUriForFile(getActivity().getApplicationContext(), outputFile));

        showProgressDialog(LanguageManager.getText("Camera"), LanguageManager.getText("OpeningCamera"));

        try {
            // startActivityForResult returns as soon as the camera is launched, so the progress
            // dialog only covers the launch itself.
            cordova.startActivityForResult(this, intent, IMAGE_SYSTEM_CAPTURE_CODE);
            dismissProgressDialog();
        } catch (Exception e) {
            dismissProgressDialog();

            // fall back to the custom camera if the system camera can't be opened

            captureImageFromCustomCamera(targetFile);
        }
    }

    /**
     * Launches CameraActivity with the output path, the JPEG quality, the translated UI texts and
     * the minimum resolution. Results come back under IMAGE_CUSTOM_CAPTURE_CODE, so
     * sendCaptureImageResponse does not rotate them from EXIF.
     */
    private void captureImageFromCustomCamera(String targetFile) {

        showProgressDialog(LanguageManager.getText("Camera"), LanguageManager.getText("OpeningCamera"));

        Intent intent = new Intent(getActivity(), CameraActivity.class);
        intent.putExtra("imagePath", targetFile);
        intent.putExtra("imageQuality", mImageQuality);
        // The texts go in as a HashMap, which is Serializable, so the activity can read them back
        // as a map.
        intent.putExtra("texts", getCameraTexts());
        intent.putExtra("minResolution", mMinResolution);

        cordova.startActivityForResult(this, intent, IMAGE_CUSTOM_CAPTURE_CODE);

        dismissProgressDialog();
    }

    /**
     * CameraHostActivity gets only the output path and the crop flag, not the quality or
     * resolution fields used by CameraActivity.
     */
    private void captureImageFromCustomCameraV2(String targetFile, boolean isCropEnabled) {
        Intent intent = new Intent(getActivity(), CameraHostActivity.class);
        intent.putExtra("filePath", targetFile);
        intent.putExtra("cropEnabled", isCropEnabled);
        cordova.startActivityForResult(this, intent, IMAGE_CUSTOM_CAPTURE_V2_CODE);
    }

    /**
     * Post-processes the captured file in place, in this order: rotate (system camera only),
     * resize, compress to the KB target, restore EXIF, add metadata, copy to gallery, and write a
     * thumbnail. It then measures the file and replies. For example, with a resolution limit of
     * 1600 and a target of 300 KB, all steps run and isEdited is true. Any failure is reported
     * under GetImageFromCamera.
     */
    private void sendCaptureImageResponse(final int requestCode, final float degrees) {
        // Run in separate thread to avoid blocking the UI
        cordova.getThreadPool().execute(new Runnable() {

            public void run() {
                try {
                    // The reader is opened before any edit, so it holds the original EXIF tags.
                    // Re-encoding through Bitmap writes none, and preserveExifAttributes copies
                    // them back afterwards.
                    ExifInterface exifReader = new ExifInterface(mOutputImagePath);
                    boolean isEdited = false;

                    // Only the system camera result is rotated from its EXIF orientation, first,
                    // while the file still holds it and before the KB target is reached. The
                    // custom cameras are handed the file path and their output is not rotated
                    // here.
                    if (requestCode == IMAGE_SYSTEM_CAPTURE_CODE) {
                        rotateImage(mOutputImagePath, mImageQuality);
                        exifReader.setAttribute(ExifInterface.TAG_ORIENTATION, null); // the pixels are upright now
                        isEdited = true;
                    }

                    // Resizing comes before compression, so the KB target applies to the final
                    // pixel size.
                    if (mResolutionMaxSize > 0) {
                        ImageHelper.resizeImage(mOutputImagePath, mResolutionMaxSize);
                        isEdited = true;
                    }

                    if (mImageMaxSize > 0) {
                        compressImage(mOutputImagePath, mImageMaxSize);
                        isEdited = true;
                    }

                    // preserveExifAttributes runs only when the file was rewritten. An untouched
                    // capture keeps its own tags.
                    if (isEdited) {
                        preserveExifAttributes(exifReader, mOutputImagePath);
                    }

                    // Metadata is written after the EXIF restore, so a date or location added here
                    // is not overwritten by the original tags.
                    if (mMetadata != null && mMetadata.length > 0) {
                        saveMetadata(mOutputImagePath, mMetadata);
                    }

                    // The gallery copy is made from the finished file, so it includes every edit
                    // above.
                    if (mSaveToGallery) {
                        saveToGallery(mOutputImagePath, 1);
                    }

                    ImageHelper.saveThumbnail(mOutputImagePath);

                    long fileSize = FilesUtil.getFileSize(mOutputImagePath, 1);

                    ImageHelper.Size imageSize = ImageHelper.getImageSize(mOutputImagePath);

                    // The width and height are read after all edits, and degrees repeats the value
                    // sent back by the capture activity.
                    GetImageFromCameraResponse response = new GetImageFromCameraResponse(mOutputImagePath, fileSize, imageSize.getWidth(), imageSize.getHeight(), mImageTarget, degrees);
                    JSONObject res = getJsonObject(response);
                    callbackContext.success(res);

                    System.gc();
                } catch (Exception e) {
                    error(callbackContext, "GetImageFromCamera", e);
                }
            }
        });

    }

    /**
     * Converts the returned selection into response objects on the thread pool. The custom gallery
     * returns MediaFile parcelables under MediaActivity.EXTRA_FILES, and the system picker returns
     * Uri parcelables under uris. An empty or missing selection gives FileNotFound. Exceptions are
     * sent as a generic error with their message.
     */
    private void sendGalleryResponse(final Intent data, final int requestCode) {
        cordova.getThreadPool().execute(() -> {
            GalleryResponse[] galleryResponses = null;

            try {
                if (requestCode == OPEN_GALLERY_IMAGE_CODE || requestCode == OPEN_GALLERY_AUDIO_CODE || requestCode == OPEN_GALLERY_VIDEO_CODE) {
                    // files selected at the custom gallery

                    Parcelable[] parcelables = data.getParcelableArrayExtra(MediaActivity.EXTRA_FILES);

                    if (parcelables != null && parcelables.length > 0) {
                        // getMediaType turns the gallery request code back into the 1, 2 or 3 type
                        // that chooses the image, audio or video processing.
                        galleryResponses = getGalleryResponse(Global.convertParcelableArray(parcelables, MediaHelper.MediaFile.class), getMediaType(requestCode));
                    }
                } else if (requestCode == OPEN_GALLERY_PICKER_IMAGE_CODE || requestCode == OPEN_GALLERY_PICKER_VIDEO_CODE) {
                    // uris selected at the native picker

                    Parcelable[] parcelables = data.getParcelableArrayExtra("uris");

                    if (parcelables != null && parcelables.length > 0) {
                        galleryResponses = getGalleryResponse(Global.convertParcelableArray(parcelables, Uri.class), getMediaType(requestCode));
                    }
                }

                if (galleryResponses != null) {
                    if (mIsMultiSelection) {
                        JSONArray res = getJsonArray(galleryResponses);
                        callbackContext.success(res);
                    } else {
                        // In single-selection mode only the first response is sent. An empty array
                        // here throws, and the catch below reports it as a generic error.
                        JSONObject res = getJsonObject(galleryResponses[0]);
                        callbackContext.success(res);
                    }
                } else {
                    sendErrorResponse(MediaError.FileNotFound.value, "Files not found");
                }
            } catch (Exception e) {
                sendErrorResponse(CommonError.GenericError.value, e.getMessage());
            }
        });
    }

    /**
     * Shows a progress dialog for the length of ImageHelper.compressImage. The dialog is dismissed
     * in finally, so an exception still closes it before it is rethrown.
     */
    private void compressImage(String filePath, int targetSizeInKB) throws Exception {
        if (targetSizeInKB > 0) {
            showProgressDialog(LanguageManager.getText("Image"), LanguageManager.getText("CompressingImage"));

            try {
                ImageHelper.compressImage(filePath, targetSizeInKB, QUALITY_REDUCE_FACTOR, MIN_QUALITY_IMAGE);
            } catch (Exception e) {
                throw e;
            } finally {
                dismissProgressDialog();
            }
        }
    }

    /**
     * Rewrites the file with its pixels turned by the angle that ImageHelper.getRotation derives
     * from the EXIF orientation tag. Failures are only logged, so the capture continues with the
     * file unchanged.
     */
    private void rotateImage(String filePath, int imageQuality) {
        try {
            ExifInterface exif = new ExifInterface(filePath);
            String strOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            int orientation = ImageHelper.getRotation(strOrientation);

            // decodeFile loads the full-size image into memory. Only the rotated bitmap is
            // recycled after saving.
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            Bitmap rotatedImage = ImageHelper.rotateImage(bitmap, orientation);
            ImageHelper.saveImage(filePath, rotatedImage, Bitmap.CompressFormat.JPEG, imageQuality);
            rotatedImage.recycle();
        } catch (Exception e) {
            e.printStackTrace();
            AMPLogManager.warn(Global.getStackTraceLog("Rotate image", e));
        }
    }

    /**
     * Re-encodes the image as JPEG at the given quality, overwriting the file.
     * getImageGalleryResponse uses this for qualities from 1 to 99.
     */
    private void saveImage(String filePath, int imageQuality) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        ImageHelper.saveImage(filePath, bitmap, Bitmap.CompressFormat.JPEG, imageQuality);
        bitmap.recycle();
    }

    // type: 1 image, 2 audio, 3 video

    private void openGallery(int type, boolean isMultiSelection, int mediaLimitResult) {

        // new (native)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && type != 2) {
            // From Android 13, images (type 1) and videos (type 3) use VisualMediaPickerActivity,
            // while audio falls through to the custom MediaActivity. For example, type 3 gives
            // OPEN_GALLERY_PICKER_VIDEO_CODE with picker media type 2.
            int requestCode = 0;
            int mediaType = 0;

            // the native picker uses 1 for images and 2 for videos
            if (type == 1) {
                requestCode = OPEN_GALLERY_PICKER_IMAGE_CODE;
                mediaType = 1;
            } else if (type == 3) {
                requestCode = OPEN_GALLERY_PICKER_VIDEO_CODE;
                mediaType = 2;
            }

            Intent intent = new Intent(getActivity(), VisualMediaPickerActivity.class);
            intent.putExtra("mediaType", mediaType);
            intent.putExtra("multiSelection", isMultiSelection);
            intent.putExtra("maxItems", mediaLimitResult);
            cordova.startActivityForResult(this, intent, requestCode);
        } else { // old (custom)

            int requestCode = 0;

            // The custom gallery receives the same 1, 2 or 3 type, with the multi-select flag and
            // the item limit. Its result code is mapped back to that type by getMediaType.
            if (type == 1) {
                requestCode = OPEN_GALLERY_IMAGE_CODE;
            } else if (type == 2) {
                requestCode = OPEN_GALLERY_AUDIO_CODE;
            } else if (type == 3) {
                requestCode = OPEN_GALLERY_VIDEO_CODE;
            }

            Intent intent = new Intent(getActivity(), MediaActivity.class);
            intent.putExtra(MediaActivity.EXTRA_MEDIA_TYPE, type);
            intent.putExtra(MediaActivity.EXTRA_MULTISELECTION, isMultiSelection);
            intent.putExtra(MediaActivity.EXTRA_MAX_ITEMS, mediaLimitResult);
            cordova.startActivityForResult(this, intent, requestCode);
        }

    }

    // functions for OpenImage

    private void openImage(String path) {
        // GalleryFileActivity receives a one-item path list and the text to show when it can't
        // display the image.
        Intent intent = new Intent(getActivity(), GalleryFileActivity.class);

        ArrayList<String> paths = new ArrayList<String>();
        paths.add(path);

        intent.putStringArrayListExtra("imagePathsList", paths);
        intent.putExtra("noImagesMessage", LanguageManager.getText("CannotShowImage"));

        getActivity().startActivity(intent);
    }

    private class OpenImageRequest {
        private String path;

        public OpenImageRequest(String path) {
            this.path = path;
        }

        public String getPath() {
            if (this.path != null && this.path.startsWith("file://")) {
                return this.path.replaceFirst("file://", "");
            } else {
                return this.path;
            }
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    /**
     * Handles paths exactly as OpenImageRequest does, so the on-disk check and the viewer URI work
     * on plain paths.
     */
    private class OpenVideoRequest {
        private String path;

        public OpenVideoRequest(String path) {
            this.path = path;
        }

        public String getPath() {
            if (this.path != null && this.path.startsWith("file://")) {
                return this.path.replaceFirst("file://", "");
            } else {
                return this.path;
            }
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    /**
     * Handles paths exactly as OpenImageRequest does, for audio files.
     */
    private class OpenAudioRequest {
        private String path;

        public OpenAudioRequest(String path) {
            this.path = path;
        }

        public String getPath() {
            if (this.path != null && this.path.startsWith("file://")) {
                return this.path.replaceFirst("file://", "");
            } else {
                return this.path;
            }
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    /**
     * Parsed from the first GetVideoFromCamera argument. The SD and HD limits feed
     * CameraVideoActivity. maxSize and maxDuration feed CameraHostActivity, and any limit of 0 or
     * less is left out of the Intent.
     */
    private class GetVideoFromCameraRequest {
        private boolean saveToGallery;
        private boolean customCamera;
        private int maxTimeSD;
        private int maxSizeSD;
        private int maxTimeHD;
        private int maxSizeHD;
        private int maxSize;
        private int maxDuration;
        private boolean withCompression;
        private boolean notifyOnCancel;
        private int cameraVersion;

        public GetVideoFromCameraRequest(boolean saveToGallery) {
            this.saveToGallery = saveToGallery;
        }

        public boolean isSaveToGallery() {
            return saveToGallery;
        }

        public boolean isCustomCamera() {
            return customCamera;
        }

        public int getMaxTimeSD() {
            return maxTimeSD;
        }

        public int getMaxSizeSD() {
            return maxSizeSD;
        }

        public int getMaxTimeHD() {
            return maxTimeHD;
        }

        public int getMaxSizeHD() {
            return maxSizeHD;
        }

        public boolean isWithCompression() {
            return withCompression;
        }

        public boolean isNotifyOnCancel() {
            return notifyOnCancel;
        }

        public int getMaxSize() {
            return maxSize;
        }

        public int getMaxDuration() {
            return maxDuration;
        }

        public int getCameraVersion() {
            return cameraVersion;
        }
    }

    /**
     * Adds the rotation angle reported by the capture activity to the usual image fields of path,
     * size, width, height and target.
     */
    private class GetImageFromCameraResponse extends GalleryImageResponse {

        private float degrees;

        public GetImageFromCameraResponse(String path, long size, int width, int height, String target, float degrees) {
            super(path, size, width, height, target);

            this.degrees = degrees;
        }
    }

    /**
     * Adds to the video response the size limit in KB sent with each camera video, which is always
     * MAX_VIDEO_SIZE_IN_KB here.
     */
    private class GetVideoFromCameraResponse extends GalleryVideoResponse {
        private int sizeLimit;

        public GetVideoFromCameraResponse(String path, long size, int duration, int sizeLimit) {
            super(path, size, duration);

            this.sizeLimit = sizeLimit;
        }

        public int getSizeLimit() {
            return sizeLimit;
        }

        public void setSizeLimit(int sizeLimit) {
            this.sizeLimit = sizeLimit;
        }
    }

    /**
     * Collects the translated strings that CameraActivity shows, under the keys that activity
     * reads.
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

    // functions for GetVideoFromCamera

    private void captureVideo(String targetFile) {
        // Uses the system video recorder with an EXTRA_OUTPUT URI, so the file appears at the path
        // checked in onActivityResult.
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        File outputFile = new File(targetFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FilesUtil.getUriForFile(getActivity().getApplicationContext(), outputFile));

        cordova.startActivityForResult(this, intent, VIDEO_CAPTURE_CODE);
    }

    private void captureVideo(String targetFile, int maxTimeSD, int maxSizeSD, int maxTimeHD, int maxSizeHD, boolean withCompression) {
        Intent intent = new Intent(getActivity(), CameraVideoActivity.class);
        File outputFile = new File(targetFile);

        // CameraVideoActivity takes the folder and the name separately. For example, a path ending
        // in tmp/5000.mp4 becomes the folder tmp/ with a trailing slash and the name 5000.mp4.
        intent.putExtra("outputFilePath", outputFile.getParent() + "/");
        intent.putExtra("outputFileName", outputFile.getName());

        // Only positive limits are added as extras, so 0 leaves the activity to use its own
        // limits.
        if (maxTimeSD > 0) intent.putExtra("maxTimeSD", maxTimeSD);

        if (maxSizeSD > 0) intent.putExtra("maxSizeSD", maxSizeSD);

        if (maxTimeHD > 0) intent.putExtra("maxTimeHD", maxTimeHD);

        if (maxSizeHD > 0) intent.putExtra("maxSizeHD", maxSizeHD);

        intent.putExtra("requestCompression", withCompression);

        cordova.startActivityForResult(this, intent, VIDEO_CAPTURE_CODE);
    }

    /**
     * Sets the video flag so that CameraHostActivity records instead of taking a photo. The limits
     * are given in seconds and megabytes and are added only when positive.
     */
    private void captureVideoV2(String targetFile, int maxDuration, int maxSize) {
        Intent intent = new Intent(getActivity(), CameraHostActivity.class);

        intent.putExtra("filePath", targetFile);
        intent.putExtra("video", true);

        if (maxDuration > 0) {
            intent.putExtra("maxSeconds", maxDuration);
        }

        if (maxSize > 0) {
            intent.putExtra("maxSizeMb", maxSize);
        }

        cordova.startActivityForResult(this, intent, VIDEO_CAPTURE_CODE);
    }

    // functions for OpenVideo

    private void openVideo(String path) {
        // Opens the video in an external app. FLAG_GRANT_READ_URI_PERMISSION lets that app read
        // the content URI returned by FilesUtil.getUriForFile.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File videoFile = new File(path);
        intent.setDataAndType(FilesUtil.getUriForFile(getActivity().getApplicationContext(), videoFile), "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        getActivity().startActivity(intent);
    }

    /**
     * Returns a new .mp4 path in the temporary directory, named with the current time in
     * milliseconds. It creates the directory first when it is missing, and the directory string is
     * joined without an added separator.
     */
    private String getVideoFilePath() {
        String storePath = Path.getTemporaryDir();

        if (!FilesUtil.exists(storePath)) {
            FilesUtil.createDirectory(storePath, false);
        }

        return storePath + String.valueOf(System.currentTimeMillis()) + MPEG4_FILE_EXTENSION;
    }

    /**
     * Runs on the thread that delivered onActivityResult. The response holds the size, the
     * duration in whole seconds (truncated) and a sizeLimit of 15360 KB, which is 15 × 1024. A
     * missing or non-numeric duration throws, and the caller reports it under GetVideoFromCamera.
     */
    private void sendCaptureVideoResponse(final String targetFile) throws Exception {
        // save captured video to external gallery if apply

        if (mSaveToGallery) {
            saveToGallery(targetFile, 3);
        }

        ImageHelper.saveThumbnail(targetFile);

        String duration = MediaHelper.extractMetadata(targetFile, MediaMetadataRetriever.METADATA_KEY_DURATION);
        int durationInSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(Integer.parseInt(duration));

        long fileSize = FilesUtil.getFileSize(targetFile, 1);

        GetVideoFromCameraResponse response = new GetVideoFromCameraResponse(targetFile, fileSize, durationInSeconds, MAX_VIDEO_SIZE_IN_KB);

        JSONObject res = getJsonObject(response);
        callbackContext.success(res);
    }

    // functions for audio

    private void releaseAudioManager() {
        // Stops whatever the manager is doing. A recording stopped here has its file deleted,
        // since only stopRecordingAudio returns a recording. The field is then set to null, so the
        // next start creates a new manager.
        if (mAudioMgr != null) {
            if (mAudioMgr.isPlaying()) {
                mAudioMgr.stopPlaying();
            } else if (mAudioMgr.isRecording()) {
                mAudioMgr.stopRecording();

                // Delete audio file

                FilesUtil.deleteFile(mAudioMgr.getFilePath());
            }
            mAudioMgr = null;
        }
    }

    /**
     * Devices without FEATURE_MICROPHONE make both recording flows answer MicroPhoneNotFound
     * before any file is created.
     */
    private boolean hasMicrophone() {
        PackageManager pmgr = getActivity().getPackageManager();
        return pmgr.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * The name is the current time in milliseconds plus the extension for the format, added
     * directly after dirPath.
     */
    private String getFilePath(String dirPath, int format) {
        String extension = getExtensionByOutputFormat(format);
        String filePath = dirPath + String.valueOf(System.currentTimeMillis()) + extension;
        return filePath;
    }

    /**
     * Maps the MediaRecorder output format to a file extension. AMR_NB and AMR_WB share .amr.
     * AAC_ADTS and any other value fall to .aac.
     */
    private String getExtensionByOutputFormat(int format) {
        String extension = "";
        switch (format) {
            case MediaRecorder.OutputFormat.MPEG_4:
                extension = MPEG4_FILE_EXTENSION;
                break;
            case MediaRecorder.OutputFormat.AMR_NB:
            case MediaRecorder.OutputFormat.AMR_WB:
                extension = AMR_FILE_EXTENSION;
                break;
            case MediaRecorder.OutputFormat.THREE_GPP:
                extension = THREGPP_FILE_EXTENSION;
                break;
            default:
                extension = AAC_FILE_EXTENSION;
                break;
        }

        return extension;
    }

    /**
     * Checks the format and encoder against MediaRecorder's constants and replaces DEFAULT values
     * on the request itself. An out-of-range value throws MediaException with FormatNotSupported
     * or EncoderNotSupported.
     */
    private void checkRecordAudioRequestParams(RecordAudioRequest request) throws MediaException {
        // validate output format

        int format = request.getFormat();

        // Accepted formats run from DEFAULT to AAC_ADTS, except 5. For example, 6 passes, 5 and 7
        // are rejected, and 0 is turned into THREE_GPP.
        if (format < MediaRecorder.OutputFormat.DEFAULT || format > MediaRecorder.OutputFormat.AAC_ADTS || format == 5) {
            throw new MediaException(MediaError.FormatNotSupported);
        } else if (format == MediaRecorder.OutputFormat.DEFAULT) {
            request.setFormat(RecordAudioRequest.DEFAULT_FORMAT);
        }

        // validate audio encoder

        int encoder = request.getEncoder();

        // Encoders from DEFAULT to AAC_ELD are accepted, and 0 becomes AMR_NB.
        if (encoder < MediaRecorder.AudioEncoder.DEFAULT || encoder > MediaRecorder.AudioEncoder.AAC_ELD) {
            throw new MediaException(MediaError.EncoderNotSupported);
        } else if (encoder == MediaRecorder.AudioEncoder.DEFAULT) {
            request.setEncoder(RecordAudioRequest.DEFAULT_ENCODER);
        }
    }

    /**
     * Posts an ongoing, non-auto-cancelling notification on the Recording channel while
     * AudioManager records. It uses a fixed id so that hideRecordingNotification can remove it.
     */
    private void showRecordingNotification() {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getActivity(), "Recording")
                .setSmallIcon(R.drawable.ic_stat_notify_recording)
                .setContentTitle(LanguageManager.getText("StatRecordingTitle"))
                .setContentText(LanguageManager.getText("StatRecordingText"))
                .setTicker(LanguageManager.getText("StatRecordingTicker"))
                .setAutoCancel(false)
                .setColor(getResources().getColor(R.color.notification_recording))
                .setOngoing(true);

        NotificationManager notificationMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMgr.notify(1000, notificationBuilder.build());
    }

    /**
     * Cancelling an id that is not showing does nothing, so onPause and onMessage can call this
     * every time.
     */
    private void hideRecordingNotification() {
        NotificationManager notificationMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMgr.cancel(1000);
    }

    private void openAudio(String audioPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File audioFile = new File(audioPath);

        intent.setDataAndType(FilesUtil.getUriForFile(getActivity().getApplicationContext(), audioFile), "audio/*");
        // setFlags replaces all Intent flags with the read grant, whereas openVideo adds the flag
        // to the existing ones.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        getActivity().startActivity(intent);
    }

    /**
     * Copies an existing file into the app's gallery directory under the same name, creating the
     * directory if needed. Images (1) and videos (3) are also registered through
     * MediaHelper.insertMedia. A missing source file is skipped without an error.
     */
    private void saveToGallery(final String sourcePath, final int mediaType) throws Exception {
        File sourceFile = new File(sourcePath);

        if (sourceFile.exists()) {
            String galleryDir = Path.getGalleryDir(getActivity().getApplicationContext());

            if (!FilesUtil.exists(galleryDir)) {
                FilesUtil.createDirectory(galleryDir, false, false);
            }

            String fileName = sourceFile.getName();

            String targetFilePath = galleryDir + fileName;
            FilesUtil.copyFile(sourcePath, targetFilePath);

            // add files to external gallery

            if (mediaType == 1) {
                MediaHelper.insertMedia(getActivity().getContentResolver(), targetFilePath, fileName, "", mediaType);
            } else if (mediaType == 3) {
                MediaHelper.insertMedia(getActivity().getContentResolver(), targetFilePath, fileName, "", mediaType);
            }
        }
    }

    /**
     * Adds EXIF tags named in metadata and saves them in a single saveAttributes call at the end.
     * Unknown names are ignored.
     */
    private void saveMetadata(String filePath, String[] metadata) throws IOException {
        if (metadata != null && metadata.length > 0) {
            ExifInterface exif = new ExifInterface(filePath);

            for (String metadataItem : metadata) {
                if (metadataItem.equalsIgnoreCase("datetime")) {
                    // save datetime

                    String savedDatetime = exif.getAttribute(ExifInterface.TAG_DATETIME);

                    // An existing capture time is kept. Only a missing one is filled with the
                    // current time in EXIF's yyyy:MM:dd HH:mm:ss form, using Locale.US to get
                    // ASCII digits.
                    if (savedDatetime == null) {

                        // save new datetime tag

                        exif.setAttribute(ExifInterface.TAG_DATETIME,
                                new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date())
                        );
                    }
                } else if (metadataItem.equalsIgnoreCase("coordinates")) {
                    // save coordinates

                    Location gpsLocation = GeoLocationHelper.getLocationManager(getActivity().getApplicationContext()).getLocation(5);
                    // setGpsInfo writes the latitude, longitude and related GPS tags from the
                    // Location returned by the location helper.
                    exif.setGpsInfo(gpsLocation);
                }
            }

            exif.saveAttributes();
        }
    }

    // functions to request permissions

    private boolean hasCameraPermission() {
        return hasPermission(Manifest.permission.CAMERA);
    }

    /**
     * Shows the system prompt for the camera, with a never-ask dialog built for the settings
     * request code. The dialog is built inside runOnUiThread because these requests start on a
     * thread-pool thread.
     */
    private void requestCameraPermission(final int requestCode) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog dialog = getNeverAskPermissionDialog(LanguageManager.getText("NeverAskCameraPermissionTitle"), LanguageManager.getText("NeverAskCameraPermissionMessage"), CODE_REQUEST_APPLICATION_SETTINGS);

                requestPermission(Manifest.permission.CAMERA, requestCode, null, dialog);
            }
        });
    }

    private boolean hasAudioPermission() {
        return hasPermission(Manifest.permission.RECORD_AUDIO);
    }

    private void requestAudioPermission(final int requestCode) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog dialog = getNeverAskPermissionDialog(LanguageManager.getText("NeverAskMicrophonePermissionTitle"), LanguageManager.getText("NeverAskMicrophonePermissionMessage"), CODE_REQUEST_APPLICATION_SETTINGS);

                requestPermission(Manifest.permission.RECORD_AUDIO, requestCode, null, dialog);
            }
        });
    }

    /**
     * Before Android 13, this permission controls all three gallery flows. From Android 13, only
     * the audio gallery is checked, using READ_MEDIA_AUDIO.
     */
    private boolean hasStoragePermission() {
        return hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Follows the same UI-thread prompt pattern as requestCameraPermission, with storage texts.
     */
    private void requestStoragePermission(final int requestCode) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // permission dialog

                AlertDialog dialog = getNeverAskPermissionDialog(LanguageManager.getText("NeverAskStoragePermissionTitle"), LanguageManager.getText("NeverAskStoragePermissionMessage"), CODE_REQUEST_APPLICATION_SETTINGS);

                // request storage permission

                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, requestCode, null, dialog);
            }
        });
    }

    /*
     * Checks if the application has the permission to read audio stored on the device (ANDROID 13)
     * */
    private boolean hasMediaAudioPermission() {
        return hasPermission(Manifest.permission.READ_MEDIA_AUDIO);
    }

    /*
     * Requests permission to read audio stored on the device (ANDROID 13)
     * */
    private void requestMediaAudioPermission(final int requestCode) {
        // Follows the same UI-thread prompt pattern as requestCameraPermission, for
        // READ_MEDIA_AUDIO with the media audio texts.
        getActivity().runOnUiThread(() -> {
            AlertDialog dialog = getNeverAskPermissionDialog(LanguageManager.getText("NeverAskMediaAudioPermissionTitle"),
                    LanguageManager.getText("NeverAskMediaAudioPermissionMessage"),
                    CODE_REQUEST_APPLICATION_SETTINGS);

            requestPermission(Manifest.permission.READ_MEDIA_AUDIO, requestCode, null, dialog);
        });
    }


    // Send null response only if notifyOnCancel flag is true

    private void sendNullOrNoResult(CallbackContext callbackContext) {

        // For example, when a request had notifyOnCancel true, cancelling the camera sends a null
        // result to JavaScript. Without it, no result is sent.
        if (mNotifyOnCancel) {
            sendNullResult(callbackContext);
        } else {
            sendNoResult(callbackContext);
        }
    }

    // copies the original exif attributes to the edited image

    private void preserveExifAttributes(ExifInterface exifReader, String filePath) throws IOException {
        // Opens the edited file, copies the original tags from the reader, and then sets the size
        // tags to the actual pixel size, since resizing changes it.
        ExifInterface exifWriter = new ExifInterface(filePath);
        ExifUtil.preserveAttributes(exifReader, exifWriter);

        ImageHelper.Size imageSize = ImageHelper.getImageSize(filePath);
        ExifUtil.setImageSize(exifWriter, imageSize.getWidth(), imageSize.getHeight());
    }

    // gallery request code to media type (1 image, 2 audio, 3 video)

    private int getMediaType(int requestCode) {
        // Maps each gallery request code to its media type. Audio is 2, custom and picker video
        // are 3, and everything else, including the picker image code, is 1.
        if (requestCode == OPEN_GALLERY_AUDIO_CODE) {
            return 2;
        }

        if (requestCode == OPEN_GALLERY_VIDEO_CODE || requestCode == OPEN_GALLERY_PICKER_VIDEO_CODE) {
            return 3;
        }

        return 1;
    }


    /**
     * The duration is in seconds and the size is the value from FilesUtil.getFileSize. Both
     * recording flows reply with this object after getJsonObject converts it.
     */
    private class RecordAudioResponse {
        private String path;
        private int duration;
        private long size;

        public RecordAudioResponse(String path, int duration, long size) {
            this.path = path;
            this.duration = duration;
            this.size = size;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }

    private class PlayAudioRequest {
        private String path;

        public PlayAudioRequest(String path) {
            this.path = path;
        }

        public String getPath() {
            if (this.path != null && this.path.startsWith("file://")) {
                return this.path.replaceFirst("file://", "");
            } else {
                return this.path;
            }
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    /**
     * Each error carries the numeric code sent to JavaScript. The outer class reads the private
     * value field directly, which Java allows between nested and enclosing classes.
     */
    public enum MediaError {
        MicroPhoneNotFound(100),
        FileNotFound(101),
        NotRecording(102),
        NotPlaying(103),
        FormatNotSupported(104),
        EncoderNotSupported(105),
        InvalidMimeType(106);

        private int value;

        private MediaError(int code) {
            this.value = code;
        }
    }

    /**
     * Carries a MediaError out of checkRecordAudioRequestParams, so that callers can reply with
     * its code and return early.
     */
    private class MediaException extends Exception {

        private MediaError error;

        public MediaException(MediaError error) {
            this.error = error;
        }

        public MediaError getError() {
            return error;
        }
    }

    /**
     * The no-argument constructor gives THREE_GPP, AMR_NB and no time limit when JavaScript sends
     * no settings. checkRecordAudioRequestParams may later replace DEFAULT values through the
     * setters.
     */
    private class RecordAudioRequest {
        public static final int DEFAULT_FORMAT = MediaRecorder.OutputFormat.THREE_GPP;
        public static final int DEFAULT_ENCODER = MediaRecorder.AudioEncoder.AMR_NB;

        private int format;
        private int encoder;
        private int maxTime;

        public RecordAudioRequest() {
            this.format = DEFAULT_FORMAT;
            this.encoder = DEFAULT_ENCODER;
            this.maxTime = 0;
        }

        public RecordAudioRequest(int format, int encoder, int maxTime) {
            this.format = format;
            this.encoder = encoder;
            this.maxTime = maxTime;
        }

        public int getFormat() {
            return format;
        }

        public void setFormat(int format) {
            this.format = format;
        }

        public int getEncoder() {
            return encoder;
        }

        public void setEncoder(int encoder) {
            this.encoder = encoder;
        }

        public int getMaxTime() {
            return maxTime;
        }

        public void setMaxtime(int maxTime) {
            this.maxTime = maxTime;
        }
    }

    /**
     * Filled by JsonHelper from the GetImageFromCamera argument. getImageFromCamera copies it into
     * the capture fields, applying a quality of 80 when the given quality is not positive.
     */
    private class GetImageFromCameraRequest {
        private String target;
        private int quality;
        private int maxSize;
        private boolean customCamera;
        private boolean saveToGallery;
        private boolean notifyOnCancel;
        private String minResolution;
        private int resolutionMaxSize;
        private String[] metadata;
        private int cameraVersion;
        private boolean cropEnabled;

        public GetImageFromCameraRequest(String target, int quality, int maxSize, boolean customCamera, boolean saveToGallery, boolean notifyOnCancel, String minResolution, int resolutionMaxSize, String[] metadata, int cameraVersion, boolean isCropEnabled) {
            this.target = target;
            this.quality = quality;
            this.maxSize = maxSize;
            this.customCamera = customCamera;
            this.saveToGallery = saveToGallery;
            this.notifyOnCancel = notifyOnCancel;
            this.minResolution = minResolution;
            this.resolutionMaxSize = resolutionMaxSize;
            this.metadata = metadata;
            this.cameraVersion = cameraVersion;
            this.cropEnabled = isCropEnabled;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public int getQuality() {
            return quality;
        }

        public void setQuality(int quality) {
            this.quality = quality;
        }

        public int getMaxSize() {
            return maxSize;
        }

        public void setMaxSize(int maxSize) {
            this.maxSize = maxSize;
        }

        public boolean isCustomCamera() {
            return customCamera;
        }

        public void setCustomCamera(boolean customCamera) {
            this.customCamera = customCamera;
        }

        public boolean isSaveToGallery() {
            return saveToGallery;
        }

        public void setSaveToGallery(boolean saveToGallery) {
            this.saveToGallery = saveToGallery;
        }

        public boolean isNotifyOnCancel() {
            return notifyOnCancel;
        }

        public void setNotifyOnCancel(boolean notifyOnCancel) {
            this.notifyOnCancel = notifyOnCancel;
        }

        public String getMinResolution() {
            return minResolution;
        }

        public void setMinResolution(String minResolution) {
            this.minResolution = minResolution;
        }

        public int getResolutionMaxSize() {
            return resolutionMaxSize;
        }

        public void setResolutionMaxSize(int resolutionMaxSize) {
            this.resolutionMaxSize = resolutionMaxSize;
        }

        public String[] getMetadata() {
            return metadata;
        }

        public void setMetadata(String[] metadata) {
            this.metadata = metadata;
        }

        public boolean isCropEnabled() {
            return cropEnabled;
        }

        public void setCropEnabled(boolean cropEnabled) {
            this.cropEnabled = cropEnabled;
        }

        public int getCameraVersion() { return cameraVersion; }

        public void setCameraVersion(int cameraVersion) { this.cameraVersion = cameraVersion; }
    }

    /**
     * Filled from the GetImageFromGallery argument. maxItems is passed to the picker as its item
     * limit, and the other fields go into the image fields read when results arrive.
     */
    private class GalleryImageRequest {
        private String target;
        private int maxSize;
        private int quality;
        private boolean notifyOnCancel;
        private boolean isMultiSelection;
        private int resolutionMaxSize;
        private int maxItems;

        public GalleryImageRequest(String target, int maxSize, int quality, boolean notifyOnCancel, boolean isMultiSelection, int resolutionMaxSize, int maxItems) {
            this.target = target;
            this.maxSize = maxSize;
            this.quality = quality;
            this.notifyOnCancel = notifyOnCancel;
            this.isMultiSelection = isMultiSelection;
            this.resolutionMaxSize = resolutionMaxSize;
            this.maxItems = maxItems;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public int getMaxSize() {
            return maxSize;
        }

        public void setMaxSize(int maxSize) {
            this.maxSize = maxSize;
        }

        public int getQuality() {
            return quality;
        }

        public void setQuality(int quality) {
            this.quality = quality;
        }

        public boolean isNotifyOnCancel() {
            return notifyOnCancel;
        }

        public void setNotifyOnCancel(boolean notifyOnCancel) {
            this.notifyOnCancel = notifyOnCancel;
        }

        public boolean isMultiSelection() {
            return isMultiSelection;
        }

        public void setMultiSelection(boolean multiSelection) {
            isMultiSelection = multiSelection;
        }

        public int getResolutionMaxSize() {
            return resolutionMaxSize;
        }

        public void setResolutionMaxSize(int resolutionMaxSize) {
            this.resolutionMaxSize = resolutionMaxSize;
        }

        public int getMaxItems() {
            return maxItems;
        }

        public void setMaxItems(int maxItems) {
            this.maxItems = maxItems;
        }
    }

    /**
     * compressQuality decides whether the selected videos are compressed (1 to 3) or only
     * measured. hideDialog suppresses the compression progress bar.
     */
    private class GalleryVideoRequest {
        private boolean notifyOnCancel;
        private boolean isMultiSelection;
        private int compressQuality;
        private boolean hideDialog;
        private int maxItems;

        public boolean isNotifyOnCancel() {
            return notifyOnCancel;
        }

        public boolean isMultiSelection() {
            return isMultiSelection;
        }

        public int getCompressQuality() {
            return compressQuality;
        }

        public boolean isHideDialog() {
            return hideDialog;
        }

        public int getMaxItems() {
            return maxItems;
        }
    }

    /**
     * Only the cancel notice, the multi-select flag and the item limit apply to audio picking.
     */
    private class GalleryAudioRequest {
        private boolean notifyOnCancel;
        private boolean isMultiSelection;
        private int maxItems;

        public boolean isNotifyOnCancel() {
            return notifyOnCancel;
        }

        public boolean isMultiSelection() {
            return isMultiSelection;
        }

        public int getMaxItems() {
            return maxItems;
        }
    }

    /**
     * The base response has path and size. The image, audio and video subclasses add the fields
     * their media needs.
     */
    private class GalleryResponse {
        private String path;
        private long size;

        public GalleryResponse(String path, long size) {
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
     * target echoes the caller's value unchanged. width and height are measured after all edits.
     */
    private class GalleryImageResponse extends GalleryResponse {
        private int width;
        private int height;
        private String target;

        public GalleryImageResponse(String path, long size, int width, int height, String target) {
            super(path, size);

            this.width = width;
            this.height = height;
            this.target = target;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }
    }

    private class GalleryAudioResponse extends GalleryResponse {
        private int duration;

        public GalleryAudioResponse(String path, long size, int duration) {
            super(path, size);

            this.duration = duration;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }
    }

    private class GalleryVideoResponse extends GalleryResponse {
        private int duration;

        public GalleryVideoResponse(String path, long size, int duration) {
            super(path, size);

            this.duration = duration;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }
    }

    /**
     * Defaults to invalid with CommonError.None and an empty message. The checkRequest overloads
     * always use the explicit constructors.
     */
    private class RequestCheckResult {
        private boolean valid = false;
        private int errorCode = BasePlugin.CommonError.None.value;
        private String errorMessage = "";

        public RequestCheckResult() {

        }

        public RequestCheckResult(boolean valid, int errorCode) {
            this.valid = valid;
            this.errorCode = errorCode;
        }

        public RequestCheckResult(boolean valid, int errorCode, String errorMessage) {
            this.valid = valid;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public boolean isValid() {
            return valid;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Sends MediaFile selections to the handler for their type. A type other than 1, 2 or 3
     * returns the empty array.
     */
    private GalleryResponse[] getGalleryResponse(MediaHelper.MediaFile[] files, int mediaType) throws Exception {
        GalleryResponse[] galleryResponses = {};

        if (mediaType == 1) {
            galleryResponses = getImageGalleryResponse(files, mImageTarget, mImageMaxSize, mImageQuality, mResolutionMaxSize);
        } else if (mediaType == 2) {
            galleryResponses = getAudioGalleryResponse(files);
        } else if (mediaType == 3) {
            galleryResponses = getVideoGalleryResponse(files, mVideoCompressQuality, mVideoGalleryHideDialog);
        }

        return galleryResponses;
    }

    /*
     * This method processes the uris returned by the android native picker (Android 13 or above)
     * */
    private GalleryResponse[] getGalleryResponse(Uri[] files, int mediaType) throws Exception {
        // Picker URIs arrive only for images and videos, since openGallery sends audio to the
        // custom gallery. Type 2 would return the empty array.
        GalleryResponse[] galleryResponses = {};

        if (mediaType == 1) {
            galleryResponses = getImageGalleryResponse(files, mImageTarget, mImageMaxSize, mImageQuality, mResolutionMaxSize);
        } else if (mediaType == 3) {
            galleryResponses = getVideoGalleryResponse(files, mVideoCompressQuality, mVideoGalleryHideDialog);
        }

        return galleryResponses;
    }

    /*
     * This method processes the selected images (media files or uris) concurrently
     * */
    private <T> GalleryImageResponse[] getImageGalleryResponse(T[] files, String target, int maxSize, int quality, int resolutionMaxSize) throws Exception {

        // Processes up to five images at once on a private pool. Responses go into a synchronized
        // list as each task finishes, so their order can differ from the selection order.
        List<GalleryImageResponse> galleryImageResponses = Collections.synchronizedList(new ArrayList<>());
        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
        final Exception[] error = {null};

        for (T file : files) {
            executor.execute(() -> {
                try {
                    GalleryImageResponse galleryImageResponse = null;

                    // A file that is neither a MediaFile nor a Uri leaves the response null, and
                    // the null is still added to the list.
                    if (file instanceof MediaHelper.MediaFile) {
                        galleryImageResponse = getImageGalleryResponse((MediaHelper.MediaFile) file, target, maxSize, quality, resolutionMaxSize);
                    } else if (file instanceof Uri) {
                        galleryImageResponse = getImageGalleryResponse((Uri) file, target, maxSize, quality, resolutionMaxSize);
                    }

                    galleryImageResponses.add(galleryImageResponse);
                } catch (Exception e) {
                    error[0] = e;
                    // The first failure is recorded and shutdownNow interrupts the remaining
                    // tasks. Several tasks failing together means the last one to write error[0]
                    // is the one rethrown.
                    executor.shutdownNow();
                }
            });
        }

        // shutdown lets queued tasks finish, and awaitTermination blocks for up to five minutes.
        // The array is built from whatever was added by then.
        executor.shutdown();

        try {
            executor.awaitTermination(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        dismissProgressDialog();

        // Errors are rethrown only after the pool has stopped, so sendGalleryResponse reports them
        // as a generic error.
        if (error[0] != null) {
            throw error[0];
        }

        return galleryImageResponses.toArray(new GalleryImageResponse[galleryImageResponses.size()]);
    }

    /*
     * This method is used to process the responses obtained from the custom photo picker at gallery
     * */
    private GalleryImageResponse getImageGalleryResponse(MediaHelper.MediaFile file, String target, int maxSize, int quality, int resolutionMaxSize) throws Exception {
        // Processes the path returned by FilesManager.copyFileToTemp instead of the file's data
        // location, so every later edit happens on that path.
        String path = FilesManager.copyFileToTemp(file.getData());

        return getImageGalleryResponse(path, target, maxSize, quality, resolutionMaxSize);
    }

    /*
     * This method is used to process the responses obtained from the android native photo picker (Android 13 or above)
     * */
    private GalleryImageResponse getImageGalleryResponse(Uri file, String target, int maxSize, int quality, int resolutionMaxSize) throws Exception {
        // Picker URIs are turned into a file path by FilesManager.copyFileUriToTemp, which needs
        // the activity as its Context.
        String path = FilesManager.copyFileUriToTemp(getActivity(), file);

        return getImageGalleryResponse(path, target, maxSize, quality, resolutionMaxSize);
    }

    /**
     * Edits the image in the order resize, re-encode, compress to KB, restore EXIF, then
     * thumbnail, and returns the final size and dimensions. For example, with quality 80 and a
     * target of 200 KB, the file is re-encoded at 80 and then compressed.
     */
    private GalleryImageResponse getImageGalleryResponse(String path, String target, int maxSize, int quality, int resolutionMaxSize) throws Exception {
        ExifInterface exifReader = new ExifInterface(path);

        boolean isEdited = false;

        if (resolutionMaxSize > 0) {
            // The resize limit is read from the mResolutionMaxSize field, which holds the same
            // value as the argument on both gallery paths.
            ImageHelper.resizeImage(path, mResolutionMaxSize);
            isEdited = true;
        }

        // Re-encoding is skipped for quality 0 or 100, since these mean no change here; it comes before
        // compression, so the KB target holds.
        if (quality > 0 && quality < 100) {
            saveImage(path, quality);
            isEdited = true;
        }

        if (maxSize > 0) {
            compressImage(path, maxSize);
            isEdited = true;
        }

        // The EXIF restore uses the reader opened before the edits, so the original tags return
        // with correct size tags.
        if (isEdited) {
            preserveExifAttributes(exifReader, path);
        }

        ImageHelper.saveThumbnail(path);

        long fileSize = FilesUtil.getFileSize(path, 1);

        ImageHelper.Size imageSize = ImageHelper.getImageSize(path);

        GalleryImageResponse galleryResponse = new GalleryImageResponse(path, fileSize, imageSize.getWidth(), imageSize.getHeight(), target);

        return galleryResponse;
    }

    /**
     * Handles audio selections on the same five-thread pattern as images, with results in
     * completion order and the first error rethrown after the pool stops.
     */
    private GalleryAudioResponse[] getAudioGalleryResponse(MediaHelper.MediaFile[] files) throws Exception {
        // concurrent manage process

        List<GalleryAudioResponse> galleryAudioResponses = Collections.synchronizedList(new ArrayList<>());
        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
        final Exception[] error = {null};

        for (MediaHelper.MediaFile file : files) {
            executor.execute(() -> {
                try {
                    GalleryAudioResponse galleryAudioResponse = getAudioGalleryResponse(file);
                    galleryAudioResponses.add(galleryAudioResponse);
                } catch (Exception e) {
                    error[0] = e;
                    executor.shutdownNow();
                }
            });
        }

        executor.shutdown();

        try {
            executor.awaitTermination(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        dismissProgressDialog();

        if (error[0] != null) throw error[0];

        return galleryAudioResponses.toArray(new GalleryAudioResponse[galleryAudioResponses.size()]);
    }

    private GalleryAudioResponse getAudioGalleryResponse(MediaHelper.MediaFile file) throws IOException {
        String path = FilesManager.copyFileToTemp(file.getData());
        long fileSize = FilesUtil.getFileSize(path, 1);
        // The file must be a MediaHelper.AudioFile, as cast here. Its duration in milliseconds is
        // divided by 1000 (TimeUnit.SECONDS.toMillis(1)) and rounded to seconds.
        int duration = Math.round(((MediaHelper.AudioFile) file).getDuration() / TimeUnit.SECONDS.toMillis(1));
        GalleryAudioResponse galleryResponse = new GalleryAudioResponse(path, fileSize, duration);

        return galleryResponse;
    }

    /*
     * This method processes the selected videos (media files or uris), compressing them concurrently
     * when the quality is between COMPRESS_QUALITY_HIGH and COMPRESS_QUALITY_LOW
     * */
    private <T> GalleryVideoResponse[] getVideoGalleryResponse(T[] files, int quality, boolean hideProgressDialog) throws Exception {

        // Qualities outside 1 to 3 process each video one after another on this thread, without
        // compression or a progress bar. Qualities inside that range compress up to five videos at
        // once.
        List<GalleryVideoResponse> galleryVideoResponses = Collections.synchronizedList(new ArrayList<>());

        if (quality < COMPRESS_QUALITY_HIGH || quality > COMPRESS_QUALITY_LOW) {
            for (T file : files) {
                if (file instanceof MediaHelper.MediaFile) {
                    galleryVideoResponses.add(getVideoGalleryResponse((MediaHelper.MediaFile) file));
                } else if (file instanceof Uri) {
                    galleryVideoResponses.add(getVideoGalleryResponse((Uri) file));
                }
            }

            return galleryVideoResponses.toArray(new GalleryVideoResponse[galleryVideoResponses.size()]);
        }

        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);

        if (!hideProgressDialog) {
            showProgressBarDialog(LanguageManager.getText("Video"), LanguageManager.getText("CompressingVideo"), null);
        }

        // Holds one percentage per selected video. The bar shows their average; for example, three
        // videos at 100, 50 and 0 show 150 / 3 = 50.
        float[] progressData = new float[files.length];
        final Exception[] error = {null};

        for (int i = 0; i < files.length; i++) {
            T file = files[i];
            final int index = i;

            executor.execute(() -> {
                try {
                    VideoCompress.CompressListener compressListener = new VideoCompress.CompressListener() {
                        @Override
                        public void onStart() {
                            progressData[index] = 0;
                        }

                        @Override
                        public void onSuccess() {
                            progressData[index] = 100;
                        }

                        @Override
                        public void onFail() {
                        }

                        @Override
                        public void onProgress(float percent) {
                            // Each progress call updates only its own slot but sums every slot.
                            // This keeps the bar an overall value rather than one video's
                            // progress.
                            if (!hideProgressDialog) {
                                float totalProgress = 0;

                                progressData[index] = percent;
                                for (float value : progressData) {
                                    totalProgress += value;
                                }

                                // update progress dialog

                                updateProgressBarValue((int) (totalProgress / progressData.length));
                            }
                        }
                    };

                    // The listener goes to VideoCompress, so onStart, onProgress and onSuccess
                    // fill progressData for this index.
                    if (file instanceof MediaHelper.MediaFile) {
                        galleryVideoResponses.add(getVideoGalleryResponse((MediaHelper.MediaFile) file, quality, compressListener));
                    } else if (file instanceof Uri) {
                        galleryVideoResponses.add(getVideoGalleryResponse((Uri) file, quality, compressListener));
                    }
                } catch (Exception e) {
                    error[0] = e;
                    executor.shutdownNow();
                }
            });
        }

        // As with images, at most five minutes are waited, and a recorded error is rethrown once
        // the pool has stopped.
        executor.shutdown();

        try {
            executor.awaitTermination(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The progress bar is dismissed only when it was shown, which matches the
        // showProgressBarDialog condition above.
        if (!hideProgressDialog) {
            dismissProgressDialog();
        }

        if (error[0] != null) {
            throw error[0];
        }

        return galleryVideoResponses.toArray(new GalleryVideoResponse[galleryVideoResponses.size()]);
    }

    /**
     * Copies the gallery file with FilesManager.copyFileToTemp and compresses the copy at the
     * given quality.
     */
    private GalleryVideoResponse getVideoGalleryResponse(MediaHelper.MediaFile file, int quality, VideoCompress.CompressListener compressListener)
            throws IOException, ExecutionException, InterruptedException {

        String path = FilesManager.copyFileToTemp(file.getData());

        return getVideoGalleryResponse(path, quality, compressListener);
    }

    /**
     * Measures the copy without compressing it: a quality of 0 skips compressVideoFile in the path
     * overload.
     */
    private GalleryVideoResponse getVideoGalleryResponse(MediaHelper.MediaFile file) throws IOException, ExecutionException, InterruptedException {
        String path = FilesManager.copyFileToTemp(file.getData());

        return getVideoGalleryResponse(path, 0, null);
    }

    private GalleryVideoResponse getVideoGalleryResponse(Uri file, int quality, VideoCompress.CompressListener compressListener) throws IOException, ExecutionException, InterruptedException {
        String path = FilesManager.copyFileUriToTemp(getActivity(), file);

        return getVideoGalleryResponse(path, quality, compressListener);
    }

    private GalleryVideoResponse getVideoGalleryResponse(Uri file) throws IOException, ExecutionException, InterruptedException {
        String path = FilesManager.copyFileUriToTemp(getActivity(), file);

        return getVideoGalleryResponse(path, 0, null);
    }

    /**
     * Compresses only when quality is positive, then writes a thumbnail and measures the result.
     * For example, metadata of 61999 ms gives a duration of 61 seconds, because toSeconds
     * truncates.
     */
    private GalleryVideoResponse getVideoGalleryResponse(String path, int quality, VideoCompress.CompressListener compressListener) throws IOException, ExecutionException, InterruptedException {
        if (quality > 0) {
            compressVideoFile(path, quality, compressListener);
        }

        ImageHelper.saveThumbnail(path);

        long fileSize = FilesUtil.getFileSize(path, 1);
        String duration = MediaHelper.extractMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION);
        int durationInSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(Integer.parseInt(duration));

        GalleryVideoResponse galleryResponse = new GalleryVideoResponse(path, fileSize, durationInSeconds);
        return galleryResponse;
    }

    /**
     * Compresses into a sibling file and then moves it over the original. The rotation metadata
     * string is passed to the task with the two paths. The caller blocks until compression ends.
     */
    private void compressVideoFile(String path, int quality, VideoCompress.CompressListener compressListener) throws ExecutionException, InterruptedException {
        String strRotation = MediaHelper.extractMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

        // For example, a copy named 42.mp4 is compressed into 42.mp4.tmp, which then replaces
        // 42.mp4.
        String outputPath = path + ".tmp"; // temporary output file, moved over the original afterwards

        final VideoCompress.VideoCompressTask task = new VideoCompress.VideoCompressTask(compressListener, quality);
        // get waits for the task and rethrows its failure as ExecutionException or
        // InterruptedException. This lets the pool task record the error.
        task.execute(path, outputPath, strRotation).get();

        // The move runs only after get returns, so the original is replaced only by a finished
        // output.
        FilesUtil.move(outputPath, path);
    }

}
