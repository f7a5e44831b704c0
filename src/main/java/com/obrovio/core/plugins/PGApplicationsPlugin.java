/*
 * Routes Cordova actions from the web layer to work on Cordova's thread pool: downloading the
 * user's applications with their entity data and resources into local storage, listing and opening
 * stored applications, and opening the settings and messaging screens. getApplications picks one
 * of three download flows by backoffice version and configuration. Each flow sends pending local
 * data first, fetches the application list and fills the inspector lists mEntitiesToUpdate and
 * mResourcesToUpdate. It then asks ServiceManager what must be synchronized, starts background
 * resource threads, saves entity data, and waits for those threads before answering. The inspector
 * lists, resource thread handles, progress counters and mDatesBeforeSave are instance state shared
 * by these steps, and failed application ids accumulate in the "syncError" preference. Progress
 * reaches the download screen only through local broadcasts.
 */
package com.obrovio.core.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrovio.core.R;
import com.obrovio.core.activities.DownloadApplicationsActivity;
import com.obrovio.core.activities.messaging.MessagingActivity;
import com.obrovio.core.activities.settings.SettingsActivity;
import com.obrovio.core.adapter.items.DownloadItem;
import com.obrovio.core.data.Addon;
import com.obrovio.core.data.configuration.Synchronization;
import com.obrovio.core.data.html.ListField;
import com.obrovio.core.data.html.ScreenDefinition;
import com.obrovio.core.exceptions.SendDataException;
import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.GeoLocationHelper;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.globals.SoapExceptionHelper;
import com.obrovio.core.globals.SystemVariables;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.AddonsManager;
import com.obrovio.core.managers.AppSettingsManager;
import com.obrovio.core.managers.ApplicationDownloadManager;
import com.obrovio.core.managers.ApplicationManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.EntityManager;
import com.obrovio.core.managers.FilesManager;
import com.obrovio.core.managers.InitDownloadManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.LastSynchroDateManager;
import com.obrovio.core.managers.MessagingManager;
import com.obrovio.core.managers.NetworkManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.managers.ResourcesManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.managers.SynchroManager;
import com.obrovio.core.threads.SynchroThread;
import com.obrovio.core.tracking.TrackingService;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.UIHelper;
import com.obrovio.core.util.blobs.DataBlob;
import com.obrovio.data.services.Identifier;
import com.obrovio.data.services.applications.AMPlusVersion;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.applications.DefinitionSchema;
import com.obrovio.data.services.applications.Language;
import com.obrovio.data.services.applications.LayoutScreen;
import com.obrovio.data.services.applications.Platform;
import com.obrovio.data.services.applications.RelationSchema;
import com.obrovio.data.services.applications.SchemaVersion;
import com.obrovio.data.services.entities.Clause;
import com.obrovio.data.services.entities.DataSerialized;
import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityColumn;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.EntityWork;
import com.obrovio.data.services.entities.FieldVersion;
import com.obrovio.data.services.entities.Filter;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.data.services.entities.GroupedFilter;
import com.obrovio.data.services.inspector.AppLayoutResourcesInspectorWithDetail;
import com.obrovio.data.services.inspector.AppVersionResourcesInspectorWithDetail;
import com.obrovio.data.services.inspector.ClientResourcesInspector;
import com.obrovio.data.services.inspector.EntitiesInspectorList;
import com.obrovio.data.services.inspector.EntityInspector;
import com.obrovio.data.services.inspector.LanguageResourcesInspector;
import com.obrovio.data.services.inspector.PlatformResourcesInspector;
import com.obrovio.data.services.inspector.ResourcesInspectorList;
import com.obrovio.data.services.inspector.ResourcesLayoutConfig;
import com.obrovio.data.services.resources.UILanguageResource;
import com.obrovio.data.services.resources.UIResource;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.data.services.sgf.TrackingInfo;
import com.obrovio.utils.Base64Helper;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.Regex;
import com.obrovio.utils.serializer.JsonHelper;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.responses.AppVersionListResponse;
import com.obrovio.webservice.responses.GetUpdateAppVersionListResponse;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class PGApplicationsPlugin extends BasePlugin {

    /**
     * Log tag used by checkIfsAppCorrect for its missing-component warnings.
     */
    static final String TAG = "PGApplicationsPlugin";
    static final int MAX_NUM_REGS = 100;
    /**
     * Entity inspectors, one per distinct entity identity, built by loadEntityInspectorValues and
     * passed to ServiceManager.getElementsToSynchronizeWithDetail. isEntityUpdated,
     * hasEntitiesToUpdate and both step calculations then read each entry's isUpdate flag. While
     * this list is null, isEntityUpdated treats every entity as updated.
     */
    EntitiesInspectorList mEntitiesToUpdate = null;
    /**
     * Resource inspectors for platform, language, client, per-application and per-layout
     * resources. The download*Resources threads read the resource lists found here after the
     * synchronization query, and no thread is started for a kind whose entry is null.
     */
    ResourcesInspectorList mResourcesToUpdate = null;
    /**
     * Sync date sent in an inspector when nothing has been stored yet for that entity or resource
     * kind.
     */
    static final String MIN_DATE = "01/01/1970 00:00:00";

    // Atributos para controlar el progreso en UI
    int mProgress = 0;
    /**
     * Amount added to the running progress after each entity save, recomputed before every data
     * save by getStepProgressValue or getStepProgressValueNew. mProgress above is that running
     * total: getStepProgressValueNew subtracts it from 100, and nextApp resets it to 0.
     */
    int mStep = 10;
    /**
     * Last absolute progress sent for each application id by the per-application
     * updateProgressValue overload. onFinishSaveData reads it back to add its increment, and an id
     * never reported reads as 0.
     */
    Map<Long, Integer> mProgressArray = new HashMap<>();

    /**
     * Matched in onRequestPermissionResult to start tracking once location is granted. The
     * activity recognition code below is only passed when requesting and triggers nothing on the
     * result.
     */
    private static final int CODE_PERMISSION_LOCATION = 1000;
    private static final int CODE_PERMISSION_ACTIVITY_RECOGNITION = 1002;

    /**
     * Returns true as soon as a known action has been queued; the real result reaches JavaScript
     * later through callbackContext. An unknown action returns false, which Cordova treats as an
     * unhandled action. So does an exception thrown while dispatching, after it has been reported
     * through error.
     */
    @Override
    public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {
        // Each incoming action name is logged before dispatch.
        Log.d("Plugin", action);

        try {
            // Names are compared with equals, so they must match exactly, including case and the
            // trailing underscore of the first two.
            if (action.equals("GetApplications_")) {
                getApplications(action, data, callbackContext);
                return true;
            } else if (action.equals("ListApplications_")) {
                listApplications(action, data, callbackContext);
                return true;
            } else if (action.equals("LoadApplication")) {
                openApplication(action, data, callbackContext);
                return true;
            } else if (action.equals("OpenConfiguration"))
            {
                openConfiguration(action, data, callbackContext);
                return true;
            }
            else if (action.equals("OpenMessaging"))
            {
                openMessaging(action, data, callbackContext);
                return true;
            }
            else if (action.equals("GetApplicationList"))
            {
                getApplicationList(action, data, callbackContext);
                return true;
            }
        } catch (Exception e) {
            error(callbackContext, action, e);
        }

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only the location request leads to work: tracking starts when the first grant result is
     * PERMISSION_GRANTED, and an empty result array counts as denied. Every request, whatever its
     * code, is then logged through Global.logPermission.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        if (requestCode == CODE_PERMISSION_LOCATION) {
            boolean isAllPermissionsGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (isAllPermissionsGranted) {
                startTracking();
            }
        }

        Global.logPermission(permissions, grantResults);
    }

    /**
     * Obtiene las aplicaciones del usuario según la versión del backoffice
     *
     * @param action
     * @param data
     * @param callbackContext
     */
    private void getApplications(final String action, final JSONArray data, final CallbackContext callbackContext) {
        // The request JSON in the first argument is optional; with no arguments, request stays
        // null and getApplicationsByPackage uses a foreground, full download. Every exception,
        // including JSON parsing errors, is reported through error from this pool thread.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    GetApplicationsRequest request = data.length() > 0 ? JsonHelper.fromJson(data.getString(0), GetApplicationsRequest.class) : null;

                    // The newest backoffice with smart download enabled uses the asynchronous
                    // package flow. An intermediate backoffice uses the incremental flow with
                    // per-application ids, and anything older uses the full legacy download.
                    if (Global.isNewerVersionOrEqual(Global.BACKOFFICE_VERSION, "1.14.4") && Global._Config.isSmartDownload()) { // Descarga optimizada
                        getApplicationsByPackage(callbackContext, request);
                    } else if (Global.isNewerVersionOrEqual(Global.BACKOFFICE_VERSION, "1.12.4.2")) { // Descarga optimizada
                        getApplicationsNew(callbackContext);
                    } else {
                        getApplications(callbackContext);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Legacy flow: downloads every application the server lists for this screen and layout, with
     * per-application progress on the download screen. The PluginResult starts as OK, becomes
     * ERROR when the try block fails, and becomes NO_RESULT when any application was marked in
     * "syncError". status keeps the ordinal so the final check can tell OK apart from ERROR.
     */
    private void getApplications(CallbackContext callbackContext) throws Exception {
        ArrayList<ApplicationVersion> localAppList;
        PluginResult result = new PluginResult(PluginResult.Status.OK);
        int status = result.getStatus();

        // Stored applications are read first so moveApplications can rename old name-based folders
        // and icons to id-based paths before any download writes there.
        localAppList = ApplicationManager.getApplicationsListFromDisk();
        moveApplications(localAppList);

        //No es posible realizar una sincronización
        if (Global._PagesStack.peek().equals(Global.getLoginUrl()) &&
                (PreferencesManager.getBooleanPreference(getActivity(), "loginOffline", false)
                        || !NetworkManager.isNetworkAvailable(getActivity()))) {

            // Reached when the top page is the login page and either the offline login preference
            // is set or no network is available. The stored list goes into the profile as is, no
            // server call is made, and the result stays OK.
            addProfileApps(localAppList);

            AMPLogManager.info("Aplicaciones - Aplicaciones cargadas desde disco.");

            // Activar sincronizacion automática
            startSynchronization();
            // Enviar respuesta ok
            result = new PluginResult(PluginResult.Status.OK);
            status = result.getStatus();
        } else {

            //Reset sync errors
            resetSyncError();
            // The "syncError" preference was cleared just above, so checkIfSyncErrorOccurred at
            // the end reports only failures of this run. Everything below, from sending pending
            // data to loading languages, sits in this one try block.
            try {
                String title = LanguageManager.getText("PendingData");
                String message = LanguageManager.getText("CheckPendingData");
                // The pending-data dialog is shown first. When data is pending, sendData replaces
                // it with its own progress dialog; if sending fails, sendData rethrows, so every
                // download below is skipped and control goes to the catch.
                showProgressDialog(title, message);
                // Viajar algún dato pendiente
                sendData();

                title = LanguageManager.getText("DownloadingApplications");
                message = LanguageManager.getText("DownloadingApplications");
                showProgressDialog(title, message);

                // Recoger lista de aplicaciones desde el servidor
                ArrayList<ApplicationVersion> appList = getUserApplicationsByLayout();
                AMPLogManager.info("Aplicaciones - Descarga de aplicaciones. Nº de aplicaciones: " + String.valueOf(appList.size()));

                //Cargar entidades a actualizar y recursos en Inspectors
                loadInspectorValues(appList);

                // Obtener cosas a actualizar
                ServiceManager.getElementsToSynchronizeWithDetail(getResourcesLayoutConfig(), mEntitiesToUpdate, mResourcesToUpdate);

                //Descargar recursos que no dependen de una aplicación
                downloadPlatformResources();
                // Each of these starts a thread only when the synchronization query filled in that
                // kind of resource. The language and client threads are joined after the catch,
                // and the platform thread through the last wait there.
                downloadLanguageResources();
                downloadClientResources();

                //Download messages
                downloadMessages();

                // downloadApplications opens the download screen and processes every application;
                // the list is then written to apps.xml and its version ids copied into the
                // profile.
                if (appList != null && appList.size() >= 0) {
                    //Descargar todas las aplicaciones
                    downloadApplications(appList, localAppList);

                    // Guardar lista de aplicaciones en local
                    saveApplicationsList(appList);
                    addProfileApps(appList);
                }

                // Activar sincronizacion automática
                startSynchronization();

                // Refrescar variables
                // Cargar de idiomas
                loadLanguages();
            } catch (Exception e) {
                // Any failure, a TokenException included, ends here: the download screen is closed
                // and the message returned. The resource waits below still run, so the dialog is
                // dismissed only after every started resource thread has finished.
                String message = getErrorMessage(e);

                String logMessage = Global.getStackTraceLog("Aplicaciones - Descarga de la lista de aplicaciones fallida", e);
                AMPLogManager.error(logMessage);

                closeDownloadApplications();
                result = new PluginResult(PluginResult.Status.ERROR, message);
                status = result.getStatus();
            }

            // The dialog title switches to resource downloading while the client, language and
            // platform threads are polled, since they can outlive the application downloads.
            String title = LanguageManager.getText("DownloadingResources");
            String message = "";
            updateProgressBarTitle(title);
            updateProgressBarMessage(message);
            waitForDownloadClientResources();
            waitForDownloadLanguageResources();
            waitForDownloadAMPlusResources();
        }

        dismissProgressDialog();

        // checkIfSyncErrorOccurred also shows the sync error dialog when it returns true.
        if (checkIfSyncErrorOccurred()) {
            // Comprobar si está en el listado de aplicaciones, si es el caso,
            // pop y cargar index con el stack nuevo
            if (Global._PagesStack.peek().equals(Global.getAppListUrl())) {
                // Popping the list page and loading the new top of the stack returns the web view
                // to the page below the application list.
                Global._PagesStack.pop();
                webView.loadUrl(Global._PagesStack.peek());
            }
            // With NO_RESULT neither JavaScript callback fires; the error dialog shown just before
            // is the user's only notice.
            result = new PluginResult(PluginResult.Status.NO_RESULT);
            status = result.getStatus();
        } else if (status == PluginResult.Status.OK.ordinal()) {
            // The vehicle check and the tracking start happen only after a run with no error and
            // no sync error.
            checkVehicle();

            //Init Tracking
            initTracking();
        }

        callbackContext.sendPluginResult(result);
    }

    /**
     * Incremental flow: the server returns every application id plus the ids changed since the
     * stored application sync date, and only changed or not yet stored applications are fetched in
     * full. Every listed application is then loaded from disk, and its resources and data are
     * refreshed. The answer follows the same OK, ERROR and NO_RESULT rules as the legacy flow.
     */
    private void getApplicationsNew(CallbackContext callbackContext) throws Exception {
        PluginResult result = new PluginResult(PluginResult.Status.OK);
        int status = result.getStatus();

        //No es posible realizar una sincronización
        if (Global._PagesStack.peek().equals(Global.getLoginUrl()) &&
                (PreferencesManager.getBooleanPreference(getActivity(), "loginOffline", false)
                || !NetworkManager.isNetworkAvailable(getActivity()))) {

            // Offline start, under the same condition as in the legacy flow: the stored list goes
            // into the profile and the result stays OK.
            ArrayList<ApplicationVersion> localAppList = ApplicationManager.getApplicationsListFromDisk();
            addProfileApps(localAppList);

            AMPLogManager.info("Aplicaciones - Aplicaciones cargadas desde disco.");

            // Activar sincronizacion automática
            startSynchronization();
            // Enviar respuesta ok
            result = new PluginResult(PluginResult.Status.OK);
            status = result.getStatus();
        } else {

            //Reset sync errors
            resetSyncError();
            // The first failure in this block skips everything after it, including storing the new
            // application sync date and closing the synchronization steps.
            try {
                String title = LanguageManager.getText("PendingData");
                String message = LanguageManager.getText("CheckPendingData");
                showProgressDialog(title, message);

                // Viajar algún dato pendiente
                sendData();

                title = LanguageManager.getText("DownloadingApplications");
                message = LanguageManager.getText("DownloadingApplications");
                showProgressDialog(title, message);

                // Obtener lista de aplicaciones actualizadas desde el servidor
                GetUpdateAppVersionListResponse response = getUserApplicationsFromDate();

                // appIds lists every application of the user and updateIds those the server
                // reports changed. lastUtcSyncDate is stored further down so that the next call
                // asks only from that point.
                long[] appIds = response.getAllAppIds();
                long[] updateIds = response.getUpdateAppIds();
                String lastUtcSyncDate = response.getUtcSyncDate();

                // Locale.ENGLISH keeps the number formatting independent of the device locale.
                AMPLogManager.info(String.format(Locale.ENGLISH, "Aplicaciones - Descarga de aplicaciones. Nº de aplicaciones: %d Actualizadas: %d", appIds.length, updateIds.length));

                // Descargar aplicaciones
                downloadApplicationsNew(getAllUpdateIds(appIds, updateIds));

                final ArrayList<ApplicationVersion> appList = new ArrayList<>();

                // Opcion con hilos para cargar las aplicacion en caso de cargar muchas al mismo tiempo
                ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(10);
                // Applications are read from disk in parallel on up to ten threads, and each task
                // captures its own loop id. The adds are synchronized because ArrayList is not
                // thread-safe. Completion order varies, which is why the list is sorted
                // afterwards.
                for (long id: appIds) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            ApplicationVersion app = ApplicationManager.loadAppFromDisk(id);
                            synchronized (appList) {
                                appList.add(app);
                            }
                        }
                    });
                }
                // shutdown lets the queued loads finish while refusing new tasks. awaitTermination
                // then blocks for up to five minutes; loads still running after that are not
                // waited for, and an interrupt is only printed.
                executor.shutdown();

                try {
                    executor.awaitTermination(5, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Sorting by ascending id and then moving complementary applications after the
                // others gives a fixed order. For example, ids 7 (complementary), 3, 5
                // (complementary), 1 become 1, 3, 5, 7.
                reorderApps(appList);
                orderAppsByComplementary(appList);
                // The download screen gets one item per application. Progress in this flow uses
                // the overloads without an application id, and nextApp below marks each move to
                // the next item.
                openDownloadApplicationsActivity(appList);

                // Aumento el valor de la barra de progreso
                updateProgressValue(5);

                // The profile receives the version ids of the sorted list before any data is
                // downloaded.
                addProfileApps(appList);

                // Stored before the data download, so a later failure in that download does not
                // undo the new application sync date.
                LastSynchroDateManager.saveLastSynchroDateForApplications(lastUtcSyncDate);

                //Cargar entidades a actualizar y recursos en Inspectors
                loadInspectorValues(appList);

                // Obtener cosas a actualizar
                ServiceManager.getElementsToSynchronizeWithDetail(getResourcesLayoutConfig(), mEntitiesToUpdate, mResourcesToUpdate);

                //Descargar recursos que no dependen de una aplicación
                downloadPlatformResources();
                downloadLanguageResources();
                downloadClientResources();

                //Download messages
                downloadMessages();

                if (appList != null && appList.size() >= 0) {
                    //Descargar los datos de todas las aplicaciones
                    for (ApplicationVersion app : appList) {
                        // downloadAppData refreshes the resources and data of one application, and
                        // nextApp resets mProgress so the next application's step divides a full
                        // 100 again. An exception leaves the loop and goes to the catch.
                        downloadAppData(app);
                        nextApp();
                    }

                    // Guardar lista de aplicaciones en local
                    saveApplicationsListNew(appList, false);
                }

                // Activar sincronizacion automática
                closeDownloadApplications();
                // The download screen was closed on the line above once every application's data
                // was saved. Synchronization start and the language reload follow without progress
                // items.
                startSynchronization();

                // Refrescar variables
                // Cargar de idiomas
                loadLanguages();
            } catch (Exception e) {
                String message = getErrorMessage(e);

                String logMessage = Global.getStackTraceLog("Aplicaciones - Descarga de la lista de aplicaciones fallida", e);
                AMPLogManager.error(logMessage);

                closeDownloadApplications();
                result = new PluginResult(PluginResult.Status.ERROR, message);
                status = result.getStatus();
            }

            String title = LanguageManager.getText("DownloadingResources");
            String message = "";
            updateProgressBarTitle(title);
            updateProgressBarMessage(message);

            // Same waits as in the legacy flow; the layout and application resource threads were
            // already joined inside downloadAppData.
            waitForDownloadClientResources();
            waitForDownloadLanguageResources();
            waitForDownloadAMPlusResources();

            // Borrar caché después de cargar las aplicaciones
            webView.getView().post(new Runnable() {
                // WebView calls must run on its UI thread, so clearCache is posted to the view
                // rather than called from this pool thread.
                public void run() {
                    webView.clearCache();
                }
            });
        }

        dismissProgressDialog();

        if (checkIfSyncErrorOccurred()) {
            // Comprobar si está en el listado de aplicaciones, si es el caso,
            // pop y cargar index con el stack nuevo
            if (Global._PagesStack.peek().equals(Global.getAppListUrl())) {
                Global._PagesStack.pop();
                webView.loadUrl(Global._PagesStack.peek());
            }
            result = new PluginResult(PluginResult.Status.NO_RESULT);
            status = result.getStatus();
        } else if (status == PluginResult.Status.OK.ordinal()) {
            checkVehicle();

            // Init Tracking
            initTracking();
        }

        callbackContext.sendPluginResult(result);
    }

    /**
     * Asynchronous flow used with smart download. The list and full definitions are fetched as in
     * getApplicationsNew, but packages and entity data are handled by ApplicationDownloadManager,
     * and the JavaScript callback is answered from its completion callback. inBackground hides the
     * dialogs and the download screen, dataOnly skips the general resource download and its wait,
     * and the apps array limits the run to applications with those aliases.
     */
    private void getApplicationsByPackage(CallbackContext callbackContext, final GetApplicationsRequest request) {

        // A null request, as when no argument was given, means a foreground run with full
        // downloads.
        boolean inBackground = request != null && request.isInBackground();
        // Si solo se piden datos no se descargan ni se esperan los recursos generales
        boolean dataOnly = request != null && request.isDataOnly();

        // No es posible realizar una sincronización
        if (Global._PagesStack.peek().equals(Global.getLoginUrl()) &&
                (PreferencesManager.getBooleanPreference(getActivity(), "loginOffline", false)
                || !NetworkManager.isNetworkAvailable(getActivity()))) {

            // Offline start: the stored list is used, tracking starts right away, and success is
            // returned without checking for sync errors.
            ArrayList<ApplicationVersion> localAppList = ApplicationManager.getApplicationsListFromDisk();
            addProfileApps(localAppList);

            AMPLogManager.info("Aplicaciones - Aplicaciones cargadas desde disco.");

            // Activar sincronizacion automática
            startSynchronization();

            initTracking();

            callbackContext.success();
        } else {

            // Reset sync errors
            resetSyncError();
            try {

                String title = LanguageManager.getText("PendingData");
                String message = LanguageManager.getText("CheckPendingData");

                // In the background no dialog is opened here, but sendData still shows its own
                // progress dialog whenever data is pending.
                if (!inBackground)
                {
                    showProgressDialog(title, message);
                }

                // Viajar algún dato pendiente
                sendData();

                title = LanguageManager.getText("DownloadingApplications");
                message = LanguageManager.getText("DownloadingApplications");

                if (!inBackground) {
                    showProgressDialog(title, message);
                }

                // Obtener lista de aplicaciones actualizadas desde el servidor
                GetUpdateAppVersionListResponse response = getUserApplicationsFromDate();

                long[] appIds = response.getAllAppIds();
                // When aliases are requested, appIds is narrowed to the matching server ids. If
                // none match, getAllAppIdsByAliases returns the full list, so the run then covers
                // every application.
                if (request != null && request.getApps() != null && request.getApps().length > 0) {
                    appIds = getAllAppIdsByAliases(appIds, request.getApps());
                }
                long[] updateIds = response.getUpdateAppIds();
                String lastUtcSyncDate = response.getUtcSyncDate();

                AMPLogManager.info(String.format(Locale.ENGLISH, "Aplicaciones - Descarga de aplicaciones. Nº de aplicaciones: %d Actualizadas: %d", appIds.length, updateIds.length));

                // Descargar aplicaciones
                downloadApplicationsNew(getAllUpdateIds(appIds, updateIds));

                final ArrayList<ApplicationVersion> appList = new ArrayList<>();

                // Opcion con hilos para cargar las aplicacion en caso de cargar muchas al mismo tiempo
                ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(10);
                for (long id: appIds) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            ApplicationVersion app = ApplicationManager.loadAppFromDisk(id);
                            synchronized (appList) {
                                appList.add(app);
                            }
                        }
                    });
                }
                executor.shutdown();

                try {
                    executor.awaitTermination(5, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Same ordering as in getApplicationsNew, applied before the download screen and
                // the manager see the list.
                reorderApps(appList);
                orderAppsByComplementary(appList);

                // Only the screen is skipped in the background; the progress broadcasts below are
                // sent either way.
                if (!inBackground) {
                    openDownloadApplicationsActivity(appList);
                }

                // Aumento el valor de la barra de progreso
                updateProgressValue(5);

                addProfileApps(appList);

                // Stored as soon as the list is known; later failures in the asynchronous part do
                // not roll it back.
                LastSynchroDateManager.saveLastSynchroDateForApplications(lastUtcSyncDate);

                // The list file is written only when every disk load finished within the timeout,
                // so a timed-out load cannot shrink the stored list. With aliases the write merges
                // into the stored list. saveApplicationsListNew nulls the bindings, layout and
                // schema on these same objects, which are the ones handed to the manager below.
                if (appIds.length == appList.size()) {
                    saveApplicationsListNew(appList, request != null && request.getApps() != null && request.getApps().length > 0);
                }

                // The flag is cleared before any resource thread starts. With dataOnly it is set
                // at once, so waitForDownloadResources returns without waiting.
                mResourcesDownloaded = false;
                if (dataOnly) {
                    mResourcesDownloaded = true;
                } else {
                    // Both callbacks set the flag, so a failed general resource download also ends
                    // the wait; the error itself is only printed.
                    downloadResourcesAsync(new InitDownloadManager.OnDownloadCallback() {
                        @Override
                        public void onSuccess() {
                            setResourcesDownloaded();
                        }

                        @Override
                        public void onError(Exception e) {
                            setResourcesDownloaded();
                            e.printStackTrace();
                        }
                    });
                }

                // Messages download on their own thread, and nothing waits for it.
                downloadMessages();

                // dataOnly is passed as the manager's force argument. The per-application progress
                // listener and the error callback are registered inside downloadApplicationsAsync
                // before the batch starts.
                downloadApplicationsAsync(appList, dataOnly,  new ApplicationDownloadManager.OnDownloadCompleteCallback() {
                    @Override
                    public void onComplete() {
                        // Runs when the manager reports the whole batch complete. The screen is
                        // closed, synchronization started and languages reloaded, and then this
                        // thread blocks until the general resources are done before answering
                        // JavaScript.
                        closeDownloadApplications();
                        startSynchronization();
                        loadLanguages();

                        String title = LanguageManager.getText("DownloadingResources");
                        String message = "";
                        updateProgressBarTitle(title);
                        updateProgressBarMessage(message);
                        // Blocks until the InitDownloadManager callback has run, or returns at
                        // once when dataOnly set the flag.
                        waitForDownloadResources();

                        // Borrar caché después de cargar las aplicaciones
                        webView.getView().post(new Runnable() {
                            public void run() {
                                webView.clearCache();
                            }
                        });

                        dismissProgressDialog();

                        if (checkIfSyncErrorOccurred()) {
                            // Comprobar si está en el listado de aplicaciones, si es el caso,
                            // pop y cargar index con el stack nuevo
                            if (Global._PagesStack.peek().equals(Global.getAppListUrl())) {
                                Global._PagesStack.pop();
                                webView.loadUrl(Global._PagesStack.peek());
                            }
                            // Unlike the other flows, a sync error reaches JavaScript as an error
                            // with the localized sync error text, after the dialog has been shown.
                            callbackContext.error(LanguageManager.getText("SyncErrorMessage"));
                        } else  {
                            checkVehicle();

                            // Init Tracking
                            initTracking();
                            callbackContext.success();
                        }
                    }
                });
            } catch (Exception e) {
                // Only failures before the asynchronous batch starts end up here. Failures of
                // single applications inside the manager go to onError and the "syncError"
                // preference instead.
                String message = getErrorMessage(e);

                String logMessage = Global.getStackTraceLog("Aplicaciones - Descarga de la lista de aplicaciones fallida", e);
                AMPLogManager.error(logMessage);

                closeDownloadApplications();
                dismissProgressDialog();

                callbackContext.error(message);
            }
        }
    }

    /**
     * The callback is set on the shared InitDownloadManager before the thread starts, so it is in
     * place when the download ends; this method returns immediately.
     */
    private void downloadResourcesAsync(InitDownloadManager.OnDownloadCallback callback) {
        final InitDownloadManager initDownloadManager = InitDownloadManager.getInstance(getActivity());
        initDownloadManager.setOnDownloadCallback(callback);
        new Thread(new Runnable() {
            @Override
            public void run() {
                initDownloadManager.download();
            }
        }).start();
    }

    /**
     * Written by whichever thread runs the InitDownloadManager callback and read by the thread
     * polling in waitForDownloadResources. volatile makes the write visible to the polling thread.
     */
    private volatile boolean mResourcesDownloaded = false;
    private void setResourcesDownloaded() {
        mResourcesDownloaded = true;
    }

    /**
     * Polls every 100 ms until the flag is set. An interrupt is only printed and the loop
     * continues, so this returns only after setResourcesDownloaded has run.
     */
    private void waitForDownloadResources() {
        while (!mResourcesDownloaded)
        {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers a progress listener and an outcome callback on the shared
     * ApplicationDownloadManager, then starts the batch. Per-application progress goes through the
     * appId overloads as absolute values: 0 at start, 5 after the application info, 5 to 10 while
     * the package is requested, and 10 when it arrives. It then runs from 10 to 30 while the
     * package downloads, adds an equal share of 70 per saved data step, and is set to 100 on
     * success.
     */
    private void downloadApplicationsAsync(ArrayList<ApplicationVersion> applicationVersions, boolean force, ApplicationDownloadManager.OnDownloadCompleteCallback downloadCompleteCallback) {
        ApplicationDownloadManager appDownloadManager = ApplicationDownloadManager.getInstance(getActivity());
        appDownloadManager.addOnProcessDownloadListener(new ApplicationDownloadManager.OnProcessDownloadListener() {

            @Override
            public void onBeginDownloadApp(ApplicationVersion app) {
                // Each application's item starts over at 0 with the downloading-info description.
                long appId = app.getIdApplication().getLong();
                updateDescription(LanguageManager.getText("DownloadingAppInfo"), appId);
                updateProgressValue(0, appId);
            }

            @Override
            public void onFinishDownloadApp(ApplicationVersion app) {
                // 5 marks the end of the application info step, the base the package request
                // builds on.
                updateProgressValue(5, app.getIdApplication().getLong());
            }

            @Override
            public void onBeginGetPackage(ApplicationVersion app) {
                updateDescription(LanguageManager.getText("RequestingPackage"), app.getIdApplication().getLong());
            }

            @Override
            public void onProgressGetPackage(final ApplicationVersion app, int offset, int total) {
                synchronized (mLock) {
                    // For example, offset 50 of 200 gives 25.0 percent and a progress of 5 + (int)
                    // 1.25 = 6. With total 0 the division yields infinity or NaN, both fail the
                    // percent <= 100 test, and nothing is sent.
                    float percent = (offset * 100f / total);
                    if (percent <= 100) {
                        updateDescription(String.format("%s:  (%.1f %s)",
                                LanguageManager.getText("RequestingPackage"), percent, "%"),
                                app.getIdApplication().getLong());

                        float diffProgress = percent * 5f / 100f;
                        updateProgressValue((int) diffProgress + 5, app.getIdApplication().getLong());
                    }
                }
            }

            @Override
            public void onFinishGetPackage(final ApplicationVersion app) {
                synchronized (mLock) {
                    // 10 is the top of the package request range and the base of the package
                    // download range.
                    updateProgressValue(10, app.getIdApplication().getLong());
                }
            }

            @Override
            public void onBeginDownloadPackage(ApplicationVersion app) {
                updateDescription(LanguageManager.getText("DownloadingPackage"), app.getIdApplication().getLong());
            }

            @Override
            public void onProgressDownloadPackage(final ApplicationVersion app, double percent) {
                synchronized (mLock) {
                    // For example, 50 percent downloaded gives 20 * 50 / 100 = 10, so 20 is sent;
                    // 100 percent gives 30, the same value onFinishDownloadPackage sends.
                    double diffPercet = 20d * percent / 100d;
                    updateProgressValue((int) diffPercet + 10, app.getIdApplication().getLong());
                }
            }

            @Override
            public void onFinishDownloadPackage(final ApplicationVersion app) {
                synchronized (mLock) {
                    // 30 is the base from which onFinishSaveData adds its shares.
                    updateProgressValue(30, app.getIdApplication().getLong());
                }
            }

            @Override
            public void onBeginSaveData(ApplicationVersion app, EntityVersion entityVersion, int totalSteps) {
            }

            @Override
            public void onSaveData(ApplicationVersion app, EntityVersion entityVersion, int step, int total, int offset, int totalSteps) {
                long appId = app.getIdApplication().getLong();

                synchronized (mLock) {
                    // Saving steps update only the description; the progress value moves in
                    // onFinishSaveData.
                    String message = LanguageManager.getText(LanguageManager.getText("SavingEntityData")) + entityVersion.getName();
                    // With several steps the description shows offset as a share of total, e.g.
                    // 300 of 1200 shows 25.0 %. A single step logs the entity's record count
                    // instead.
                    if (totalSteps > 1) {
                        float percent = (offset * 100f / total);
                        updateDescription(String.format("%s:  (%.1f %s)",
                                message, percent, "%"),
                                appId);
                    } else {
                        AMPLogManager.info(String.format("Aplicación %s - Registros de entidad %s: %d ", app.getName(), entityVersion.getName(), total));
                        updateDescription(message, appId);
                    }
                }
            }

            // Instance field of this anonymous listener, initialised when the listener is created,
            // so it is set before any callback runs even though it is declared after them. It
            // serialises the callbacks that lock it.
            final Object mLock = new Object();
            @Override
            public void onFinishSaveData(ApplicationVersion app, EntityVersion entityVersion, int totalSteps) {
                long appId = app.getIdApplication().getLong();
                // Adds 70 / totalSteps to the value last sent for this application. For example,
                // from 30 after the package with 7 steps, each finished step adds 10 and the last
                // one reaches 100. With totalSteps 0 the increment is 100.
                float increment = totalSteps > 0 ? (70f / totalSteps) : 100f;
                updateProgressValue(Math.round(increment + getProgressValue(appId)), appId);
            }
        });

        appDownloadManager.addOnDownloadCallback(new ApplicationDownloadManager.OnDownloadCallback() {
            @Override
            public void onSuccess(ApplicationVersion app) {
                // Success sets the item to 100 whatever the earlier steps reached.
                long appId = app.getIdApplication().getLong();
                updateProgressValue(100, appId);
                updateDescription(LanguageManager.getText("AppDownloaded"), appId);
            }

            @Override
            public void onError(ApplicationVersion app, Exception e) {
                // IO and SOAP failures are logged by message only, anything else with its stack
                // trace. The application id goes into "syncError", which decides the final answer
                // in onComplete.
                String message = getErrorMessage(e);
                String logMessage = "Aplicaciones - Descarga de la aplicación " + app.getName() + ":" + message;
                if (e instanceof IOException || e instanceof SoapException) {
                    // Guardar error en el fichero de log
                    AMPLogManager.error(logMessage);
                } else {
                    String stackLog = Global.getStackTraceLog(logMessage, e);
                    AMPLogManager.error(stackLog);
                }
                addSyncErrorApp(app.getIdApplication().getString());
            }
        });
        // The completion callback is set last, so the batch started next reports to it.
        appDownloadManager.setOnDownloadCompleteCallback(downloadCompleteCallback);
        appDownloadManager.downloadApplications(applicationVersions, force);
    }

    private void listApplications(final String action, final JSONArray data, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // The screen definition JSON is the first argument; without it,
                // sendInsuficientParams answers instead.
                if (data.length() > 0) {
                    try {
                        ScreenDefinition screen = JsonHelper.fromJson(data.getString(0), ScreenDefinition.class);
                        listApplications(callbackContext, screen);
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                } else {
                    sendInsuficientParams(callbackContext);
                }
            }
        });
    }

    /**
     * List applications returning a serialized version with the screen model to display the applications
     *
     * @param callbackContext
     * @param screen
     * @throws JSONException
     */
    private void listApplications(CallbackContext callbackContext, ScreenDefinition screen) throws JSONException {
        // State of any previously opened application is cleared before the list is built.
        Global.unloadApplication();

        if (screen.getComponents() != null) {
            // Only the first list field of the screen is filled, and its items are cleared first
            // so repeated calls do not append duplicates.
            ListField[] list = screen.getComponents().getListfield();

            if (list != null && list.length > 0) {
                ArrayList<ApplicationVersion> apps = ApplicationManager.getApplicationsListFromDisk();
                ListField lf = list[0];

                lf.clearItems();

                for (int i = 0; i < apps.size(); i++) {
                    ApplicationVersion app = apps.get(i);
                    HashMap<String, String> item;
                    // Complementary applications are left out. Each item carries the name, the id,
                    // a localized version label and a file URL to the icon that
                    // saveApplicationIcon writes as <id>.jpg in the client directory.
                    if (!app.isComplementary()) {
                        item = new HashMap<String, String>();
                        item.put("app_name", app.getName());
                        item.put("app_id", String.valueOf(app.getIdApplication().getValue()));
                        item.put("desc", String.format("%s: %s", LanguageManager.getText("Version"), String.valueOf(app.getNumber())));
                        item.put("image", "file://" + Global.getClientDir() + app.getIdApplication().getValue().toString() + ".jpg");

                        lf.addItem(item);
                    }
                }
            }
        }

        // The whole screen definition, with the filled list, is serialized back to JavaScript.
        callbackContext.success(getJsonObject(screen));
    }

    private void openApplication(final String action, final JSONArray data, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if (data.length() > 0) {
                    try {
                        // The id arrives as a string; a non-numeric value throws
                        // NumberFormatException, which is reported through error.
                        int appId = Integer.parseInt(data.getString(0));
                        openApplication(callbackContext, appId);
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                } else {
                    sendInsuficientParams(callbackContext);
                }
            }
        });
    }


    /**
     * Muestra el layout principal de la aplicacion y su logica.
     *
     * @param callbackContext
     * @param appId
     */
    private void openApplication(CallbackContext callbackContext, int appId) throws TokenException {
        // The dialog is dismissed at the end of the method on both the success and the error path.
        showProgressDialog(LanguageManager.getText("OpenApplication"), "");
        ApplicationVersion app = getAppById(appId);

        // openApplication treats a null result from getAppById as an application that is missing
        // or unreadable.
        if (app == null) {
            callbackContext.error("La aplicación no se encuentra o está corrupta.");
        } else {
            // checkIfsAppCorrect requires action binding, data binding, layout and schema version;
            // otherwise the error names each missing part.
            if (checkIfsAppCorrect(app)) {
                String message = app.getName();
                updateProgressBarMessage(message);
                // Si es online debe descargar primero las nuevas entidades del servidor
                if (app.isOnline()) {
                    updateProgressBarMessage(LanguageManager.getText("UpdateData"));
                    if (NetworkManager.isNetworkAvailable(getActivity())) {
                        // Obtener cosas a actualizar
                        loadDefaultResourcesInspector();
                        loadEntityInspectorValues(app, EntityManager.getAllEntities(app));
                        try {
                            ServiceManager.getElementsToSynchronizeWithDetail(getResourcesLayoutConfig(), mEntitiesToUpdate, mResourcesToUpdate);
                        } catch (Exception e) {
                            Log.w("GetElementsToSynchroniz", e.getMessage());
                            AMPLogManager.warn(Global.getStackTraceLog("GetElementsToSynchronize", e));
                        }

                        // saveData relies on the mEntitiesToUpdate flags filled just above.
                        saveData(app);
                    }
                }

                // Obtener la URL de la primera pantalla
                String url = getFirstScreenHTML(app);
                // The URL points at the HTML of the main layout screen; Global.loadApplication
                // makes this the current application before JavaScript receives the URL.
                Context context = getActivity().getApplicationContext();

                // Definir objecto de la aplicación
                Global.loadApplication(context, app);

                // devolver OK y redirigir al js
                callbackContext.success(url);

                AMPLogManager.info("Aplicaciones - Abriendo aplicación: " + app.getName());
            } else {
                String message = "";
                String strMessage = "Falta ";
                // For example, an application with both bindings but no layout and no schema
                // yields "Falta Layout Esquema ".
                message = strMessage.concat(app.getActionBinding() == null ? "ActionBinding " : "");
                message = message.concat(app.getDataBinding() == null ? "DatanBinding " : "");
                message = message.concat(app.getLayout() == null ? "Layout " : "");
                message = message.concat(app.getSchemaVersion() == null ? "Esquema " : "");
                callbackContext.error(message);
            }
        }

        dismissProgressDialog();
    }

    private void openConfiguration(final String action, final JSONArray data, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    openConfiguration(callbackContext);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Success is sent right after the settings screen is posted to the UI thread, without waiting
     * for it to open.
     */
    private void openConfiguration(CallbackContext callbackContext) {
        openConfiguration();

        // devolver OK y redirigir al js
        callbackContext.success();
    }

    private void openConfiguration() {
        final Activity activity = getActivity();
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The "type" extra is a short 1 and the request code is 1. Starting
                        // through cordova routes the activity result back to this plugin.
                        Intent intent = new Intent(activity, SettingsActivity.class);
                        intent.putExtra("type", (short) 1);
                        cordova.startActivityForResult(PGApplicationsPlugin.this, intent, 1);

                        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                    }
                }
        );
    }

    private void openMessaging(final String action, final JSONArray data, final CallbackContext callbackContext)
    {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    openMessaging(callbackContext);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void openMessaging(CallbackContext callbackContext)
    {
        final Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // As with settings, the messaging screen is posted to the UI thread and success is
                // sent without waiting for it.
                Intent intent = new Intent(activity, MessagingActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });

        // devolver OK y redirigir al js
        callbackContext.success();
    }

    /**
     * Load applications models returning a serialized version
     *
     * @param action
     * @param data
     * @param callbackContext
     */
    private void getApplicationList(final String action, final JSONArray data, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    getApplicationList(callbackContext);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Builds one ApplicationResponse per stored application, complementary ones included. The icon
     * path is the client directory plus the id with no extension, and a null alias becomes an
     * empty string; the list is serialized as a JSON array.
     */
    private void getApplicationList(CallbackContext callbackContext) throws JSONException {
        ArrayList<ApplicationVersion> apps = ApplicationManager.getApplicationsListFromDisk();
        ArrayList<ApplicationResponse> applicationResponseList = new ArrayList<>();

        for (ApplicationVersion app : apps)
        {
            String icon = Global.getClientDir() + app.getIdApplication().getString();
            String alias = "";
            if (app.getAlias() != null)
            {
                alias = app.getAlias();
            }
            ApplicationResponse response = new ApplicationResponse(app.getIdApplication().getLong(), alias, app.getName(), icon, app.isComplementary());
            applicationResponseList.add(response);
        }

        callbackContext.success(getJsonArray(applicationResponseList));
    }

    /**
     * Install the selected applications. Get application layout and extract logic files.
     *
     * @param appList
     * @param localAppList
     * @throws TokenException
     */
    private void downloadApplications(ArrayList<ApplicationVersion> appList, ArrayList<ApplicationVersion> localAppList) throws TokenException {
        // Legacy per-application loop. A TokenException stops the whole loop and propagates to
        // getApplications. Any other failure is logged, the id goes into "syncError", and the loop
        // moves on; nextApp runs after every application, failed or not.
        if (appList.size() > 0) {
            Log.d("Aplicaciones", "Hay aplicaciones");

            openDownloadApplicationsActivity(appList);

            //Procesar cada aplicación
            for (ApplicationVersion app : appList) {
                try {
                    downloadApp(app);
                } catch (TokenException e) {
                    throw e;
                } catch (Exception e) {
                    String message = getErrorMessage(e);

                    String logMessage = "Aplicaciones - Descarga de la aplicación " + app.getName() + ":" + message;
                    if (e instanceof IOException || e instanceof SoapException) {
                        // Guardar error en el fichero de log
                        AMPLogManager.error(logMessage);
                    } else {
                        String stackLog = Global.getStackTraceLog(logMessage, e);
                        AMPLogManager.error(stackLog);
                    }

                    Log.w("APP", logMessage);
                    // Marking the id here makes the legacy flow answer NO_RESULT and show the sync
                    // error dialog at the end.
                    addSyncErrorApp(app.getIdApplication().getString());
                }

                // Modificar los valores del la UI
                nextApp();
            }
        }
    }

    /**
     * Fetches the full latest version of each id and saves its entity file, icon, definition and
     * alias. Unlike downloadApplications, the first failure is logged, recorded in "syncError" and
     * rethrown, so later ids are not fetched.
     */
    private void downloadApplicationsNew(long[] appIds) throws SoapException, IOException, TokenException {
        //Procesar cada aplicación
        for (int i=0; i<appIds.length; i++) {
            try {
                AMPLogManager.info("Aplicaciones - Descarga de la aplicación con id: " + String.valueOf(appIds[i]));
                // The server is asked for this id's full latest version with platform 2, as in the
                // other requests.
                ApplicationVersion app = getFullLastApplicationVersion(appIds[i]);

                LastSynchroDateManager.keepOnlyLayoutSynchroDate(app.getIdApplication().getString(), app.getLayout().getId().getString());

                saveApplicationNew(app);

                String title = LanguageManager.getText("DownloadingApplications");
                String message = LanguageManager.getText("DownloadingApplications");
                // The counter starts at 1, so the third of five applications shows " 3/5".
                showProgressDialog(title, message + String.format(" %d/%d", i+1, appIds.length));
            } catch (Exception e) {
                String message = getErrorMessage(e);

                String logMessage = "Aplicaciones - Descarga de la aplicación " + String.valueOf(appIds[i]) + ":" + message;
                if (e instanceof IOException || e instanceof SoapException) {
                    // Guardar error en el fichero de log
                    AMPLogManager.error(logMessage);
                } else {
                    String stackLog = Global.getStackTraceLog(logMessage, e);
                    AMPLogManager.error(stackLog);
                }

                Log.w("APP", logMessage);
                addSyncErrorApp(String.valueOf(appIds[i]));
                throw e;
            }
        }
    }

    /**
     * Save applications listing in a file
     *
     * @param appList List of apps to save
     */
    private void saveApplicationsList(ArrayList<ApplicationVersion> appList) {
        // Get path to application fiels
        String path = Global.getClientDir();
        // Writes the whole list as apps.xml in the client directory; a write failure is only
        // logged and not reported to the caller.
        AppVersionListResponse appListObject = new AppVersionListResponse();
        appListObject.setAppVersions(appList);

        Log.d("Aplicaciones", "Guardado del fichero de aplicaciones en local");
        try {
            FilesManager.saveObjectToFile(path, "apps.xml", appListObject);
        } catch (IOException e) {
            AMPLogManager.warn(Global.getStackTraceLog("Guardado del fichero de aplicaciones en local", e));
            e.printStackTrace();
        }
    }

    /**
     * The bindings, schema and layout are nulled on the caller's objects themselves, so any later
     * use of the same list sees those four fields as null.
     */
    private void saveApplicationsListNew(ArrayList<ApplicationVersion> appList, boolean updatePartial) {
        // Eliminar grandes JSON's para que ocupe menos el XML
        for (int i=0; i< appList.size(); i++) {
            appList.get(i).setActionBinding(null);
            appList.get(i).setDataBinding(null);
            appList.get(i).setSchemaVersion(null);
            appList.get(i).setLayout(null);
        }

        // Get path to application fiels
        String path = Global.getClientDir();
        AppVersionListResponse appListObject = new AppVersionListResponse();

        // Partial mode keeps the stored list's order and replaces each stored entry whose id
        // appears in appList; entries of appList not already stored are not added. Example: stored
        // 1, 2, 3 and update 2, 4 give 1, the new 2, and 3.
        if (updatePartial) {
            ArrayList<ApplicationVersion> applicationList = ApplicationManager.getApplicationsListFromDisk();
            for (ApplicationVersion diskApp : applicationList) {
                boolean exists = false;

                for (ApplicationVersion updateApp : appList) {
                    if (diskApp.getIdApplication().getLong() == updateApp.getIdApplication().getLong())
                    {
                        appListObject.getAppVersions().add(updateApp);
                        exists = true;
                        break;
                    }
                }

                if (!exists)
                {
                    appListObject.getAppVersions().add(diskApp);
                }
            }
        }
        else
        {
            // Full mode replaces the stored list with appList as given.
            appListObject.setAppVersions(appList);
        }

        Log.d("Aplicaciones", "Guardado del fichero de aplicaciones en local");
        try {
            FilesManager.saveObjectToFile(path, "apps.xml", appListObject);
        } catch (IOException e) {
            AMPLogManager.warn(Global.getStackTraceLog("Guardado del fichero de aplicaciones en local", e));
            e.printStackTrace();
        }
    }

    /**
     * Sorts by ascending application id in place.
     */
    private void reorderApps(ArrayList<ApplicationVersion> appList) {
        Collections.sort(appList, new Comparator<ApplicationVersion>() {
            @Override
            public int compare(ApplicationVersion app1, ApplicationVersion app2) {
                if (app1.getIdApplication().getLong() > app2.getIdApplication().getLong())
                {
                    return 1;
                }

                return -1;
            }
        });
    }

    /**
     * Stable partition: non-complementary applications first and complementary ones after, each
     * group keeping its previous order; the caller's list is refilled in place.
     */
    private void orderAppsByComplementary(ArrayList<ApplicationVersion> appList) {
        // Se recorre primero las que no son complementarias
        ArrayList<ApplicationVersion> listApps = new ArrayList<>();
        for (int i=0; i<appList.size(); i++) {
            if (!appList.get(i).isComplementary()) {
                listApps.add(appList.get(i));
            }
        }

        for (int i=0; i<appList.size(); i++) {
            if (appList.get(i).isComplementary()) {
                listApps.add(appList.get(i));
            }
        }

        appList.clear();
        appList.addAll(listApps);
    }

    /**
     * Maps each alias to a stored application id and keeps it when the server's list contains it,
     * in alias order; unknown aliases (id 0 or less) are skipped. Example: server ids 3, 5, 8 and
     * aliases resolving to 8 and 9 give [8]. When nothing matches, the server's list is returned
     * unchanged.
     */
    private long[] getAllAppIdsByAliases(long[] appIds, String[] appAlias) {
        ArrayList<Long> listIds = new ArrayList<Long>();
        for (String alias : appAlias) {
            long appId = ApplicationManager.getAppIdByAlias(getActivity().getApplicationContext(), alias);
            if (appId > 0) {
                for (long id : appIds) {
                    if (appId == id) {
                        listIds.add(appId);
                    }
                }
            }
        }

        if (listIds.size() > 0) {
            // ArrayUtils.toPrimitive unboxes the collected Long values into a long array.
            appIds = ArrayUtils.toPrimitive(listIds.toArray(new Long[listIds.size()]));
        }

        return appIds;
    }

    /**
     * Returns updateIds extended with every server id that is not stored on disk, so new
     * applications are downloaded even when the server did not mark them. With nothing stored,
     * every server id is returned. Example: server ids 1, 2, 3, stored 1 and updates 2 give 2, 3.
     */
    private long[] getAllUpdateIds(long[] appIds, long[] updateIds) {
        ArrayList<ApplicationVersion> applications = ApplicationManager.getApplicationsListFromDisk();

        // Si no hay aplicaciones se devuelven todas las que haya que descargar
        if (applications != null && applications.size() > 0) {
            long[] listIds = new long[applications.size()];

            // Generar listado de ids
            for (int j=0; j<applications.size(); j++) {
                ApplicationVersion app = applications.get(j);
                // A stored entry without an id leaves 0 in its slot.
                if (app != null && app.getIdApplication() != null) {
                    listIds[j] = app.getIdApplication().getLong();
                }
            }

            boolean exists;

            // Comprobar id a id si existe en la lista de descarga, en caso contrario se añade al listado de updates
            for (int i=0; i<appIds.length; i++) {
                exists = false;

                for (int j=0; j<listIds.length; j++) {
                    if (appIds[i] == listIds[j]) {
                        exists = true;
                        break;
                    }
                }

                // Si no se ha encontrado se comprueba que no exista ya en el listado de updates
                if (!exists) {
                    for (int j=0; j<updateIds.length; j++) {
                        if (appIds[i] == updateIds[j]) {
                            exists = true;
                            break;
                        }
                    }
                }

                // Se añade finalmente a la lista de updates
                if (!exists) {
                    // The array grows by one element for each missing id.
                    updateIds = Arrays.copyOf(updateIds, updateIds.length + 1);
                    updateIds[updateIds.length - 1] = appIds[i];
                }
            }
        } else {
            return appIds;
        }

        return updateIds;
    }

    /**
     * Download resources, get logic and save and populate application entities
     *
     * @param app
     * @throws TokenException
     */
    private void downloadApp(ApplicationVersion app) throws TokenException, IOException, SoapException {
        // Obtener información de la aplicación
        updateDescription(LanguageManager.getText("DownloadingApplication"));

        // Descargar los recursos de la aplicación para que se puedan ir cargando en segundo plano.
        downloadApplicationResources(app);

        // Aumento el valor de la barra de progreso
        updateProgressValue(5);

        // Cargar la aplicación de disco
        ApplicationManager.loadAppFromDisk(app.getIdApplication().getString());

        // Aumentar el valor de los pasos
        updateProgressValue(5);

        // Legacy per-application download. The application resource thread is started first so it
        // runs alongside the rest, and the stored application is loaded. With a network the full
        // latest version is fetched and saved through saveApplication; without one the stored copy
        // is kept. The resource thread is joined before the item reaches 100.
        if (NetworkManager.isNetworkAvailable(getActivity())) {
            // Descargar la última versión de la aplicación
            ApplicationVersion appFromServer = getFullApplicationLatestVersion(app);

            LastSynchroDateManager.keepOnlyLayoutSynchroDate(app.getIdApplication().getString(), app.getLayout().getId().getString());

            updateProgressValue(10);
            saveApplication(appFromServer);
        } else {
            AMPLogManager.info("Aplicaciones - Sin conexión. Aplicación cargada de disco.");
        }

        waitForDownloadApplicationResources();

        //Aumentar el valor de los pasos
        updateProgressValue(100);
        updateDescription(LanguageManager.getText("AppDownloaded"));
    }

    /**
     * Refreshes one application in the incremental flow. Application and layout resource threads
     * start only when the inspectors hold a resource marked for update for this id, and tables are
     * created for every entity of the schema. Data is saved only when some entity of this
     * application is marked, and both resource threads are joined at the end.
     */
    private void downloadAppData(ApplicationVersion app) throws TokenException, IOException, SoapException {
        // Obtener información de la aplicación
        updateDescription(LanguageManager.getText("DownloadingApplication"));
        long appId = app.getIdApplication().getLong();

        // Comprobar si existen recursos de aplicación a actualizar, para descargarlos o saltar
        if (hasApplicationResourcesToUpdate(appId)) {
            downloadApplicationResources(app);
        }

        // Comprobar si existen recursos de layout a actualizar, para descargarlos o saltar
        if (hasLayoutResourcesToUpdate(appId)) {
            downloadLayoutResources(app);
        }

        // Aumento el valor de la barra de progreso
        updateProgressValue(5);

        Log.d("Entidades", "Creación de las entidades en base de datos");
        // Creación de todas las entidades
        createAllEntities(app.getSchemaVersion());

        Log.d("Entidades", "Guardado de los datos de las entidades en base de datos");
        //Reconstrucción de datos de las entidades
        EntityManager.setOnSaveEntityDataListener(mOnSaveEntityDataListener);
        // The save listener set just above turns entity and blob events into item descriptions and
        // is removed once saving ends. mStep must be computed before saveData, since each save
        // method adds it after every entity.
        mStep = getStepProgressValueNew(app);

        //Guardado de los datos de las entidades
        if (hasEntitiesToUpdate(appId)) {
            // When no entity of this application is marked, nothing is downloaded, but the tables
            // still exist from createAllEntities.
            saveData(app);
        }

        EntityManager.setOnSaveEntityDataListener(null);

        // Esperar a que se descarguen los nuevos recursos de layout
        waitForDownloadLayoutResources();
        // A thread field still holding an earlier application's thread is no longer alive, so
        // these waits return at once when nothing new was started.
        waitForDownloadApplicationResources();

        //Aumentar el valor de los pasos
        updateProgressValue(100);
        updateDescription(LanguageManager.getText("AppDownloaded"));
    }

    /**
     * Begin and finish both show the entity name. Blob begin and finish events are ignored, and
     * each saved blob shows its name.
     */
    EntityManager.OnSaveEntityDataListener mOnSaveEntityDataListener = new EntityManager.OnSaveEntityDataListener() {
        @Override
        public void onBeginSaveData(String entityName) {
            updateDescription(LanguageManager.getText("DownloadingEntityData") + entityName);
        }

        @Override
        public void onFinishSaveData(String entityName) {
            updateDescription(LanguageManager.getText("DownloadingEntityData") + entityName);
        }

        @Override
        public void onBeginSaveBlobData(String blobName) {
        }

        @Override
        public void onSaveBlob(String blobName) {
            updateDescription(LanguageManager.getText("EntityBlob") + blobName);
        }

        @Override
        public void onFinishSaveBlobData(String blobName) {
        }
    };

    /**
     * Legacy save of a freshly fetched application. It starts the layout resource thread, writes
     * the principal entity as entity.xml, creates tables and saves entity data. It then stores the
     * icon and the application XML and joins the layout thread; each of these stages adds 5 to the
     * progress, apart from the per-entity steps.
     */
    private void saveApplication(ApplicationVersion app) throws TokenException {
        //Guardado del nuevo layout
        downloadLayoutResources(app);

        // Aumento el valor de la barra de progreso
        updateProgressValue(5);

        //Reconstrucción de paquetería
        String appId = app.getIdApplication().getValue().toString();

        // Guardado del fichero de entidad
        EntityVersion entity = app.getSchemaVersion().getDefinitionSchema().getPrincipal().getEntity();
        String entityPath = getApplicationDir(appId);
        try {
            // entity.xml holds only the principal entity; an IO failure is logged as a warning,
            // and the save continues.
            FilesManager.saveObjectToFile(entityPath, "entity.xml", entity);
        } catch (IOException e) {
            AMPLogManager.warn(Global.getStackTraceLog("Guardado del fichero de entidad en local", e));
            e.printStackTrace();
        }

        // Aumento el valor de la barra de progreso
        updateProgressValue(5);

        Log.d("Entidades", "Creación de las entidades en base de datos");
        // Creación de todas las entidades
        createAllEntities(app.getSchemaVersion());

        // Guardado de los datos de las entidades en base de datos
        Log.d("Entidades", "Guardado de los datos de las entidades en base de datos");
        EntityManager.setOnSaveEntityDataListener(mOnSaveEntityDataListener);
        // getStepProgressValue shares 80 among all entities marked for update.
        mStep = getStepProgressValue(app);

        saveData(app);
        EntityManager.setOnSaveEntityDataListener(null);

        // Aumento el valor de la barra de progreso
        updateProgressValue(5);

        // Guardar el icono de la aplicación
        saveApplicationIcon(app);

        // Guardado de aplicación en disco
        Log.d("Aplicación", "Guardado de aplicación en disco");

        // For example, id 42 gives <application dir>/42.xml.
        String path = getApplicationPath(appId);

        try {
            FilesManager.saveObjectToFile(path, app);
        } catch (IOException e) {
            AMPLogManager.warn(Global.getStackTraceLog("Guardado de aplicación en disco", e));
            e.printStackTrace();
        }

        // Esperar a que se descarguen los nuevos recursos de layout
        waitForDownloadLayoutResources();
    }


    /**
     * Incremental counterpart of saveApplication: only the entity file, icon, definition and alias
     * are stored here; tables and data are handled later by downloadAppData.
     */
    private void saveApplicationNew(ApplicationVersion app) throws TokenException {
        //Reconstrucción de paquetería
        String appId = app.getIdApplication().getString();

        // Guardado del fichero de entidad
        EntityVersion entity = app.getSchemaVersion().getDefinitionSchema().getPrincipal().getEntity();
        String entityPath = getApplicationDir(appId);
        try {
            FilesManager.saveObjectToFile(entityPath, "entity.xml", entity);
        } catch (IOException e) {
            AMPLogManager.warn(Global.getStackTraceLog("Guardado del fichero de entidad en local", e));
            e.printStackTrace();
        }

        // Guardar el icono de la aplicación
        saveApplicationIcon(app);

        // Guardado de aplicación en disco
        Log.d("Aplicación", "Guardado de aplicación en disco");

        ApplicationManager.saveAppTodisk(app);
        // The alias is stored so getAllAppIdsByAliases can later map aliases back to ids.
        ApplicationManager.saveAppAlias(getActivity().getApplicationContext(), app);
    }

    /**
     * Obtiene el listado de aplicaciones mediante un web service
     *
     * @return
     * @throws TokenException
     */
    private ArrayList<ApplicationVersion> getUserApplicationsByLayout() throws TokenException, IOException, SoapException {
        Log.d("Aplicación", "Cargando aplicación");
        // Version and platform ids are fixed at 2 and the language is the current one; together
        // with the display size they are the request parameters.
        AMPlusVersion ampVersion = new AMPlusVersion(Identifier.Long(Integer.valueOf(2)), "");
        Language language = new Language(Identifier.Long(Long.valueOf(LanguageManager.getId())), "", "", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        Platform platform = new Platform(Identifier.Long(Integer.valueOf(2)), "");

        Rect bounds = DeviceUtil.getDisplayBounds(getActivity());
        int screenWidth = bounds.width();
        int screenHeight = bounds.height();
        ArrayList<ApplicationVersion> appList = ServiceManager.getUserApplicationsByLayout(screenWidth, screenHeight, ampVersion, language, platform);

        if (appList != null && appList.size() == 0) {
            String token = Global._Token.getToken();
            // An empty answer logs the request parameters, with the token reduced to present or
            // empty.
            String msg = String.format("token: %s ampVersion: %s lang: %s platform: %s screenWidth: %s screenHeight: %s ", TextUtils.isEmpty(token) ? "empty" : "present", ampVersion.getId().getString(), language.getId().getString(), platform.getId().getString(), screenWidth, screenHeight);
            AMPLogManager.info(msg);
        }

        return appList;
    }

    /**
     * Obtiene el listado de aplicaciones mediante un web service
     *
     * @return
     * @throws TokenException
     */
    private GetUpdateAppVersionListResponse getUserApplicationsFromDate() throws TokenException, IOException, SoapException {
        Log.d("Aplicación", "Cargando aplicación");
        String lastSyncDate = LastSynchroDateManager.getLastSynchroDateForApplications();
        if (lastSyncDate == null)
        {
            // A fixed earliest date is used when no application sync date has been stored, so the
            // first request still carries a date.
            lastSyncDate = "1970-01-01T00:00:00";
        }

        AMPLogManager.info("lastSynchroDate: " + lastSyncDate);
        // The platform argument 2 matches the platform id used in the other requests.
        GetUpdateAppVersionListResponse response = ServiceManager.getUserApplicationsFromDateByPlatform(lastSyncDate, 2);

        return response;
    }

    private ApplicationVersion getFullApplicationLatestVersion(ApplicationVersion app) throws TokenException, IOException, SoapException {
        Log.d("Aplicación", "Cargando aplicación");
        AMPlusVersion ampVersion = new AMPlusVersion(Identifier.Long(Integer.valueOf(2)), "");
        Language language = new Language(Identifier.Long(Long.valueOf(LanguageManager.getId())), "", "", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        Platform platform = new Platform(Identifier.Long(Integer.valueOf(2)), "");

        //Capturar los datos de la pantalla
        Rect bounds = DeviceUtil.getDisplayBounds(getActivity());

        return ServiceManager.getFullApplicationLatestVersion(bounds.width(), bounds.height(), ampVersion, app, language, platform);
    }

    private ApplicationVersion getFullLastApplicationVersion(long appId) throws TokenException, IOException, SoapException {
        return ServiceManager.getFullLastApplicationVersion(appId, 2);
    }

    /**
     * Crea en base de datos la entidad principal, las hijas y las maestras del esquema
     *
     * @param schema
     */
    private void createAllEntities(SchemaVersion schema) {
        // Creates tables for the principal entity, each direct child of it and each master, in
        // that order.
        EntityVersion entity;
        DatabaseManager manager = Global.getDatabaseManager();

        // Obtiene la entidad principal
        EntityWork mainEntity = schema.getDefinitionSchema().getPrincipal();
        entity = mainEntity.getEntity();
        manager.createEntity(entity);

        //Obtiene todas las entidades hijo
        ArrayList<EntityWork> childEntities = mainEntity.getChildrens();

        for (EntityWork child : childEntities) {
            entity = child.getEntity();
            manager.createEntity(entity);
        }

        //Obtiene todas las entidades maestras
        ArrayList<EntityVersion> masterEntities = schema.getDefinitionSchema().getMasters();

        for (EntityVersion master : masterEntities) {
            entity = master;
            manager.createEntity(entity);
        }
    }

    /**
     * Descarga en la base de datos local los datos de las entidades principal, maestras e hijas
     *
     * @param app
     * @throws TokenException
     */
    private void saveData(ApplicationVersion app) throws TokenException {
        // The map of download start times exists only during one saveData call. Principal and
        // masters run before children because saveChildrenData reads their start times to decide
        // whether to download each child.
        mDatesBeforeSave = new HashMap<>();

        savePrincipalData(app);
        saveMastersData(app);
        saveChildrenData(app);

        mDatesBeforeSave = null;
    }


    /**
     * Entity name to the time its download started. An entity whose download read no rows is
     * removed again, so its children count as having an unchanged parent.
     */
    HashMap<String, Long> mDatesBeforeSave; // {Nombre de entidad, momento de inicio de su descarga}
    /**
     * Guarda en base de datos los datos de la entidad principal
     *
     * @param app
     * @throws TokenException
     */
    private void savePrincipalData(ApplicationVersion app) throws TokenException {
        EntityVersion entity;
        FilterGroup filter;

        EntityWork mainEntity = app.getSchemaVersion().getDefinitionSchema().getPrincipal();
        // The entity and filter are cloned so the sync clauses added below do not change the
        // schema's own copies.
        entity = mainEntity.getEntity().clone();

        // Comprobar si la entidad está marcada para actualizar
        boolean isEntityUpdated = isEntityUpdated(entity, app);
        if (isEntityUpdated) {
            if (mainEntity.getDefaultFilter() != null) {
                filter = mainEntity.getDefaultFilter().clone();
            } else {
                filter = new FilterGroup();
            }

            // System variables in filter values are replaced with local values; "$_AppId" takes
            // this application's id.
            for (Filter _filter : filter.getFilters()) {
                String value = _filter.getValue();
                if (SystemVariables.isSystemVariable(value)) {
                    if (value.equals("$_AppId")) {
                        _filter.setValue(SystemVariables.getAppId(app));
                    } else {
                        _filter.setValue(SystemVariables.getVariable(value));
                    }
                }
            }

            String appId = app.getIdApplication().getValue().toString();
            String currentSyncDate = LastSynchroDateManager.getLastSynchroDateForEntity(appId, entity.getName());
            // The anti-filter is built before the date clause is added, so it covers only the
            // default filter clauses, and it needs a previous sync date.
            GroupedFilter antiFilter = Global._WithAntiFilter ? getAntiFilter(appId, entity.getName(), filter, currentSyncDate) : null;

            // After a previous sync only rows changed since then are requested; the first sync
            // requests every row whose operation type is not "D".
            if (currentSyncDate != null) {
                Filter clause = new Filter("FechaHora", currentSyncDate, "Mayor");
                filter.getFilters().add(clause);
            } else {
                filter.getFilters().add(new Filter("TipoOperacion", "D", "Distinto"));
            }

            // Rellenar fecha por defecto en caso de no existir sincronización previa
            mDatesBeforeSave.put(entity.getName(), System.currentTimeMillis());

            //Descarga los datos de la entidad uno por uno, mostrando el progreso de grabacion
            try {
                updateProgressValue(mStep);
                // mStep is added before and after the principal read, so the principal counts as
                // two steps.
                int result = EntityManager.saveEntityData(appId, entity, filter);
                AMPLogManager.info("Aplicaciones - Descarga de la entidad " + entity.getName() + ". Registros leídos: " + result + ". Filtro: " + filter.toString());
                updateProgressValue(mStep);

                Log.d("GetDataEntity", String.format("%s: Leídos %s registros", entity.getName(), result));
                // An empty read removes the start time, so saveChildrenData treats this parent as
                // unchanged.
                if (result == 0) {
                    mDatesBeforeSave.remove(entity.getName());
                }

                if (antiFilter != null) {
                    // Rows matched by the anti-filter are saved with saveEntityData's extra true
                    // flag.
                    int antiFilterResult = EntityManager.saveEntityData(appId, entity, antiFilter, true);
                    AMPLogManager.info("Aplicaciones - Descarga de la entidad " + entity.getName() + ". No cumplen el filtro: " + antiFilterResult + ". Filtro: " + antiFilter.toString());
                    Log.d("GetDataEntity", String.format("%s: No cumplen el filtro %s registros", entity.getName(), antiFilterResult));
                }

                // Actualizar última sincronización
                String lastSyncDate = entity.getFechaHora();
                if (lastSyncDate != null) {
                    LastSynchroDateManager.saveLastSynchroDateForEntity(appId, entity.getName(), lastSyncDate);
                }
            } catch (Exception e) {
                // A failed download is logged and the application marked in "syncError"; masters
                // and children still run afterwards.
                String message = getErrorMessage(e);

                String logMessage = "Descarga de la entidad " + entity.getName() + " fallida. Error:" + message + ". Filtro: " + filter.toString();
                if (e instanceof IOException || e instanceof SoapException) {
                    // Guardar error en el fichero de log
                    AMPLogManager.error(logMessage);
                } else {
                    String stackLog = Global.getStackTraceLog(logMessage, e);
                    AMPLogManager.error(stackLog);
                }

                Log.w("ENTIDAD", logMessage);
                addSyncErrorApp(appId);
            }
        }
    }

    /**
     * Builds a filter for local rows that changed since lastSyncDate and no longer match the
     * default filter: (PK in the local keys AND FechaHora > lastSyncDate) AND (any clause with its
     * operator inverted). Example: default clause Estado Igual A gives the right side Estado
     * NotEqual A. Returns null without a sync date, without default clauses or without local rows.
     */
    private GroupedFilter getAntiFilter(String appId, String entityName, FilterGroup filterGroup, String lastSyncDate) {
        if (!TextUtils.isEmpty(lastSyncDate) && filterGroup != null && filterGroup.getFilters().size() > 0) {

            // The PK values of all local rows, as one string concatenated by DatabaseManager.
            DatabaseManager databaseManager = Global.getDatabaseManager(getActivity().getApplicationContext());
            // obtener listado pks
            String pks = databaseManager.getPKValuesConcatenated(entityName);
            if (!TextUtils.isEmpty(pks)) {

                // The left and right groups are joined with AND.
                GroupedFilter filter = new GroupedFilter(null, new GroupedFilter(), new GroupedFilter(), GroupedFilter.LogicFiltersOperators.AND);
                // Clausula para obtener los que ya están cargados en local y que lo mismo ha cambiado de valor
                filter.getLeftGrouped().addClause(new Clause("PK", Clause.ClausureOperators.In, pks));
                filter.getLeftGrouped().addClause(new Clause("FechaHora", Clause.ClausureOperators.Greater, lastSyncDate));
                filter.getLeftGrouped().setLogicFiltersOperators(GroupedFilter.LogicFiltersOperators.AND);
                // The right group is ORed, so a row failing any single original clause qualifies.
                filter.getRightGrouped().setLogicFiltersOperators(GroupedFilter.LogicFiltersOperators.OR);

                for (Filter _filter : filterGroup.getFilters()) {
                    String value = _filter.getValue();
                    if (SystemVariables.isSystemVariable(value)) {
                        if (value.equals("$_AppId")) {
                            _filter.setValue(appId);
                        } else {
                            _filter.setValue(SystemVariables.getVariable(value));
                        }
                    }

                    // Clausulas que se invierten valores por si ocurre que ha cambiado algún valor por el que ya no pertenezcan
                    filter.getRightGrouped().addClause(new Clause(_filter.getField(), getAntiFilterOperator(_filter.getOperator()), _filter.getValue()));
                }

                return filter;
            }
        }

        return null;
    }

    /**
     * Devuelve el operador inverso al operador de filtro recibido
     */
    private Clause.ClausureOperators getAntiFilterOperator(String operator) {
        // <enum name="Igual"/>
        // <enum name="Mayor"/>
        // <enum name="Mayor_Igual"/>
        // <enum name="Menor"/>
        // <enum name="Menor_Igual"/>
        // <enum name="Distinto"/>
        // <enum name="LIKE"/>

        if (operator.equals("Igual")) {
            // Each operator maps to its logical opposite, e.g. Mayor to LessOrEqual; any other
            // text returns null.
            return Clause.ClausureOperators.NotEqual;
        }else if (operator.equals("Distinto")) {
            return Clause.ClausureOperators.Equal;
        }else if (operator.equals("LIKE")) {
            return Clause.ClausureOperators.NotLike;
        }else if (operator.equals("Mayor")) {
            return Clause.ClausureOperators.LessOrEqual;
        }else if (operator.equals("Mayor_Igual")) {
            return Clause.ClausureOperators.Less;
        }else if (operator.equals("Menor")) {
            return Clause.ClausureOperators.GreaterOrEqual;
        }else if (operator.equals("Menor_Igual")) {
            return Clause.ClausureOperators.Greater;
        }

        return null;
    }

    /**
     * Recorrer las entidades maestras y por cada una que deba ser actualizada
     * recorrer cargando o actualizando los registros según corresponda
     *
     * @param app
     * @throws TokenException
     */
    private void saveMastersData(ApplicationVersion app) throws TokenException {
        // Masters marked for update are saved in parallel, each on its own clone so date clauses
        // and sync dates of one task do not touch the schema. The call blocks until all tasks
        // finish or an hour passes; an interrupt is only printed.
        final ArrayList<EntityVersion> entities = getMasterToUpdate(app);
        if (entities != null && entities.size() > 0) {
            //Calcular valor de incremento
            int entitiesCount = entities.size();
            int newStep = 100 / (entitiesCount > 0 ? entitiesCount : 1);

            final String appId = app.getIdApplication().getValue().toString();

            // Up to ten masters download at the same time.
            ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(10);
            for (EntityVersion entity : entities) {
                final EntityVersion entityClon = entity.clone();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        saveMastersData(appId, entityClon);
                    }
                });
            }
            executor.shutdown();

            try {
                executor.awaitTermination(1, TimeUnit.HOURS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Per-master task, run on a pool thread; like savePrincipalData, but the previous date is the
     * master sync date, looked up by entity name alone. mDatesBeforeSave is accessed under its own
     * lock because several tasks write to it.
     */
    private void saveMastersData(String appId, EntityVersion entity) {
        FilterGroup filter;

        if (entity.getDefaultFilter() != null) {
            filter = entity.getDefaultFilter().clone();
        } else {
            filter = new FilterGroup();
        }

        for (Filter _filter : filter.getFilters()) {
            String value = _filter.getValue();

            if (SystemVariables.isSystemVariable(value)) {
                if (value.equals("$_AppId")) {
                    _filter.setValue(appId);
                } else {
                    _filter.setValue(SystemVariables.getVariable(value));
                }
            }
        }

        //Si ya existe la entidad con datos se descarga utilizando la fecha de
        //entidad para optimizar la descarga
        String currentSyncDate = LastSynchroDateManager.getLastSynchroDateForMasterEntity(entity.getName());

        // A previous master sync asks only for newer rows; otherwise every row not marked "D" is
        // requested.
        if (currentSyncDate != null)
        {
            //Añadir la fecha de descarga como filtro para optimizar la descarga
            Filter clause = new Filter("FechaHora", currentSyncDate, "Mayor");
            filter.getFilters().add(clause);
        } else {
            filter.getFilters().add(new Filter("TipoOperacion", "D", "Distinto"));
        }

        // Rellenar fecha por defecto en caso de no existir sincronización previa
        synchronized (mDatesBeforeSave) {
            mDatesBeforeSave.put(entity.getName(), System.currentTimeMillis());
        }

        try {
            int result = EntityManager.saveEntityData(appId, entity, filter);
            AMPLogManager.info("Aplicaciones - Descarga de la entidad " + entity.getName() + ". Registros leídos: " + result + ". Filtro: " + filter.toString());

            // Progress rises by mStep after each master save, from whichever pool thread finished
            // it.
            updateProgressValue(mStep);
            Log.d("GetDataEntity", String.format("%s: Leídos %s registros", entity.getName(), result));

            if (result == 0) {
                synchronized (mDatesBeforeSave) {
                    mDatesBeforeSave.remove(entity.getName());
                }
            }

            // Actualizar última sincronización
            String lastSyncDate = entity.getFechaHora();
            if (lastSyncDate != null) {
                LastSynchroDateManager.saveLastSynchroDateForEntity(appId, entity.getName(), lastSyncDate);
            }
        } catch (Exception e) {
            String message = getErrorMessage(e);

            String logMessage = "Descarga de la entidad " + entity.getName() + " fallida. Error:" + message + ". Filtro: " + filter.toString();
            if (e instanceof IOException || e instanceof SoapException) {
                // Guardar error en el fichero de log
                AMPLogManager.error(logMessage);
            } else {
                String stackLog = Global.getStackTraceLog(logMessage, e);
                AMPLogManager.error(stackLog);
            }

            Log.w("ENTIDAD", logMessage);
            addSyncErrorApp(appId);
        }
    }


    /**
     * Refreshes child entities relation by relation. A child is downloaded when its parent was
     * downloaded in this run, or otherwise when the child itself is marked for update. The request
     * ORs two phases: relation values present in both tables, filtered by the child's last sync
     * date, and parent values missing from the child, requested in full. Sync dates are written
     * only after every relation, so a child reached through several relations uses the same
     * previous date each time.
     */
    private void saveChildrenData(ApplicationVersion app) throws TokenException {
        FilterGroup filter;

        DefinitionSchema defSchema = app.getSchemaVersion().getDefinitionSchema();

        //Obtiene todas las entidades hijo para refrescarlas de forma especial
        ArrayList<EntityWork> childEntities = defSchema.getPrincipal().getChildrens();

        //Obtiene las relaciones entre entidades
        ArrayList<RelationSchema> relations = defSchema.getRelations();

        HashMap<String, String> entitiesSync = new HashMap<>(); // {Nombre de entidad, FechaHora}

        String appId = app.getIdApplication().getValue().toString();
        for (RelationSchema relation : relations) {
            for (EntityWork child : childEntities) {
                if (relation.getDestinationEntity().equals(child.getEntity().getName())) {
                    // A parent missing from mDatesBeforeSave, because it was not downloaded or
                    // read no rows, gives 0.
                    long parentLastUpdate = mDatesBeforeSave.containsKey(relation.getSourceEntity()) ? mDatesBeforeSave.get(relation.getSourceEntity()) : 0;

                    // Se sincroniza el hijo si el padre se ha descargado en esta sincronización
                    // o, en caso contrario, si la entidad hija está marcada para actualizar
                    if (parentLastUpdate > 0 || (parentLastUpdate == 0 && isEntityUpdated(child.getEntity(), app))) {
                        String sourceField = relation.getSourceField();
                        String destinationField = relation.getDestinationField();

                        // Relations lacking either field are skipped.
                        if (sourceField != null && destinationField != null) {

                            // Fase 1: valores de la relación presentes en ambas tablas padre
                            String phaseOneIn = getLeftInValues(relation);

                            GroupedFilter phaseOneFilterIn = null;
                            // Phase one example: parent values 1, 2, 3 and child values 2, 3, 4
                            // give "2,3". These are requested as DestinationField In 2,3 plus
                            // either the date clause or the not-deleted clause.
                            if (phaseOneIn.length() > 0) {
                                phaseOneFilterIn = new GroupedFilter();
                                phaseOneFilterIn.setClauses(new ArrayList<>());
                                phaseOneFilterIn.getClauses().add(new Clause(relation.getDestinationField(), Clause.ClausureOperators.In, phaseOneIn));
                                String currentChildSyncDate = LastSynchroDateManager.getLastSynchroDateForEntity(appId, child.getEntity().getName());

                                // Si se ha sincronizado el hijo se crea filtro FechaHora > currentSyncDateChild
                                if (currentChildSyncDate != null) {
                                    phaseOneFilterIn.getClauses().add(new Clause("FechaHora", Clause.ClausureOperators.Greater, currentChildSyncDate));
                                } else {
                                    // En caso de ser la primera sincronización se descarga sin ningún FechaHora
                                    phaseOneFilterIn.getClauses().add(new Clause("TipoOperacion", Clause.ClausureOperators.NotEqual, "D"));
                                }
                            }

                            // Fase 2: valores del padre que todavía no están en la tabla destino
                            String phaseTwoIn = getRightInValues(relation);

                            // With no values in either phase there is nothing to request for this
                            // relation.
                            if (phaseOneIn.length() == 0 && phaseTwoIn.length() == 0) {
                                continue;
                            }

                            if (child.getDefaultFilter() != null) {
                                filter = child.getDefaultFilter().clone();
                            } else {
                                filter = null;
                            }

                            GroupedFilter phaseTwoFilterIn = null;
                            // Phase two example with the same data: "1", requested with only the
                            // not-deleted clause since those children are not stored yet.
                            if (phaseTwoIn.length() > 0) {
                                phaseTwoFilterIn = new GroupedFilter();
                                phaseTwoFilterIn.setClauses(new ArrayList<>());
                                phaseTwoFilterIn.getClauses().add(new Clause(relation.getDestinationField(), Clause.ClausureOperators.In, phaseTwoIn));
                                phaseTwoFilterIn.getClauses().add(new Clause("TipoOperacion", Clause.ClausureOperators.NotEqual, "D"));
                            }

                            GroupedFilter defaultClauses;
                            if (phaseOneFilterIn != null) {
                                // convertFilter replaces system variables in the shared filter
                                // copy itself, so its second call sees values that are already
                                // substituted.
                                defaultClauses = convertFilter(appId, filter);
                                if (defaultClauses != null) {
                                    phaseOneFilterIn.getClauses().addAll(defaultClauses.getClauses());
                                }
                            }

                            if (phaseTwoFilterIn != null) {
                                defaultClauses = convertFilter(appId, filter);
                                if (defaultClauses != null) {
                                    phaseTwoFilterIn.getClauses().addAll(defaultClauses.getClauses());
                                }
                            }

                            GroupedFilter filterGroup = new GroupedFilter();
                            filterGroup.setLogicFiltersOperators(GroupedFilter.LogicFiltersOperators.OR);

                            // With both phases present the request is their OR; otherwise the
                            // single phase present is used.
                            if (phaseOneFilterIn == null) {
                                filterGroup = phaseTwoFilterIn;
                            } else if (phaseTwoFilterIn != null) {
                                filterGroup = new GroupedFilter(null, phaseOneFilterIn, phaseTwoFilterIn, GroupedFilter.LogicFiltersOperators.OR);
                            } else {
                                filterGroup = phaseOneFilterIn;
                            }

                            if (filterGroup == null)
                            {
                                filterGroup = new GroupedFilter();
                                filterGroup.setClauses(new ArrayList<>());
                                filterGroup.getClauses().add(new Clause(relation.getDestinationField(), Clause.ClausureOperators.In, phaseOneIn));
                                filterGroup.getClauses().add(new Clause("TipoOperacion", Clause.ClausureOperators.NotEqual, "D"));
                                defaultClauses = convertFilter(appId, filter);
                                if (defaultClauses != null) {
                                    filterGroup.getClauses().addAll(defaultClauses.getClauses());
                                }
                            }

                            // The start time is recorded before the read, like for principal and
                            // masters, and removed again when no rows come back.
                            long entityStartSyncDate = System.currentTimeMillis();

                            // Rellenar fecha por defecto en caso de no existir sincronización previa
                            mDatesBeforeSave.put(child.getEntity().getName(), entityStartSyncDate);

                            if (filterGroup != null) {
                                try {
                                    int result = EntityManager.saveEntityData(appId, child.getEntity(), filterGroup);
                                    AMPLogManager.info("Aplicaciones - Descarga de la entidad " + child.getEntity().getName() + ". Registros leídos: " + result + ". Filtro: " + filterGroup.toString());

                                    Log.d("GetDataEntity", String.format("%s: Leídos %s registros", child.getEntity().getName(), result));

                                    if (result == 0) {
                                        mDatesBeforeSave.remove(child.getEntity().getName());
                                    }

                                    // Se guarda la fecha para actualizar la última sincronización al final
                                    String lastSyncDate = child.getEntity().getFechaHora();
                                    // The sync date is taken after the save; if the same child is
                                    // reached again through another relation, the later value
                                    // replaces this one.
                                    entitiesSync.put(child.getEntity().getName(), lastSyncDate);

                                    //Aumentar el valor de la barra de progreso
                                    updateProgressValue(mStep);
                                } catch (Exception e) {
                                    String message = getErrorMessage(e);

                                    String logMessage = "Descarga de la entidad " + child.getEntity().getName() + " fallida. Error:" + message + ". Filtro: " + filterGroup.toString();
                                    if (e instanceof IOException || e instanceof SoapException) {
                                        // Guardar error en el fichero de log
                                        AMPLogManager.error(logMessage);
                                    } else {
                                        String stackLog = Global.getStackTraceLog(logMessage, e);
                                        AMPLogManager.error(stackLog);
                                    }

                                    Log.w("ENTIDAD", logMessage);
                                    addSyncErrorApp(appId);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Actualizar listado de entidades sincronizadas
        saveEntitySyncDates(appId, entitiesSync);
    }

    /**
     * Stores each collected child sync date under this application id.
     */
    private void saveEntitySyncDates(String appId, HashMap<String, String> entitySyncDates)  {
        for (Map.Entry<String, String> entry : entitySyncDates.entrySet()) {
            LastSynchroDateManager.saveLastSynchroDateForEntity(appId, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Obtiene los hijos cuyo padre no está en la tabla del padre y los borra
     *
     * @param entity
     * @param relSchema
     */
    private void deleteChildren(EntityVersion entity, RelationSchema relSchema) {
        DatabaseManager dataManager = Global.getDatabaseManager();

        HashMap<String, String> rows[] = dataManager.getChildRowsWithoutParent(relSchema.getDestinationEntity(), relSchema.getDestinationField(), relSchema.getSourceEntity(), relSchema.getSourceField());
        if (rows != null && rows.length > 0) {
            entity.setXmlDataSerialized(new DataSerialized());
            entity.getXmlDataSerialized().setEntity(new Entity(entity.getName(), new ArrayList<EntityRow>()));

            for (HashMap<String, String> row : rows) {
                EntityColumn column = null;
                EntityRow newRow = new EntityRow();

                for (Map.Entry<String, String> item : row.entrySet()) {
                    column = new EntityColumn(item.getKey(), item.getValue());
                }
                newRow.addColumn(column);
                entity.getXmlDataSerialized().getEntity().addRow(newRow);
            }

            dataManager.deleteRows(entity);
        }
    }

    private ApplicationVersion getAppById(int appId) {
        // Loads the stored definition by id; openApplication treats a null result as missing or
        // unreadable.
        return ApplicationManager.loadAppFromDisk(String.valueOf(appId));
    }

    /**
     * Obtiene la URL del HTML de la pantalla principal del layout de la aplicación
     *
     * @param app
     * @return
     */
    private String getFirstScreenHTML(ApplicationVersion app) {
        String url = "";
        String appId = app.getIdApplication().getValue().toString();

        //Obtener todas las definiciones del layout
        ArrayList<LayoutScreen> screens = app.getLayout().getLayouDefinition().getScreens();
        int index = 0;
        for (int i = 0; i < screens.size(); i++) {
            if (screens.get(i).isMain()) {
                index = i;
            }
        }

        if (index >= 0) {
            url = Path.getApplicationDir(appId).trim() + screens.get(index).getName().concat(".html");
            url = "file://".concat(url);
        }

        return url;
    }

    /**
     * Obtene el PATH de la aplicación
     *
     * @param appId
     * @return
     */
    private String getApplicationDir(String appId) {
        return Path.getApplicationDir(appId);
    }

    /**
     * Obtiene el path de la aplicación incluido el nombre del fichero
     *
     * @param appId
     * @return
     */
    private String getApplicationPath(String appId) {
        // For example, id 42 gives "<dir>/42.xml".
        return String.format("%s/%s.xml", getApplicationDir(appId), appId);
    }

    /**
     * Comprueba si existe en local la descargar de la aplicación a partir del
     * identificador
     *
     * @param appId
     * @return
     */
    private boolean existsApplication(String appId) {
        String entityFileName = getApplicationPath(appId);
        File entityFile = new File(entityFileName);
        return entityFile.exists();
    }


    /**
     * Each thread field holds the last started thread of its kind and stays null until the first
     * start. The matching waitFor method polls that thread with isAlive.
     */
    Thread mClientResources;
    private void downloadClientResources() {
        // Runs only when the synchronization query returned client resources. A true result from
        // downloadAndStoreResources stores the client sync date, and deleteResources is called
        // with the same list whether or not storing succeeded.
        if (mResourcesToUpdate != null && mResourcesToUpdate.getClientResources() != null) {
            mClientResources = new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<UIResource> resources = mResourcesToUpdate.getClientResources().getResources();
                    if (resources != null) {
                        ResourcesManager.ResourceType type = ResourcesManager.ResourceType.Client;
                        String path = Global.getClientDir();
                        boolean insertWithPksDelete = ResourcesManager.downloadAndStoreResources(type, resources, path);
                        if(insertWithPksDelete){
                            //Guardar la última fecha de sincornización
                            LastSynchroDateManager.saveLastSynchroDateForResources(null, null, mResourcesToUpdate.getClientResources().getSynchronizationDate());
                        }

                        //Lista de ficheros actuales,
                        ResourcesManager.deleteResources(type, path, resources);
                    }
                }
            });

            mClientResources.start();
        }
    }

    Thread mApplicationResources;
    /**
     * Picks this application's inspector entry and stores its resources under <client dir>/<id>/.
     * Unlike the client thread, a failed store marks the application in "syncError" and keeps the
     * old date.
     */
    private void downloadApplicationResources(final ApplicationVersion app) {
        if (mResourcesToUpdate != null && mResourcesToUpdate.getAppVersionResources() != null) {

            mApplicationResources = new Thread(new Runnable() {
                @Override
                public void run() {
                    String appId = app.getIdApplication().getValue().toString();
                    ArrayList<UIResource> resources = null;
                    String lastSynchroDate = "";

                    for (AppVersionResourcesInspectorWithDetail resource : mResourcesToUpdate.getAppVersionResources()) {

                        if (String.valueOf(resource.getAppId()).equals(appId)) {
                            resources = resource.getResources();
                            lastSynchroDate = resource.getSynchronizationDate();
                            break;
                        }
                    }

                    if (resources != null) {
                        ResourcesManager.ResourceType type = ResourcesManager.ResourceType.Application;
                        String path = Global.getClientDir() + appId + "/";
                        boolean insertWithPksDelete = ResourcesManager.downloadAndStoreResources(type, resources, path);
                        if(insertWithPksDelete){
                            //Guardar la última fecha de sincornización
                            LastSynchroDateManager.saveLastSynchroDateForResources(appId, null, lastSynchroDate);
                        } else {
                            addSyncErrorApp(appId);
                        }

                        //Lista de ficheros actuales,
                        ResourcesManager.deleteResources(type, path, resources);
                    }
                }
            });

            mApplicationResources.start();
        }
    }

    Thread mLayoutResources;
    /**
     * Entries are matched by layout id without stopping at the first, so the last entry with that
     * layout id wins. Resources go to the application directory, as application resources do.
     */
    private void downloadLayoutResources(final ApplicationVersion app) {
        if (mResourcesToUpdate != null && mResourcesToUpdate.getAppLayoutResources() != null) {

            mLayoutResources = new Thread(new Runnable() {
                @Override
                public void run() {
                    String appId = app.getIdApplication().getValue().toString();
                    String layoutId = app.getLayout().getId().getValue().toString();
                    ArrayList<UIResource> resources = null;
                    String lastSynchroDate = "";

                    for (AppLayoutResourcesInspectorWithDetail resource : mResourcesToUpdate.getAppLayoutResources()) {
                        if (String.valueOf(resource.getLayoutId()).equals(layoutId)) {
                            resources = resource.getResources();
                            lastSynchroDate = resource.getSynchronizationDate();
                        }
                    }

                    if (resources != null) {
                        ResourcesManager.ResourceType type = ResourcesManager.ResourceType.Layout;
                        String path = Global.getClientDir() + appId + "/";
                        boolean insertWithPksDelete = ResourcesManager.downloadAndStoreResources(type, resources, path);
                        if(insertWithPksDelete){
                            //Guardar la última fecha de sincornización
                            LastSynchroDateManager.saveLastSynchroDateForResources(appId, layoutId, lastSynchroDate);
                        } else {
                            addSyncErrorApp(appId);
                        }

                        //Lista de ficheros actuales,
                        ResourcesManager.deleteResources(type, path, resources);
                    }
                }
            });

            mLayoutResources.start();
        }
    }

    Thread mAMPlusResources;
    /**
     * Platform resources go to the data directory. After them, when the app settings enable it,
     * the add-on download runs on this same thread, so waiting for the platform thread also waits
     * for that download.
     */
    private void downloadPlatformResources() {
        if (mResourcesToUpdate != null && mResourcesToUpdate.getPlatformResources() != null) {

            mAMPlusResources = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Without their paths the platform's files are neither stored nor deleted, and the date stays
                    ArrayList<UIResource> resources = ResourcesManager.getRealPlatformResources(mResourcesToUpdate.getPlatformResources().getResources());
                    if (resources != null) {
                        ResourcesManager.ResourceType type = ResourcesManager.ResourceType.AMPlus;
                        String path = Path.getDataDir();
                        boolean insertWithPksDelete = ResourcesManager.downloadAndStoreResources(type, resources, path);
                        if(insertWithPksDelete){
                            //Guardar la última fecha de sincornización
                            LastSynchroDateManager.saveLastSynchroDateForAMPlusResources(mResourcesToUpdate.getPlatformResources().getSynchronizationDate());
                        }

                        //Lista de ficheros actuales,
                        ResourcesManager.deleteResources(type, path, resources);
                    }

                    // The setting is read after the platform resources are stored, so the add-on
                    // lookup sees the resources just saved.
                    if (AppSettingsManager.getInstance(getActivity()).getSettings().isCamScanner()) {
                        downloadCamScanner();
                    }
                }
            });

            mAMPlusResources.start();
        }
    }

    Thread mLanguageResources;
    /**
     * Language resources are converted by ResourcesManager.getLanguageResources before being
     * stored in the language directory, and no deleteResources call follows.
     */
    private void downloadLanguageResources() {
        if (mResourcesToUpdate != null && mResourcesToUpdate.getLanguageResources() != null) {

            mLanguageResources = new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<UILanguageResource> resources = mResourcesToUpdate.getLanguageResources().getResources();
                    if (resources != null) {
                        ResourcesManager.ResourceType type = ResourcesManager.ResourceType.Language;
                        String path = Path.getLanguageDir();
                        boolean insertWithPksDelete = ResourcesManager.downloadAndStoreResources(type, ResourcesManager.getLanguageResources(resources), path);
                        if(insertWithPksDelete){
                            //Guardar la última fecha de sincornización
                            LastSynchroDateManager.saveLastSynchroDateForLanguageResources(mResourcesToUpdate.getLanguageResources().getSynchronizationDate());
                        }
                    }
                }
            });

            mLanguageResources.start();
        }
    }

    Thread mDownloadMessages;
    /**
     * Started on every call without a condition. Failures are logged and never reach the caller,
     * and nothing waits for this thread.
     */
    private void downloadMessages() {

        mDownloadMessages = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MessagingManager.downloadAndInsertNewerInboxMessages();
                } catch (Exception e) {
                    String message = "Descarga de mensajes fallida. Error: " + getErrorMessage(e);

                    String logMessage = message;
                    if (e instanceof IOException || e instanceof SoapException) {
                        // Guardar error en el fichero de log
                        AMPLogManager.error(logMessage);
                    } else {
                        String stackLog = Global.getStackTraceLog(logMessage, e);
                        AMPLogManager.error(stackLog);
                    }

                    Log.w("MENSAJES", logMessage);
                }
            }
        });

        mDownloadMessages.start();
    }

    /**
     * Each waitFor method polls isAlive every 100 ms. A never-started thread (null field) returns
     * at once, and an interrupt is printed and ignored.
     */
    private void waitForDownloadClientResources() {
        if(mClientResources != null) {
            while (mClientResources.isAlive()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void waitForDownloadApplicationResources() {
        if(mApplicationResources != null) {
            while (mApplicationResources.isAlive()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void waitForDownloadLayoutResources() {
        if(mLayoutResources != null) {
            while (mLayoutResources.isAlive()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void waitForDownloadAMPlusResources() {
        if(mAMPlusResources != null) {
            while (mAMPlusResources.isAlive()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void waitForDownloadLanguageResources() {
        if(mLanguageResources != null) {
            while (mLanguageResources.isAlive()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Compare server and local lists to delete not needed applications. After that the system will
     * delete all application entities
     *
     * @param appList
     * @param localAppList
     */
    private void deleteMissingApps(ArrayList<ApplicationVersion> appList, ArrayList<ApplicationVersion> localAppList) {
        ArrayList<String> appIds = new ArrayList<>();
        HashMap<String, Integer> entities = new HashMap<>();

        int i;
        // Get the identifier for each applcation
        for (ApplicationVersion app : localAppList) {
            appIds.add(app.getIdApplication().getValue().toString());
        }

        // Search for each application identifier
        for (ApplicationVersion app : appList) {
            // If the local list does not contain the application, delete it
            if (!appIds.contains(app.getIdApplication().getValue().toString())) {

                // Obtain all applications to delete
                ArrayList<ApplicationVersion> deleteApps = new ArrayList<>();

                // Recorrer todas las aplicaciones
                for (ApplicationVersion _app : appList) {
                    // Cargar la aplicación del disco para que se carguen las entidades del disco
                    _app = ApplicationManager.loadAppFromDisk(_app.getIdApplication().getValue().toString());

                    i = 0;
                    //Obtener todas las entidades por aplicación
                    ArrayList<String> appEntities = EntityManager.getApplicationEntityNames(_app.getSchemaVersion());

                    // Contar en cuántas aplicaciones aparece cada entidad
                    for (String entity : appEntities) {
                        if (entities.containsKey(entity)) {
                            i = entities.get(entity) + 1;
                        }

                        entities.put(entity, i);
                    }

                    // Find the app identifier in the new list
                    if (!appIds.contains(_app.getIdApplication().getValue().toString())) {
                        // Append list of app to delete
                        deleteApps.add(_app);
                    }
                }

                // Get database manager
                DatabaseManager dbManager = Global.getDatabaseManager();

                // Delete all the required applications
                for (ApplicationVersion _app : (ArrayList<ApplicationVersion>) deleteApps) {
                    //Get all the entities
                    ArrayList<String> appEntities = EntityManager.getApplicationEntityNames(_app.getSchemaVersion());
                    // Borrar las tablas para las que solo existe esta aplicación
                    for (String entity : appEntities) {
                        if (!Arrays.asList(Global._StaticEntities).contains(entity)) {
                            i = entities.get(entity);

                            if (i == 0) {
                                dbManager.dropTable(entity);
                            } else {
                                entities.put(entity, --i);
                            }

                            LastSynchroDateManager.deleteLastSynchroDateForEntity(_app.getIdApplication().getValue().toString(), entity);
                        }
                    }

                    //Borrado de la aplicación en disco
                    Log.d("Aplicación", "Borrado de: " + _app.getName());
                    deleteAppFromDisk(_app);
                }

                break;
            }
        }
    }

    /**
     * Borra los datos de la aplicación en disco
     *
     * @param app
     */
    private void deleteAppFromDisk(ApplicationVersion app) {
        //Borrado del directorio de la aplicación
        String appId = app.getIdApplication().getValue().toString();
        String path = getApplicationDir(appId);
        FilesUtil.deleteDirectory(path);

        //Borrado del icono
        path = Global.getClientDir() + appId + ".jpg";
        if (FilesUtil.exists(path)) {
            FilesUtil.deleteFile(path);
        }

        String layoutId = app.getLayout() != null ? app.getLayout().getId().getValue().toString() : null;
        LastSynchroDateManager.deleteLastSynchroDateForResources(appId, null);
        LastSynchroDateManager.deleteLastSynchroDateForResources(appId, layoutId);
    }

    /**
     * Comprueba que la aplicación tenga todos los componentes necesarios para
     * poderlas ejecutar
     *
     * @param app
     * @return
     */
    private boolean checkIfsAppCorrect(ApplicationVersion app) {
        // All four parts are checked without stopping at the first missing one, so each missing
        // part gets its own warning.
        boolean result = true;

        if (app.getActionBinding() == null) {
            Log.w(TAG, app.getName() + " no tiene un ActionBinding definido");
            result = false;
        }

        if (app.getDataBinding() == null) {
            Log.w(TAG, app.getName() + " no tiene un DatanBinding definido");
            result = false;
        }

        if (app.getLayout() == null) {
            Log.w(TAG, app.getName() + " no tiene Layout definido");
            result = false;
        }

        if (app.getSchemaVersion() == null) {
            Log.w(TAG, app.getName() + " no tiene un esquema definido");
            result = false;
        }

        return result;
    }

    /**
     * Comprueba si la app cargada tiene un layout más nuevo que la cargada
     *
     * @param appFromServer
     * @param oldApp
     * @return
     */
    private boolean checkIfIsDifferentLayout(ApplicationVersion appFromServer, ApplicationVersion oldApp) {
        // Si la antigua no tiene layout definido se debe cargar
        if (oldApp == null || oldApp.getLayout() == null) {
            return true;
        }

        // Si el nuevo no tiene Layout o no está bien definido se usará el antiguo que si está definido y se ha comprobado en el punto anterior
        if (appFromServer == null || appFromServer.getLayout() == null) {
            return false;
        }

        //Obtener todos los valores que identifican el layout del objeto
        long oldLayoutId = Long.parseLong(appFromServer.getLayout().getId().getValue().toString());
        long newLayoutId = Long.parseLong(oldApp.getLayout().getId().getValue().toString());
        String oldDateTime = appFromServer.getLayout().getFechaHora();
        String newDateTime = oldApp.getLayout().getFechaHora();

        // Si se cumple en alguna de la condiciones el layout es diferente se devuelve
        return ((oldLayoutId != newLayoutId || DateTime.isDateAfter(oldDateTime, newDateTime)));
    }

    /**
     * Reload languages in js
     */
    private void loadLanguages() {
        //Cargar los idiomas
        Global.loadLanguages();

        //Comprobación que el idioma seleccionado existe
        Global.checkLanguage(getActivity().getApplicationContext());

        //Refresco de los valores del profile
        Global._Profile.setLocale(LanguageManager.getCode());

        //Grabado del profile después de actualizar las aplicaciones
        try {
            // Languages were reloaded and checked and the profile locale refreshed before this
            // save; a failure here is printed and traced only.
            FilesManager.saveProfile(Global._Profile);
        } catch (IOException e) {
            e.printStackTrace();
            AMPLogManager.trace(e.getMessage());
        }
    }

    /**
     * Start the autoamtic synchronization in case that the configuration file
     * has automatic synchronization mode
     */
    private void startSynchronization() {
        //Iniciar sincronizacion automática
        if (Global._Config.getSynchronization().getType() == Synchronization.SyncronizationType.Automatic) {
            // Started only in automatic mode and only when not already running; any exception is
            // printed and swallowed.
            try {
                if (!SynchroManager.isRunning()) {
                    SynchroManager.start(getActivity().getApplicationContext(), true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Open DownloadApplicationActivity
     */
    private void openDownloadApplicationsActivity(ArrayList<ApplicationVersion> appList) {
        // Builds one DownloadItem per application in list order. Complementary items get an empty
        // title, and the first of them gets the complementary section header; the others get an
        // icon path. An empty or null list opens nothing.
        if (appList != null && appList.size() > 0) {
            Intent intent = new Intent(getActivity(), DownloadApplicationsActivity.class);
            DownloadItem[] downloadItems = new DownloadItem[appList.size()];
            boolean complementaryTitle = false;
            ApplicationVersion app;
            for (int i = 0; i < appList.size(); i++) {
                app = appList.get(i);
                downloadItems[i] = new DownloadItem("", app.getName(), 0, "", app.getIdApplication().getLong());

                if (app.isComplementary()) {
                    downloadItems[i].setTitle("");
                    if (!complementaryTitle) {
                        downloadItems[i].setItemTitle(LanguageManager.getText("ComplementaryAppTitle"));
                        complementaryTitle = true;
                    }
                } else {
                    // Añadir icono
                    String appImage = Global.getClientDir().concat(app.getIdApplication().getString()).concat(".jpg");
                    downloadItems[i].setImagePath(appImage);
                }

                // Index 0 always gets the "Applications" header, and because it is set last it
                // overrides a complementary header on the first item.
                if (i == 0) {
                    downloadItems[i].setItemTitle(LanguageManager.getText("Applications"));
                }
            }

            intent.putExtra("DownloadItems", downloadItems);
            // REORDER_TO_FRONT brings an already running download screen forward instead of
            // stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }

        Log.d("PGApplications", "openDownloadApplicationsActivity");
    }

    /**
     * Save applicaiton icon in a file
     *
     * @param app Application model
     */
    private void saveApplicationIcon(ApplicationVersion app) {
        // Writes the icon as <id>.jpg only when it is valid Base64 and the client directory exists
        // or can be created. The icon is cleared on the object in every case to free memory.
        String appId = app.getIdApplication().getValue().toString();
        String base64 = app.getIcon();

        if (base64 != null && Base64Helper.isBase64Encoded(base64)) {
            DataBlob jpgImage = new DataBlob(appId + ".jpg", base64);
            String path = Global.getClientDir();

            // Save image in local
            if (FilesUtil.createDirectory(path, false, true)) {
                try {
                    jpgImage.save(path);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Free memory space
        app.setIcon(null);
    }

    /**
     * Increase the progress bar value and update item
     *
     * @param value Progress bar value to increase
     */
    private void updateProgressValue(int value) {
        // Adds value to mProgress but broadcasts only the increment, not the running total.
        mProgress += value;
        updateItem(value, null, false);
    }

    /**
     * Stores value as the application's absolute progress and broadcasts it with the id.
     */
    private void updateProgressValue(int value, long appId) {
        mProgressArray.put(appId, value);
        updateItem(value, null, appId);
    }

    private int getProgressValue(long appId) {
        if (mProgressArray.containsKey(appId)) {
            return mProgressArray.get(appId);
        }

        return 0;
    }

    /**
     * Update the description message of actual step and update the item
     */
    private void updateDescription(String msg) {
        // Description-only updates send -1 as the progress.
        updateItem(-1, msg, false);
    }

    private void updateDescription(String msg, long appId) {
        updateItem(-1, msg, appId);
    }

    /**
     * Reset the progress bar and progress bar message. Send a message to the adapter change the item
     */
    private void nextApp() {
        // Resets the running total and broadcasts with nextApp true, no progress and no
        // description.
        mProgress = 0;
        updateItem(-1, null, true);
    }

    /**
     * Send a message to the activity to change params of the items
     *
     * @param progressValue Value to set
     * @param description   Description to set
     * @param nextApp       Indicate if we are loading the first or next item
     */
    private void updateItem(int progressValue, String description, boolean nextApp) {
        // Both overloads use the same action; this one carries the nextApp flag and the other the
        // application id.
        Intent intent = new Intent("com.obrovio.core.action.UPDATE_ITEM");
        intent.putExtra("progress", progressValue);
        intent.putExtra("description", description);
        intent.putExtra("nextApp", nextApp);
        // LocalBroadcastManager delivers only to receivers registered inside this app.
        LocalBroadcastManager.getInstance(this.getActivity())
                .sendBroadcast(intent);
    }

    private void updateItem(int progressValue, String description, long appId) {
        Intent intent = new Intent("com.obrovio.core.action.UPDATE_ITEM");
        intent.putExtra("progress", progressValue);
        intent.putExtra("description", description);
        intent.putExtra("appId", appId);
        LocalBroadcastManager.getInstance(this.getActivity())
                .sendBroadcast(intent);
    }

    /**
     * Send the broadcast to close the download applications activity
     */
    private void closeDownloadApplications() {
        // The download screen listens for this action to close itself.
        Intent intent = new Intent("com.obrovio.core.CLOSE");
        LocalBroadcastManager.getInstance(this.getActivity())
                .sendBroadcast(intent);

        Log.d("PGApplications", "closeDownloadApplications");
    }

    /**
     * Stores application version ids, not application ids, in the profile. A null list leaves the
     * profile's list unchanged, but the profile is still saved.
     */
    private void addProfileApps(ArrayList<ApplicationVersion> appList) {
        if (appList != null) {
            Global._Profile.setAppsCostumer(new String[appList.size()]);

            for (int i = 0; i < appList.size(); i++) {
                Global._Profile.getAppsCostumer()[i] = appList.get(i).getIdApplicationVersion().getValue().toString();
            }
        }

        //Grabado del profile
        try {
            FilesManager.saveProfile(Global._Profile);
        } catch (IOException e) {
            e.printStackTrace();
            AMPLogManager.trace(e.getMessage());
        }
    }

    /**
     * Move all applications (personal information) to the corresponding folder
     * from the application id folder
     *
     * @param apps
     */
    private void moveApplications(ArrayList<ApplicationVersion> apps) {
        // Migrates applications stored under their name to id-based paths: <name>.jpg becomes
        // <id>.jpg and the directory is moved. The <name>.xml inside it is moved to the id path,
        // and blob paths in every binary column are rewritten from the old to the new directory.
        // Applications with no name-based files are left alone.
        String path, newPath;
        String appName;
        String appId;

        if (apps != null && apps.size() > 0) {

            for (int i = 0; i < apps.size(); i++) {
                appId = apps.get(i).getIdApplication().getValue().toString();
                newPath = "";
                appName = apps.get(i).getName();

                //Icono
                path = Global.getClientDir().concat(appName).concat(".jpg");
                if (FilesUtil.exists(path)) {
                    newPath = Global.getClientDir().concat(appId).concat(".jpg");
                    FilesUtil.move(path, newPath);
                }

                //Paths
                path = getApplicationDir(appName);
                if (FilesUtil.exists(path)) {
                    newPath = getApplicationDir(appId);
                    FilesUtil.move(path, newPath);

                    //.xml
                    String oldXMLPath = newPath + appName + ".xml";
                    if (FilesUtil.exists(oldXMLPath)) {
                        FilesUtil.move(oldXMLPath, getApplicationPath(appId));
                    }

                    ApplicationVersion app = ApplicationManager.loadAppFromDisk(appId);
                    // The application is reloaded from its new location so its schema supplies the
                    // binary columns to rewrite.
                    changeBlobsDir(app, path, newPath);
                }
            }
        }
    }

    /**
     * Builds one UPDATE per entity with binary columns; for example, columns Foto and Firma give
     * "UPDATE T SET Foto = replace(Foto,'old','new'),Firma = replace(Firma,'old','new')". It runs
     * through executeSelect.
     */
    private void changeBlobsDir(ApplicationVersion app, String oldDir, String newDir) {
        ArrayList<EntityVersion> entities = getEntities(app);

        for (EntityVersion entity : entities) {
            ArrayList<String> binaryColumns = getBinaryFields(entity);

            if (binaryColumns.size() > 0) {
                DatabaseManager databaseManager = Global.getDatabaseManager();
                String updateFormat = "UPDATE %s SET ";
                String update = String.format(updateFormat, entity.getName());
                StringBuilder sql = new StringBuilder(update);
                for (int i = 0; i < binaryColumns.size(); i++) {
                    String updateBlobFormat = "%s = replace(%s,'%s','%s'),";
                    String updateBlob = String.format(updateBlobFormat, binaryColumns.get(i), binaryColumns.get(i), oldDir, newDir);
                    sql.append(updateBlob);
                }

                // Drops the trailing comma left by the last column clause.
                sql.deleteCharAt(sql.length() - 1);
                databaseManager.executeSelect(sql.toString());
            }
        }
    }

    /**
     * The field type is compared exactly against BINARY.
     */
    private ArrayList<String> getBinaryFields(EntityVersion entity) {
        ArrayList<String> binaryColumns = new ArrayList<String>();
        for (FieldVersion field : entity.getColumns()) {
            if (field.getFieldType().equals("BINARY")) {
                binaryColumns.add(field.getName());
            }
        }

        return binaryColumns;
    }

    /**
     * Collects masters first, then the principal entity, then its direct children. An exception,
     * such as a missing schema, is printed and the entities collected so far are returned.
     */
    public ArrayList<EntityVersion> getEntities(ApplicationVersion app) {
        ArrayList<EntityVersion> entities = new ArrayList<>();
        try {
            DefinitionSchema defSchema = app.getSchemaVersion().getDefinitionSchema();
            //Se añaden las maestras
            for (EntityVersion entity : defSchema.getMasters()) {
                entities.add(entity);
            }
            entities.add(defSchema.getPrincipal().getEntity());
            //Todas las secundarias
            loadEntitiesFromChildrens(defSchema.getPrincipal().getChildrens(), entities);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entities;
    }

    public void loadEntitiesFromChildrens(ArrayList<EntityWork> values, ArrayList<EntityVersion> entities) {
        for (EntityWork entity : values) {
            entities.add(entity.getEntity());
        }
    }

    /**
     * Show alert dialog letting to the user change the vehicle definition
     */
    private void checkVehicle() {
        // Asks for a vehicle link when tracking is on, the configuration requests it, and the
        // stored tracking info is missing or has a negative vehicle id; OK opens the settings
        // screen.
        if (!(Global._Config.getTrackingConfig().getMode() == DevConfig.DevConfigMode.None) && Global._Config.isAskForVehicle()) {
            DatabaseManager databaseManager = Global.getDatabaseManager();
            TrackingInfo trackingInfo = databaseManager.getTrackingInfo();
            if (trackingInfo == null || trackingInfo.getVehicleUID() < 0) {
                getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                String title = LanguageManager.getText("VehicleLinkTitle");
                                String msg = LanguageManager.getText("NoVehicleLinkMsg");

                                UIHelper.createDialog(getActivity())
                                        .setTitle(title)
                                        .setMessage(msg)
                                        .setPositiveButton(LanguageManager.getText("OK"),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        openConfiguration();
                                                    }
                                                }).create().show();
                            }
                        }
                );
            }
        }
    }

    /**
     * Does nothing when no data is pending. Otherwise the send dialog is shown, and SynchroManager
     * sends synchronously with a progress listener. Failures are logged and rethrown so the caller
     * stops its download, and the dialog is dismissed in every case.
     */
    private void sendData() throws SendDataException, TokenException, SoapException, IOException {
        Log.d("Pending", String.valueOf(EntityManager.getDataPendingCount()));
        if (EntityManager.getDataPendingCount() > 0) {

            try {
                showSendDataDialog();

                AMPLogManager.info("Aplicaciones - Envío de datos iniciado");
                //Send data
                SynchroManager.syncSend(getActivity().getApplicationContext(), getSendDataListener());
                // Dismissed here on success and again in finally, which also covers the failure
                // path.
                dismissProgressDialog();

                AMPLogManager.info("Aplicaciones - Envío de datos finalizado");
            } catch (Exception e) {
                String message = "Aplicaciones - Envío de datos fallido. Error: " + getErrorMessage(e);

                String logMessage = message;
                if (e instanceof IOException || e instanceof SoapException) {
                    // Guardar error en el fichero de log
                    AMPLogManager.error(logMessage);
                } else {
                    String stackLog = Global.getStackTraceLog(logMessage, e);
                    AMPLogManager.error(stackLog);
                }

                throw e;
            } finally {
                dismissProgressDialog();
            }
        }
    }

    /**
     * Adds one inspector per distinct entity identity, with its converted last sync date or
     * MIN_DATE and the update flag set. The list is created when null but not cleared, so repeated
     * calls append to it.
     */
    private void loadEntityInspectorValues(ApplicationVersion app, ArrayList<EntityVersion> entities) {
        //Cargar las entidades a actualizar
        if (entities != null && entities.size() > 0) {
            long id = -1, version_id = -1;
            String appId = app.getIdApplication().getString();
            String syncDate;
            ArrayList<String> keys = new ArrayList<String>();

            for (EntityVersion entity : entities) {
                // comprobar si ya se ha añadido la entidad
                if (!keys.contains(entity.getIdentity().getValue().toString())) {
                    syncDate = LastSynchroDateManager.getLastSynchroDateForEntity(appId, entity.getName());
                    // Stored dates are converted to the day-first format the inspectors carry.
                    syncDate = syncDate == null ? MIN_DATE : convertDateIfNecessary(syncDate);

                    if (mEntitiesToUpdate == null) {
                        mEntitiesToUpdate = new EntitiesInspectorList();
                    }

                    try {
                        id = Long.parseLong(entity.getIdentity().getValue().toString());
                        version_id = Long.parseLong(entity.getIdEntityVersion().getValue().toString());
                    } catch (NumberFormatException e) {
                        AMPLogManager.warn("Error al parsear a long los id's de entidad. ID: " + entity.getIdentity().getValue().toString() + "VERSION_ID: " + entity.getIdEntityVersion().getValue().toString());
                    }
                    mEntitiesToUpdate.add(new EntityInspector(id, version_id, Long.parseLong(appId), syncDate, true));

                    keys.add(entity.getIdentity().getValue().toString());
                }
            }
        }
    }

    /**
     * Rebuilds both inspector lists. Platform, language and client entries get their stored dates.
     * Each application gets the entities of its stored definition, an application resource entry
     * and, when its layout has an id, a layout resource entry. Each date falls back to MIN_DATE
     * and is converted, and the resource lists are left null here.
     */
    private void loadInspectorValues(ArrayList<ApplicationVersion> appList) {
        mResourcesToUpdate = new ResourcesInspectorList();
        mEntitiesToUpdate = new EntitiesInspectorList();

        String lastSyncDate;

        //AMPlusResources
        lastSyncDate = LastSynchroDateManager.getLastSynchroDateForAMPlusResources();
        lastSyncDate = lastSyncDate == null ? MIN_DATE : convertDateIfNecessary(lastSyncDate);
        mResourcesToUpdate.setPlatformResources(new PlatformResourcesInspector(null, lastSyncDate));

        //LanguageResources
        lastSyncDate = LastSynchroDateManager.getLastSynchroDateForLanguageResources();
        lastSyncDate = lastSyncDate == null ? MIN_DATE : convertDateIfNecessary(lastSyncDate);
        mResourcesToUpdate.setLanguageResources(new LanguageResourcesInspector(null, lastSyncDate));

        //ClientResources
        lastSyncDate = LastSynchroDateManager.getLastSynchroDateForResources(null, null);
        lastSyncDate = lastSyncDate == null ? MIN_DATE : convertDateIfNecessary(lastSyncDate);
        mResourcesToUpdate.setClientResources(new ClientResourcesInspector(null, lastSyncDate));

        //Cargar los recursos de las aplicaciones
        if (appList != null && appList.size() > 0) {

            for (ApplicationVersion app : appList) {
                // Cargar la aplicación del disco para que se carguen las entidades del disco
                ApplicationVersion diskApp = ApplicationManager.loadAppFromDisk(app.getIdApplication().getString());

                // Obtiene el listado de entidades pendientes de actualizar
                loadEntityInspectorValues(diskApp, EntityManager.getAllEntities(diskApp));

                if (app.getIdApplication() != null && app.getIdApplication().getValue() != null) {
                    //Obtener el id de la aplicación. También se podría utilizar el alias
                    String appId = app.getIdApplication().getValue().toString();
                    String appVersionId = app.getIdApplicationVersion().getValue().toString();

                    //ApplicationResources
                    lastSyncDate = LastSynchroDateManager.getLastSynchroDateForResources(appId, null);
                    lastSyncDate = lastSyncDate == null ? MIN_DATE : convertDateIfNecessary(lastSyncDate);

                    if (mResourcesToUpdate.getAppVersionResources() == null) {
                        mResourcesToUpdate.setAppVersionResources(new ArrayList<AppVersionResourcesInspectorWithDetail>());
                    }
                    // Keyed by both application id and application version id, as parsed from this
                    // list's entry.
                    AppVersionResourcesInspectorWithDetail as = new AppVersionResourcesInspectorWithDetail(null, lastSyncDate, Long.parseLong(appId), Long.parseLong(appVersionId));
                    mResourcesToUpdate.getAppVersionResources().add(as);

                    //LayoutResources
                    if (app.getLayout() != null && app.getLayout().getId() != null && app.getLayout().getId().getValue() != null) {
                        String layoutId = app.getLayout().getId().getValue().toString();

                        lastSyncDate = LastSynchroDateManager.getLastSynchroDateForResources(appId, layoutId);
                        lastSyncDate = lastSyncDate == null ? MIN_DATE : convertDateIfNecessary(lastSyncDate);

                        if (mResourcesToUpdate.getAppLayoutResources() == null) {
                            mResourcesToUpdate.setAppLayoutResources(new ArrayList<AppLayoutResourcesInspectorWithDetail>());
                        }
                        AppLayoutResourcesInspectorWithDetail layout = new AppLayoutResourcesInspectorWithDetail(null, lastSyncDate, Long.parseLong(appId), Long.parseLong(appVersionId), Long.parseLong(layoutId));
                        mResourcesToUpdate.getAppLayoutResources().add(layout);
                    }
                }
            }
        }
    }

    /**
     * A timestamp in year-month-day T time form without a fraction is converted to day/month/year
     * only. One with a 1 to 3 digit fraction is converted to day/month/year with time and
     * milliseconds, and any other text is returned unchanged.
     */
    private String convertDateIfNecessary(String date) {
        if (Regex.validate("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}$", date)) {
            return DateTime.convertDateTime(date, "yyyy-MM-dd'T'HH:mm:ss", "dd/MM/yyyy");
        }

        if (Regex.validate("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{1,3}$", date)) {
            return DateTime.convertDateTime(date, "yyyy-MM-dd'T'HH:mm:ss.SSS", "dd/MM/yyyy HH:mm:ss.SSS");
        }

        return date;
    }

    /**
     * An entity counts as updated when there is no inspector list or no entry with this
     * application and entity id; otherwise the first matching entry's flag decides.
     */
    private boolean isEntityUpdated(EntityVersion entity, ApplicationVersion app) {
        if (mEntitiesToUpdate == null || mEntitiesToUpdate.getEntities() == null) {
            return true;
        }

        long appId = app.getIdApplication().getLong();
        for (EntityInspector ent : mEntitiesToUpdate.getEntities()) {
            if (ent.getAppId() == appId && ent.getId() == entity.getIdentity().getLong()) {
                return ent.isUpdate();
            }
        }

        return true;
    }

    /**
     * Returns false when there is no list, the opposite default of isEntityUpdated.
     */
    private boolean hasEntitiesToUpdate(long appId) {
        if (mEntitiesToUpdate == null || mEntitiesToUpdate.getEntities() == null) {
            return false;
        }

        for (EntityInspector ent : mEntitiesToUpdate.getEntities()) {
            if (ent.getAppId() == appId && ent.isUpdate()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the first entry for the application is examined; true when any of its resources is
     * marked for update.
     */
    private boolean hasApplicationResourcesToUpdate(long appId) {
        if (mResourcesToUpdate == null || mResourcesToUpdate.getAppVersionResources() == null) {
            return false;
        }

        for (AppVersionResourcesInspectorWithDetail resource : mResourcesToUpdate.getAppVersionResources()) {
            if (resource.getAppId() == appId) {
                if (resource.getResources() != null && resource.getResources().size() > 0) {
                    for (UIResource r : resource.getResources()) {
                        if (r.isUpdate()) {
                            return true;
                        }
                    }
                }

                break;
            }
        }

        return false;
    }

    /**
     * Same rule as for application resources, applied to the layout entries.
     */
    private boolean hasLayoutResourcesToUpdate(long appId) {
        if (mResourcesToUpdate == null || mResourcesToUpdate.getAppLayoutResources() == null) {
            return false;
        }

        for (AppLayoutResourcesInspectorWithDetail resource : mResourcesToUpdate.getAppLayoutResources()) {
            if (resource.getAppId() == appId) {
                if (resource.getResources() != null && resource.getResources().size() > 0) {
                    for (UIResource r : resource.getResources()) {
                        if (r.isUpdate()) {
                            return true;
                        }
                    }
                }

                break;
            }
        }

        return false;
    }

    /**
     * Returns null rather than an empty list when there are no masters or none is marked.
     */
    private ArrayList<EntityVersion> getMasterToUpdate(ApplicationVersion app) {
        ArrayList<EntityVersion> entities = null;
        if (app.getSchemaVersion().getDefinitionSchema().getMasters() != null && app.getSchemaVersion().getDefinitionSchema().getMasters().size() > 0) {
            for (EntityVersion entity : app.getSchemaVersion().getDefinitionSchema().getMasters()) {
                if (isEntityUpdated(entity, app)) {
                    if (entities == null) {
                        entities = new ArrayList<EntityVersion>();
                    }

                    entities.add(entity);
                }
            }
        }

        return entities;
    }

    /**
     * Used before refreshing a single online application: the three general kinds get a fixed date
     * far in the future, and no application or layout entries are added.
     */
    private void loadDefaultResourcesInspector() {
        mResourcesToUpdate = new ResourcesInspectorList();
        mResourcesToUpdate.setPlatformResources(new PlatformResourcesInspector(null, "01/01/3000 00:00:00"));
        mResourcesToUpdate.setLanguageResources(new LanguageResourcesInspector(null, "01/01/3000 00:00:00"));
        mResourcesToUpdate.setClientResources(new ClientResourcesInspector(null, "01/01/3000 00:00:00"));
    }

    /**
     * Returns a request config with fixed version and platform ids, the current language and the
     * display size when there are no layout entries or the application and layout entry counts
     * differ; otherwise null.
     */
    private ResourcesLayoutConfig getResourcesLayoutConfig() {
        if (mResourcesToUpdate == null || mResourcesToUpdate.getAppLayoutResources() == null || mResourcesToUpdate.getAppLayoutResources().size() == 0 || (mResourcesToUpdate.getAppVersionResources() != null && mResourcesToUpdate.getAppVersionResources().size() != mResourcesToUpdate.getAppLayoutResources().size())) {
            ResourcesLayoutConfig config = new ResourcesLayoutConfig();
            config.setAmpVersion(new AMPlusVersion(Identifier.Long(Integer.valueOf(2)), ""));
            config.setLang(new Language(Identifier.Long(Long.valueOf(LanguageManager.getId())), "", "", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            config.setPlatform(new Platform(Identifier.Long(Integer.valueOf(2)), ""));

            //Capturar los datos de la pantalla
            Rect bounds = DeviceUtil.getDisplayBounds(getActivity());
            int screenWidth = bounds.width();
            int screenHeight = bounds.height();

            config.setMinWidth(screenWidth);
            config.setMinHeight(screenHeight);

            return config;
        }

        return null;
    }

    /**
     * Turns each filter into a clause with the mapped operator, replacing system variables on the
     * filter objects themselves; returns an AND group, or null for a null or empty filter.
     */
    private GroupedFilter convertFilter(String appId, FilterGroup filter) {
        if (filter != null && filter.getFilters() != null && filter.getFilters().size() > 0) {
            ArrayList<Clause> clauses = new ArrayList<Clause>();
            Clause.ClausureOperators operator = Clause.ClausureOperators.Equal;
            for (Filter clause : filter.getFilters()) {
                operator = convertOperator(clause.getOperator());

                // Si es una de las variables se debe obtener el valor local, el resto de casos son literal-values
                if(SystemVariables.isSystemVariable(clause.getValue())){
                    String value = clause.getValue();
                    if (SystemVariables.isSystemVariable(value)) {
                        if (value.equals("$_AppId")) {
                            clause.setValue(appId);
                        } else {
                            clause.setValue(SystemVariables.getVariable(value));
                        }
                    }
                }

                clauses.add(new Clause(clause.getField(), operator, clause.getValue()));
            }

            return new GroupedFilter(clauses, null, null, GroupedFilter.LogicFiltersOperators.AND);
        }
        return null;
    }

    /**
     * Maps each filter operator name to the clause operator of the same meaning.
     */
    private Clause.ClausureOperators convertOperator(String operator) {
        // <enum name="Igual"/>
        // <enum name="Mayor"/>
        // <enum name="Mayor_Igual"/>
        // <enum name="Menor"/>
        // <enum name="Menor_Igual"/>
        // <enum name="Distinto"/>
        // <enum name="LIKE"/>
        if (operator.equals("Igual")) {
            return Clause.ClausureOperators.Equal;
        } else if (operator.equals("LIKE")) {
            return Clause.ClausureOperators.Like;
        } else if (operator.equals("Mayor")) {
            return Clause.ClausureOperators.Greater;
        } else if (operator.equals("Mayor_Igual")) {
            return Clause.ClausureOperators.GreaterOrEqual;
        } else if (operator.equals("Menor")) {
            return Clause.ClausureOperators.Less;
        } else if (operator.equals("Menor_Igual")) {
            return Clause.ClausureOperators.LessOrEqual;
        } else if (operator.equals("Distinto")) {
            return Clause.ClausureOperators.NotEqual;
        }

        // Unknown operator names fall back to Equal.
        return Clause.ClausureOperators.Equal;
    }

    private boolean existsLastSynchroDate() {
        DatabaseManager databaseManager = Global.getDatabaseManager();
        String sql = "SELECT COUNT(*) AS NUM FROM _Last_Synchro_Date";

        HashMap<String, String> rows[] = databaseManager.executeSelect(sql);
        if (rows != null && rows.length > 0) {
            return !rows[0].get("NUM").equals("0");
        }

        return false;
    }

    /**
     * Legacy step: a base of 100 plus one per marked entity across all applications divides 80
     * with integer division, e.g. 4 marked entities give 80 / 104 = 0. Without an inspector list,
     * 80 is divided by the application's entity count, e.g. 8 entities give 10, and a count of 0
     * gives 100.
     */
    private int getStepProgressValue(ApplicationVersion app) {
        int regCount = 100;  // Valor base al que se suma una unidad por cada entidad a actualizar
        if (mEntitiesToUpdate != null && mEntitiesToUpdate.getEntities() != null) {
            for (EntityInspector ent : mEntitiesToUpdate.getEntities()) {
                if (ent.isUpdate()) {
                    regCount++;
                }
            }
        } else {
            ArrayList<EntityVersion> entities = EntityManager.getAllEntities(app);
            regCount = entities.size();
        }

        // Se reparte hasta un 80% del progreso entre las entidades
        if (regCount > 0) {
            return (80 / regCount);
        }

        return 100;
    }

    /**
     * Shares the progress left for this application, 100 - mProgress, among its marked entities;
     * e.g. mProgress 5 and 4 marked entities give 95 / 4 = 23. With no marked entity, the whole
     * remainder is returned.
     */
    private int getStepProgressValueNew(ApplicationVersion app) {
        int regCount;
        if (mEntitiesToUpdate != null && mEntitiesToUpdate.getEntities() != null) {
            long appId = app.getIdApplication().getLong();
            regCount = 0;
            for (EntityInspector ent : mEntitiesToUpdate.getEntities()) {
                if (ent.getAppId() == appId && ent.isUpdate()) {
                    regCount++;
                }
            }
        } else {
            ArrayList<EntityVersion> entities = EntityManager.getAllEntities(app);
            regCount = entities.size();
        }

        int progress100 = 100 - mProgress;
        // Se reparte el progreso restante entre las entidades a actualizar
        if (regCount > 0) {
            return (progress100 / regCount);
        }

        return progress100;
    }

    /**
     * Añade el identificador de la aplicación al listado de errores
     *
     * @param appId
     */
    private void addSyncErrorApp(String appId) {
        // Ids are kept as a comma-prefixed list in the "syncError" preference, e.g. adding 7 then
        // 9 gives ",7,9".
        String errors = getSyncError();

        if (!errors.contains(",".concat(appId))) {
            errors = errors.concat(",").concat(appId);
            PreferencesManager.putStringPreference(getActivity(), "syncError", errors);
        }
    }

    private String getSyncError() {
        return PreferencesManager.getStringPreference(getActivity(), "syncError", "");
    }

    /**
     * Any non-empty stored value counts as an error.
     */
    private boolean isSyncErrorOccurred() {
        return getSyncError().length() > 0;
    }

    private void resetSyncError() {
        PreferencesManager.removePreference(getActivity(), "syncError");
    }

    /**
     * Shows the sync error dialog, on the UI thread, before returning true.
     */
    private boolean checkIfSyncErrorOccurred() {
        if (isSyncErrorOccurred()) {
            showSyncErrorDialog();

            return true;
        }

        return false;
    }

    /**
     * Muestra una alerta si ha habido algún error en la sincronización de las apps
     */
    private void showSyncErrorDialog() {
        getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        String title = LanguageManager.getText("Warning");
                        String msg = LanguageManager.getText("SyncErrorMessage");

                        UIHelper.createDialog(getActivity())
                                .setTitle(title)
                                .setMessage(msg)
                                .setPositiveButton(LanguageManager.getText("OK"),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                    }
                }
        );
    }

    private void checkIfCannotOpenApplication() {
        if (isSyncErrorOccurred()) {
            showCannotOpenApplicationDialog();
        }
    }

    /**
     * Muestra una alerta indicando que no se puede abrir la aplicación
     */
    private void showCannotOpenApplicationDialog() {
        getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        String title = LanguageManager.getText("Warning");
                        String msg = LanguageManager.getText("CannotOpenApplicationMessage");

                        UIHelper.createDialog(getActivity())
                                .setTitle(title)
                                .setMessage(msg)
                                .setPositiveButton(LanguageManager.getText("OK"),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                    }
                }
        );
    }

    /**
     * Matches exact exception classes. SOAP errors use the server's message, timeouts and refused
     * connections a timeout text, plain IO, missing file, unknown host and EOF an endpoint text,
     * and SSL handshake failures a handshake text. Subclasses fall through to their own message,
     * and a null message becomes the class name.
     */
    private String getErrorMessage(Exception e) {
        String message = e.getMessage();

        if (SoapExceptionHelper.isSoapException(e)) {
            message = SoapExceptionHelper.getError((SoapException) e).getMessage();
        } else if (e.getClass().equals(SocketTimeoutException.class) || e.getClass().equals(ConnectException.class)) {
            message = LanguageManager.getText("TimeoutError");
        } else if (e.getClass().equals(IOException.class) || e.getClass().equals(FileNotFoundException.class) || e.getClass().equals(UnknownHostException.class) || e.getClass().equals(EOFException.class)) {
            message = LanguageManager.getText("EndpointNotFound");
        } else if (e.getClass().equals(SSLHandshakeException.class)) {
            message = LanguageManager.getText("SSLHandshakeError");
        }

        if (message == null) {
            message = e.getClass().getName();
        }

        return message;

    }

    /**
     * Downloads the add-on file named by the add-on's URL into the data directory when it is
     * missing or fails DeviceUtil's corrupted-file check; failures are logged at info level only.
     */
    private void downloadCamScanner() {
        String url = getCamScannerUrl();
        if (!TextUtils.isEmpty(url)) {
            File targetDirectory = new File(Path.getDataDir());
            // The name keeps its leading slash; File joins it onto the directory.
            String appName = url.substring(url.lastIndexOf("/"));
            File destination = new File(targetDirectory, appName);

            if (!destination.exists() || (destination.exists() && DeviceUtil.isApkFileCorrupted(destination))) {
                try {
                    AMPLogManager.info("CamScanner - Inicio de descarga");
                    FilesUtil.downloadFile(url, Path.getDataDir());
                    AMPLogManager.info("CamScanner - Descarga OK");
                } catch (IOException e) {
                    AMPLogManager.info("CamScanner - Descarga KO: " + e.getMessage());
                }
            }
        }
    }

    private String getCamScannerUrl() {
        // An empty string means the add-on is not registered, and the caller then downloads
        // nothing.
        Addon addon = AddonsManager.getAddonByName("CamScanner");
        if (addon != null) {
            return addon.getUrl();
        }

        return "";
    }

    /**
     * Returns a comma-separated list of distinct non-empty source field values that also appear in
     * the destination field, among rows whose [$action_operation] is X or U; e.g. source 1, 2, 3
     * and destination 2, 3, 4 give "2,3". No common value gives an empty string. The format
     * arguments are source entity, source field, destination entity and destination field.
     */
    private String getLeftInValues(RelationSchema relation) {
        // Valores del campo origen que también existen en el campo destino de la relación
        String phaseOneQuery = "SELECT group_concat(%2$s) AS CONCAT " +
                "FROM " +
                "(SELECT DISTINCT %2$s FROM %1$s WHERE ([$action_operation]='X' OR [$action_operation]='U') AND %2$s IS NOT NULL AND %2$s <> '' INTERSECT " +
                "SELECT DISTINCT %4$s FROM %3$s WHERE ([$action_operation]='X' OR [$action_operation]='U') AND %4$s IS NOT NULL AND %4$s <> '')";

        String sqlFormat = phaseOneQuery;
        String sql = String.format(sqlFormat, relation.getSourceEntity(), relation.getSourceField(), relation.getDestinationEntity(), relation.getDestinationField());

        DatabaseManager databaseManager = Global.getDatabaseManager(getActivity().getApplicationContext());
        HashMap<String, String>[] result = databaseManager.executeSelect(sql);

        String es = null;
        if (result != null && result.length > 0) {
            es = result[0].get("CONCAT");
            if (es != null) {
                return es;
            }
        }

        return "";
    }

    /**
     * Valores del campo origen que no existen en el campo destino de la relación
     * @param relation
     * @return
     */
    private String getRightInValues(RelationSchema relation) {
        // EXCEPT counterpart of getLeftInValues: with the same data it gives "1", the parent
        // values not yet present in the child table.
        String phaseOneQuery = "SELECT group_concat(%2$s) AS CONCAT " +
                "FROM " +
                "(SELECT DISTINCT %2$s FROM %1$s WHERE ([$action_operation]='X' OR [$action_operation]='U') AND %2$s IS NOT NULL AND %2$s <> '' " +
                "EXCEPT " +
                "SELECT DISTINCT %4$s FROM %3$s WHERE ([$action_operation]='X' OR [$action_operation]='U') AND %4$s IS NOT NULL AND %4$s <> '')";

        String sqlFormat = phaseOneQuery;
        String sql = String.format(sqlFormat, relation.getSourceEntity(), relation.getSourceField(), relation.getDestinationEntity(), relation.getDestinationField());
        DatabaseManager databaseManager = Global.getDatabaseManager(getActivity().getApplicationContext());
        HashMap<String, String>[] result = databaseManager.executeSelect(sql);

        String es = null;
        if (result != null && result.length > 0) {
            es = result[0].get("CONCAT");
            if (es != null) {
                return es;
            }
        }

        return "";
    }



    /**
     * Captures the pending count when sending starts and turns each report into a percentage; e.g.
     * 20 pending and 5 remaining give 15 sent, 75 percent. Each update runs on a new thread.
     */
    private SynchroThread.OnSendDataListener getSendDataListener() {
        SynchroThread.OnSendDataListener listener = new SynchroThread.OnSendDataListener() {
            int totalPendingCount = -1;

            @Override
            public void onStartSend() {
                totalPendingCount = EntityManager.getDataPendingCount();
            }

            @Override
            public void onSendData() {
                updateDataPendingProgress(EntityManager.getDataPendingCount());
            }

            @Override
            public void onDataProgress(int sending, int sent) {
                // During a batch, the rows currently being sent are counted as already sent.
                updateDataPendingProgress(EntityManager.getDataPendingCount() - sending);
            }

            @Override
            public void onStopSend() {

            }

            // Util method to update the progress bar with the data pending progress
            private void updateDataPendingProgress(int remainingPendingCount) {
                if (totalPendingCount == -1) {
                    totalPendingCount = EntityManager.getDataPendingCount();
                }

                if (totalPendingCount > 0) {
                    new Thread(() -> {
                        int sentCount = this.totalPendingCount - remainingPendingCount;
                        // Integer division, so 7 sent of 20 gives 35.
                        int percent = (sentCount * 100) / this.totalPendingCount;
                        AMPLogManager.info(String.format("%d %d %d", remainingPendingCount, sentCount, percent));
                        updateProgressBarValue(percent);
                    }).start();
                }
            }
        };

        return listener;
    }

    /**
     * Replaces any open dialog with the pending-data progress dialog.
     */
    private void showSendDataDialog() {
        dismissProgressDialog();
        String title = LanguageManager.getText("PendingDataSendTilte");
        String message = LanguageManager.getText("PendingDataProgress");
        showProgressDialog(title, message, false);
    }

    /**
     * Without location permission, the request is made and tracking starts later from
     * onRequestPermissionResult if the permission is granted.
     */
    private void initTracking() {
        if (!hasLocationPermission()) {
            requestLocationPermission(CODE_PERMISSION_LOCATION);
            return;
        }

        startTracking();
    }

    /**
     * Starts the tracking service once, prompts to enable GPS when it is off, and asks for
     * activity recognition when it is missing; nothing happens when the tracking mode is None.
     */
    private void startTracking() {
        if (Global._Config.getTrackingConfig().getMode() != DevConfig.DevConfigMode.None) {
            if (!Global.isServiceRunning(getActivity(), TrackingService.class)) {
                TrackingService.start(getActivity());
            }

            // Activate GPS
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean GPSActivate = GeoLocationHelper.isProviderEnabled(getActivity().getApplicationContext(), LocationManager.GPS_PROVIDER);
                    if (!GPSActivate) {
                        showGPSAlertDialog(getActivity());
                    }
                }
            });

            if (!hasActivityRecognitionPermission()) {
                requestActivityRecognitionPermission(CODE_PERMISSION_ACTIVITY_RECOGNITION);
            }
        }
    }

    /**
     * Comprueba que dispone del permiso de localización.
     *
     * @return
     */
    private boolean hasLocationPermission() {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Activity recognition is a runtime permission from API 29 (Q); on older versions it counts as
     * granted.
     */
    private boolean hasActivityRecognitionPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return hasPermission(Manifest.permission.ACTIVITY_RECOGNITION);
        }
        return true;
    }

    /**
     * Solicita al usuario el permiso de acceso a localización.
     *
     * @param requestCode
     */
    private void requestLocationPermission(int requestCode) {
        // Runs on the UI thread and hands requestPermission a confirm dialog whose Continue button
        // asks for the permission again.
        getActivity().runOnUiThread(() -> requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, requestCode, UIHelper.createConfirmDialog(getActivity(), LanguageManager.getText("DeniedLocationPermissionTitle"), LanguageManager.getText("DeniedLocationPermissionMessage"), LanguageManager.getText("Continue"), (di, which) -> requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, requestCode), LanguageManager.getText("Cancel"), null), null));
    }

    private void requestActivityRecognitionPermission(int requestCode) {
        getActivity().runOnUiThread(() -> requestPermission(Manifest.permission.ACTIVITY_RECOGNITION, requestCode, UIHelper.createConfirmDialog(getActivity(), LanguageManager.getText("DeniedActivityRecognitionPermissionTitle"), LanguageManager.getText("DeniedActivityRecognitionPermissionMessage"), LanguageManager.getText("Continue"), (di, which) -> requestPermission(Manifest.permission.ACTIVITY_RECOGNITION, requestCode), LanguageManager.getText("Cancel"), null), null));
    }

    /**
     * Show alert dialog letting user to enable GPS
     */
    private static void showGPSAlertDialog(Context context) {
        // OK opens the location settings; Cancel does nothing.
        AlertDialog.Builder gpsDialog = UIHelper.createDialog(context);
        gpsDialog.setTitle(LanguageManager.getText("GPSDisabled"))
                .setMessage(LanguageManager.getText("EnableGPSQuestion"))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(LanguageManager.getText("OK"), (di, which) -> GeoLocationHelper.openLocationSettings(context)).setNegativeButton(LanguageManager.getText("Cancel"), (di, which) -> {
                });

        gpsDialog.create().show();
    }

    /**
     * Request options deserialized by JsonHelper from the first action argument; missing fields
     * keep false or null.
     */
    private class GetApplicationsRequest {
        private boolean inBackground;
        private String[] apps;
        private boolean dataOnly;

        public boolean isInBackground() {
            return inBackground;
        }

        public String[] getApps() {
            return apps;
        }

        public boolean isDataOnly() {
            return dataOnly;
        }
    }

    /**
     * Item returned by GetApplicationList and serialized to JSON through getJsonArray.
     */
    private class ApplicationResponse {
        long id;
        String alias;
        String name;
        String icon;
        boolean isComplementary;

        public ApplicationResponse(long id, String alias, String name, String icon, boolean isComplementary) {
            this.id = id;
            this.alias = alias;
            this.name = name;
            this.icon = icon;
            this.isComplementary = isComplementary;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public boolean isComplementary() {
            return isComplementary;
        }

        public void setComplementary(boolean complementary) {
            isComplementary = complementary;
        }
    }
}
