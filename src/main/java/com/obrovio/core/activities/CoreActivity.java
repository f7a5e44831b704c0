/*
 * Makes app start-up wait for runtime permissions, then runs start-up work off the main thread.
 * onCreate sets the layout. If the permissions for this Android version are held, it calls onInit;
 * otherwise it asks for the first missing one. Grant results and the return from the system
 * settings screen both lead to init, which runs Init.initialize before onInit. On a new thread,
 * onInit may start background synchronisation, fills empty operation ids in database tables, and
 * finally calls Init.run. The asset copy in Init.run starts AmplusActivity and finishes this
 * activity.
 */
package com.obrovio.core.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.obrovio.core.Init;
import com.obrovio.core.R;
import com.obrovio.core.globals.AppSettings;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.AppSettingsManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.util.PermissionHelper;
import com.obrovio.core.util.UIHelper;
import com.obrovio.core.worker.SynchronizationWorker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

public class CoreActivity extends Activity {

    /**
     * Request code for the system settings screen. It shares 1000 with CODE_PERMISSION_PHONE, but
     * activity results and permission results arrive in separate callbacks. The never-ask dialogs
     * pass that same value, so returning from settings reaches onActivityResult.
     */
    private final int CODE_REQUEST_APPLICATION_SETTINGS = 1000;
    private final int CODE_PERMISSION_PHONE = 1000;
    private final int CODE_PERMISSION_STORAGE = 1001;
    private final int CODE_PERMISSION_NOTIFICATIONS = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout comes from the overridable getActivityContentView, so subclasses can change
        // it and keep the permission flow.
        setContentView(getActivityContentView());

        // When permissions are already held, only onInit runs. In this class Init.initialize is
        // reached only through init, after a grant or a return from settings.
        if (hasPermissions()) {
            onInit();
        }
        else {
            requestPermissions();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reached when the user comes back from the app details screen opened by a never-ask
        // dialog. requestPermissions checks again and asks for anything still missing, so init
        // runs only once all permissions are held.
        if (requestCode == CODE_REQUEST_APPLICATION_SETTINGS) {
            if (requestPermissions()) {
                init();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CODE_PERMISSION_PHONE) {
            // An empty result array, from an interrupted request, counts as a denial, and the
            // phone permission is asked for again.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                requestPhonePermission();
            }
            else {
                // Storage is chained after phone. If storage is still missing it is requested now,
                // and init waits for the storage result.
                if (checkStoragePermission()) {
                    init();
                }
            }
        }
        else if (requestCode == CODE_PERMISSION_STORAGE) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission();
            }
            else {
                init();
            }
        }
        else if(requestCode == CODE_PERMISSION_NOTIFICATIONS){
            // Init runs whether or not notifications were granted, so this permission never blocks
            // start-up.
            init();
        }
    }

    protected void onInit() {
        // Keeps the settings read, the database scan and the Init.run call off the main thread.
        // Dialog changes inside it are posted with runOnUiThread.
        Thread t = new Thread(() -> {
            AppSettings appSettings = AppSettingsManager.getInstance(getApplicationContext()).getSettings();

            //Sincronización en segundo plano
            if (appSettings.isBackgroundSync()) {
                initSynchronizationWorker(getApplicationContext());
            }

            //Actualiza los operation id vacíos o nulos
            checkOperationIds(getApplicationContext(), appSettings.getIgnoreOpIdEntities());

            // Called last, after the operation ids are filled. Init.run applies version changes
            // and then copies assets, and its completion callback starts AmplusActivity and
            // finishes this activity.
            Init.run(CoreActivity.this);
        });
        t.start();
    }

    /**
     * Below Q the phone and storage permissions are required, and on Tiramisu or later the notification
     * permission is. Versions from Q up to Tiramisu need neither.
     */
    private boolean hasPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return hasPhonePermission() && hasStoragePermission();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return hasNotificationsPermission();
        }
        return true;
    }

    /**
     * Unlike hasPermissions, this starts a request for the first missing permission. Because &&
     * short-circuits, storage is asked for only once phone is held. Returns true only when nothing
     * had to be requested.
     */
    private boolean requestPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return checkPhonePermission() && checkStoragePermission();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return checkNotificationsPermission();
        }
        return true;
    }

    /**
     * Returns false after starting the request, and onRequestPermissionsResult handles what
     * follows.
     */
    private boolean checkPhonePermission() {
        if (!hasPhonePermission()) {
            requestPhonePermission();
            return false;
        }
        return true;
    }

    private boolean checkStoragePermission() {
        if (!hasStoragePermission()) {
            requestStoragePermission();
            return false;
        }
        return true;
    }

    private boolean checkNotificationsPermission() {
        if (!hasNotificationsPermission()) {
            requestNotificactionsPermission();
            return false;
        }
        return true;
    }

    private boolean hasPhonePermission() {
        return PermissionHelper.hasPermission(this, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Both dialogs are built up front and handed to PermissionHelper: one for a plain denial and
     * one for the never-ask case.
     */
    private void requestPhonePermission() {
        PermissionHelper.requestPermission(
                this,
                Manifest.permission.READ_PHONE_STATE,
                CODE_PERMISSION_PHONE,
                getPermissionDeniedDialog(
                        getString(R.string.denied_phone_permission_title),
                        getString(R.string.denied_phone_permission_message),
                        Manifest.permission.READ_PHONE_STATE,
                        CODE_PERMISSION_PHONE),
                getPermissionNeverAskDialog(
                        getString(R.string.never_ask_phone_permission_title),
                        getString(R.string.never_ask_phone_permission_message),
                        CODE_PERMISSION_PHONE));
    }

    private boolean hasStoragePermission() {
        return PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The never-ask dialog gets CODE_PERMISSION_PHONE, whose value 1000 matches
     * CODE_REQUEST_APPLICATION_SETTINGS, so returning from settings goes through the check in
     * onActivityResult.
     */
    private void requestStoragePermission() {
        PermissionHelper.requestPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                CODE_PERMISSION_STORAGE,
                getPermissionDeniedDialog(
                        getString(R.string.denied_storage_permission_title),
                        getString(R.string.denied_storage_permission_message),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        CODE_PERMISSION_STORAGE),
                getPermissionNeverAskDialog(
                        getString(R.string.never_ask_storage_permission_title),
                        getString(R.string.never_ask_storage_permission_message),
                        CODE_PERMISSION_PHONE));
    }

    private boolean hasNotificationsPermission() {
        return PermissionHelper.hasPermission(this, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * As with storage, the never-ask dialog passes 1000, so the return from settings is handled by
     * onActivityResult.
     */
    private void requestNotificactionsPermission() {
        PermissionHelper.requestPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
                CODE_PERMISSION_NOTIFICATIONS,
                getPermissionDeniedDialog(
                        getString(R.string.denied_notifications_permission_title),
                        getString(R.string.denied_notifications_permission_message),
                        Manifest.permission.POST_NOTIFICATIONS,
                        CODE_PERMISSION_NOTIFICATIONS),
                getPermissionNeverAskDialog(
                        getString(R.string.never_ask_notifications_permission_title),
                        getString(R.string.never_ask_notifications_permission_message),
                        CODE_PERMISSION_PHONE));
    }

    /**
     * Continue asks again for the same permission with the same request code, so the answer
     * reaches the matching branch of onRequestPermissionsResult. Cancel finishes the activity and
     * ends start-up.
     */
    private AlertDialog getPermissionDeniedDialog(String title, String message, String permission, int requestCode) {
        return UIHelper.createConfirmDialog(this,
                title,
                message,
                getString(R.string.continue_),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        PermissionHelper.requestPermission(CoreActivity.this, permission, requestCode);
                    }
                }, getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });
    }

    /**
     * Continue sends the user to this app's system settings page, because a permission marked
     * never-ask cannot be requested again from the app. Cancel finishes the activity.
     */
    private AlertDialog getPermissionNeverAskDialog(String title, String message, int requestCode) {
        return UIHelper.createConfirmDialog(this,
                title,
                message,
                getString(R.string.grant_permission),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        openApplicationDetailsSettings(requestCode);
                    }
                },
                getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });
    }

    private void openApplicationDetailsSettings(int requestCode) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        // startActivityForResult delivers the return from settings to onActivityResult with the
        // given code.
        startActivityForResult(intent, requestCode);
    }

    /**
     * Init.initialize loads the settings and sets up the database, and onInit then reads both.
     */
    private void init() {
        Init.initialize(getApplicationContext());
        onInit();
    }

    protected int getActivityContentView() {
        return R.layout.main;
    }

    //Sincronización en segundo plano
    private void initSynchronizationWorker(Context context) {
        // Without stored credentials, no synchronisation worker is started.
        if (areCredentialsStored(context)) {
            SynchronizationWorker.Companion.run(context);
        }
    }

    private boolean areCredentialsStored(Context context) {
        return Global.getDatabaseManager(context).getCredentials() != null;
    }

    //Actualiza los operation id nulos o vacíos
    private void checkOperationIds(Context context, String[] ignoreEntities) {
        if (ignoreEntities == null) {
            // Si no le especifica las entidades que se deben ignorar se sale
            return;
        }

        DatabaseManager dbManager = Global.getDatabaseManager(context);
        String[] entityNames = dbManager.getEntityNames();
        if (entityNames != null) {
            // Each entity's share of 100 percent: with 4 entities it is 25. An empty array gives
            // Infinity, but the loop then never runs.
            float progress = 100f / entityNames.length;
            int rowCount = 0;
            for (String entityName : entityNames) {

                // Counted before the filter, so skipped and ignored entities still advance the
                // progress.
                rowCount++;

                // Blank names and names listed in ignoreEntities are skipped.
                if (!TextUtils.isEmpty(entityName) && !Arrays.asList(ignoreEntities).contains(entityName)) {

                    long time = System.currentTimeMillis();
                    try {
                        // The full select and update below run only for tables where this query
                        // reports null or empty ids.
                        boolean isEmptyOperationIds = dbManager.check(String.format("SELECT rowid from %s WHERE [$operation_id] IS NULL OR [$operation_id] = ''", entityName));
                        if (isEmptyOperationIds) {

                            // Progreso según las entidades ya procesadas
                            int percent = (int)((rowCount - 1) * progress);

                            // The percent counts only entities already finished: the third of 4
                            // gives (3 - 1) * 25 = 50. The dialog is shown on the UI thread
                            // because this code runs on the worker thread.
                            runOnUiThread(() -> {
                                UIHelper.showProgressDialog(CoreActivity.this, getString(R.string.check_operationids_title), getString(R.string.check_operationids_message), false);
                                UIHelper.setProgressDialogProgress(percent);
                            });

                            // Every row is read and filtered below with TextUtils.isEmpty, which
                            // treats both null and '' as missing.
                            HashMap<String, String>[] data = dbManager.executeSelect(String.format("SELECT rowid,[$operation_id] FROM %s", entityName));
                            if (data != null && data.length > 0) {
                                ArrayList<String> rowIdList = new ArrayList<>();
                                // Builds one statement that gives each empty row its own random
                                // UUID. For rows 3 and 7 it reads UPDATE T SET [$operation_id] =
                                // CASE rowid WHEN 3 THEN 'uuid' WHEN 7 THEN 'uuid' END WHERE rowid
                                // in (3,7).
                                StringBuilder sql = new StringBuilder(String.format("UPDATE %s SET [$operation_id] = ", entityName));
                                sql.append("\r\nCASE rowid");

                                for (HashMap<String, String> rows : data) {
                                    String rowId = rows.get("rowid");
                                    String operationId = rows.get("$operation_id");

                                    if (TextUtils.isEmpty(operationId)) {
                                        rowIdList.add(rowId);
                                        sql.append("\r\nWHEN ").append(rowId).append(" THEN ").append("'").append(UUID.randomUUID().toString()).append("'");
                                    }
                                }

                                sql.append("\r\nEND");
                                if (rowIdList.size() > 0) {
                                    // The WHERE clause limits the update to the listed rows. A
                                    // CASE without ELSE yields NULL, so every other row's id would
                                    // be cleared otherwise.
                                    sql.append("\r\nWHERE rowid in (").append(TextUtils.join(",", rowIdList)).append(")");
                                }

                                dbManager.inTransaction(connector -> connector.execSQL(sql.toString()));
                            }
                        }
                    } catch (Exception ex) {
                        // Failures are logged per entity and the loop goes on. The class name is
                        // logged when the exception has no message.
                        AMPLogManager.warn("checkOperationIds - " + (ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()));
                    }

                    // Logs the milliseconds spent on each processed entity.
                    Log.d("DIFF", entityName + ": " + (System.currentTimeMillis() - time));
                }
            }

            // Posted once after the loop, whether or not a progress dialog was shown.
            runOnUiThread(UIHelper::dismissProgressDialog);
        }
    }

}
