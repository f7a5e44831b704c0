package com.obrovio.core.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.UUID;
import java.util.zip.ZipFile;

/**
 * Device facts (id, screen, memory, storage, system version) and package helpers.
 */
public class DeviceUtil {

    /**
     * Total and free bytes of the data partition.
     */
    public static class StorageInfo {
        long mTotalSize;
        long mFreeSize;

        StorageInfo(long totalSize, long freeSize) {
            mTotalSize = totalSize;
            mFreeSize = freeSize;
        }

        public long getTotalSize() {
            return mTotalSize;
        }

        public long getFreeSize() {
            return mFreeSize;
        }
    }

    /**
     * The device's ANDROID_ID. Where the system gives none, a random id is made once and kept in
     * the app's preferences, so the value stays the same for this installation.
     */
    public static String getDeviceID(Context context) {
        // ANDROID_ID may come back null or empty.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
            id = prefs.getString("deviceId", null);
            if (id == null) {
                // A UUID without dashes has 32 hex characters; the first 16 are kept, the usual
                // length of an ANDROID_ID.
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                prefs.edit().putString("deviceId", id).apply();
            }
        }
        return id;
    }

    /**
     * Size of the activity's window in pixels.
     */
    @SuppressWarnings("deprecation")
    public static Rect getDisplayBounds(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // These bounds include system bars, while the older getSize below excludes
            // decorations, so the two branches can differ on one device.
            return activity.getWindowManager().getCurrentWindowMetrics().getBounds();
        }
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return new Rect(0, 0, size.x, size.y);
    }

    public static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    public static StorageInfo getStorageInfo() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Available bytes exclude blocks reserved by the system, so the value can be below the
        // partition's raw free space.
        return new StorageInfo(stat.getTotalBytes(), stat.getAvailableBytes());
    }

    /**
     * Name of the running Android version, taken from Build.VERSION_CODES (e.g. "VANILLA_ICE_CREAM"
     * on API 35); "Android &lt;release&gt;" when no constant matches.
     */
    public static String getSystemVersionName() {
        // Only int constants are compared; the first whose value equals SDK_INT is returned.
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            try {
                if (field.getType() == int.class && field.getInt(null) == Build.VERSION.SDK_INT) {
                    return field.getName();
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return "Android " + Build.VERSION.RELEASE;
    }

    public static void hideSoftInputFromWindow(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With a null view, nothing is hidden.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Opens the system installer for the apk, shared through the app's FileProvider.
     */
    public static void installApk(Activity activity, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FilesUtil.getUriForFile(activity, apkFile), "application/vnd.android.package-archive");
        // The read grant lets the installer open the content uri. NEW_TASK starts the installer in
        // its own task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * An apk is a zip holding AndroidManifest.xml; a file that does not open as such is corrupted
     * (for example a download cut short).
     */
    public static boolean isApkFileCorrupted(File apkFile) {
        try (ZipFile zip = new ZipFile(apkFile)) {
            // A zip that opens but has no manifest entry is also treated as corrupted.
            return zip.getEntry("AndroidManifest.xml") == null;
        } catch (IOException e) {
            return true;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // From Android 11, packages not visible to this app throw NameNotFoundException and
            // are reported as not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether this app may install apks from outside the store.
     */
    @SuppressWarnings("deprecation")
    public static boolean isNonPlayAppAllowed(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.getPackageManager().canRequestPackageInstalls();
        }
        // Before Android O this is a global setting. An unset value reads as 0, meaning not
        // allowed.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
    }
}
