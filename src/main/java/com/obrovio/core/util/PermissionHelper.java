package com.obrovio.core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obrovio.core.managers.PreferencesManager;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

/**
 * Tracks whether each runtime permission has been requested before, by storing a boolean
 * preference keyed by the permission name. Without that record, "never asked" and "never ask
 * again" cannot be told apart.
 */
public class PermissionHelper {

    public static final int PERMISSION_STATUS_GRANTED = 0;
    public static final int PERMISSION_STATUS_DENIED = 1;
    public static final int PERMISSION_STATUS_NEVER_ASK = 2;

    public static boolean hasPermission(Context context, String permission) {
        boolean hasPermission = ContextCompat.checkSelfPermission(context,
                permission) == PackageManager.PERMISSION_GRANTED;
        return hasPermission;
    }

    /**
     * Returns one of the PERMISSION_STATUS_* constants. NEVER_ASK is only reported after the
     * permission has been recorded as asked and the system no longer offers a rationale.
     */
    public static int getPermissionStatus(Activity activity, String permission) {
        if (ContextCompat.checkSelfPermission(activity,
                permission) != PackageManager.PERMISSION_GRANTED) {
            // A permission never asked before is treated as denied, since
            // shouldShowRequestPermissionRationale is false until it has been asked once
            if (isPermissionFirstAsked(activity, permission)) {
                return PERMISSION_STATUS_DENIED;
            } else {
                // Still askable if a rationale can be shown, otherwise the user chose never ask again
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        permission)) {
                    return PERMISSION_STATUS_DENIED;
                } else {
                    return PERMISSION_STATUS_NEVER_ASK;
                }
            }
        } else {
            return PERMISSION_STATUS_GRANTED;
        }
    }

    public static void requestPermission(Activity activity, String permission,
                                         int requestCode) {
        ActivityCompat.requestPermissions(activity,
                new String[]{permission},
                requestCode);
    }

    /**
     * When a rationale can be shown and a dialog is given, only the dialog is displayed; its
     * buttons must trigger the actual request. For NEVER_ASK, a request without a settings dialog
     * is silently refused by the system. A granted permission does nothing.
     */
    public static void requestPermission(Activity activity, String permission,
                                         int requestCode, @Nullable AlertDialog askPermissionDialog, @Nullable AlertDialog settingsPermissionDialog) {
        int permissionStatus = getPermissionStatus(activity, permission);
        if (permissionStatus == PERMISSION_STATUS_DENIED) {
            if (askPermissionDialog != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                askPermissionDialog.show();
            } else {
                // You can directly ask for the permission.
                ActivityCompat.requestPermissions(activity,
                        new String[]{permission},
                        requestCode);
                // Remember that this permission has been asked
                setPermissionAlreadyAsked(activity, permission);
            }
        } else if (permissionStatus == PERMISSION_STATUS_NEVER_ASK) {
            if (settingsPermissionDialog != null) {
                // Show Dialog that the user can move to the settings "never_ask_again" button and enable the permission
                settingsPermissionDialog.show();
            } else {
                // You can directly ask for the permission.
                ActivityCompat.requestPermissions(activity,
                        new String[]{permission},
                        requestCode);
                // Remember that this permission has been asked
                setPermissionAlreadyAsked(activity, permission);
            }
        }
    }

    /**
     * Requests the permission through Cordova and records the permission as asked.
     */
    public static void requestPermission(CordovaInterface cordova, CordovaPlugin plugin, String permission,
                                         int requestCode) {
        cordova.requestPermission(plugin, requestCode, permission);
        setPermissionAlreadyAsked(cordova.getActivity(), permission);
    }

    /**
     * Same flow as the Activity overload, with the request routed through Cordova so the result
     * reaches the plugin.
     */
    public static void requestPermission(CordovaInterface cordova, CordovaPlugin plugin, String permission,
                                         int requestCode, @Nullable AlertDialog askPermissionDialog, @Nullable AlertDialog settingsPermissionDialog) {
        AppCompatActivity activity = cordova.getActivity();
        int permissionStatus = getPermissionStatus(activity, permission);
        if (permissionStatus == PERMISSION_STATUS_DENIED) {
            if (askPermissionDialog != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                askPermissionDialog.show();
            } else {
                // You can directly ask for the permission.
                cordova.requestPermission(plugin, requestCode, permission);
                // Remember that this permission has been asked
                setPermissionAlreadyAsked(activity, permission);
            }
        } else if (permissionStatus == PERMISSION_STATUS_NEVER_ASK) {
            if (settingsPermissionDialog != null) {
                // Show Dialog that the user can move to the settings "never_ask_again" button and enable the permission
                settingsPermissionDialog.show();
            } else {
                // You can directly ask for the permission.
                cordova.requestPermission(plugin, requestCode, permission);
                // Remember that this permission has been asked
                setPermissionAlreadyAsked(activity, permission);
            }
        }
    }

    // Returns true while the permission has not been asked yet
    private static boolean isPermissionFirstAsked(final Context context, final String permission) {
        // Defaults to true when no preference is stored, so a fresh install counts every
        // permission as never asked.
        boolean isFirstTimeAsking = PreferencesManager.getBooleanPreference(context, permission, true);
        return isFirstTimeAsking;
    }

    // Marks the permission as already asked
    private static void setPermissionAlreadyAsked(final Context context, final String permission) {
        boolean isFirstTimeAsking = PreferencesManager.getBooleanPreference(context, permission, true);
        if (isFirstTimeAsking) {
            PreferencesManager.putBooleanPreference(context, permission, false);
        }
    }
}
