/*
 * Checks for and applies a resource update in three parts: platform, language and client
 * resources. The flow runs from the stored sync dates to three ResourceInspector objects, then to
 * a package URL from ServiceManager, a download into a fresh temporary folder, and
 * PackageProcessManager unpacking the package. Each unpacked part is then saved on a three-thread
 * pool. Every save records its own new sync date. The caller waits for all saves and learns the
 * result through OnDownloadCallback. cancel() is the only other entry point; it stops the pool
 * while saves are running.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.text.TextUtils;

import com.obrovio.core.data.Addon;
import com.obrovio.core.data.pkg.PkgLanguageResource;
import com.obrovio.core.data.pkg.PkgResource;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.inspector.v2.ResourceInspector;
import com.obrovio.data.services.inspector.v2.ResourcesInspectorGroup;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.Regex;
import com.obrovio.webservice.responses.UserConfigResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class InitDownloadManager {

    /**
     * Sent as the since-date for any resource kind that has no stored sync date, so that kind is
     * requested in full.
     */
    private static final String MIN_DATE_NET = "1970-01-01T00:00:00";

    /**
     * Returns a new object on every call, so the callback and executor belong to that one object;
     * cancel() only affects a download started on the same instance.
     */
    public static InitDownloadManager getInstance(final Context context) {
        return new InitDownloadManager(context);
    }

    private Context mContext;
    private OnDownloadCallback mOnDownloadCallback;
    /**
     * Non-null only from the start of the save phase until cancel() clears it; earlier phases (URL
     * lookup, download, unpacking) cannot be interrupted through it.
     */
    private ThreadPoolExecutor mExecutor;

    InitDownloadManager(Context context) {
        mContext = context;
    }

    public void setOnDownloadCallback(final OnDownloadCallback onDownloadCallback) {
        mOnDownloadCallback = onDownloadCallback;
    }

    /**
     * Runs entirely on the calling thread, including the network calls, and fires the callback on
     * that thread once all saves have ended.
     */
    public void download() {
        downloadResources();
    }

    /**
     * shutdownNow() interrupts running save tasks and drops queued ones; downloadResources then
     * ends in its catch and reports through onError.
     */
    public void cancel() {
        if (mExecutor != null) {
            if (!mExecutor.isTerminated()) {
                mExecutor.shutdownNow();
            }
            mExecutor = null;
        }
    }

    private void downloadResources() {
        ResourcesInspectorGroup inspectorGroup = new ResourcesInspectorGroup();

        // Each resource kind keeps its own sync date, so each inspector asks only for changes
        // since that kind was last saved.
        String lastSynchroDateAMPlus = LastSynchroDateManager.getLastSynchroDateForAMPlusResources();
        String date = lastSynchroDateAMPlus == null ? MIN_DATE_NET
            :
            convertDateIfNecessary(lastSynchroDateAMPlus);
        ResourceInspector platformInspector = new ResourceInspector(date);
        inspectorGroup.setPlatformResources(platformInspector);

        String lastSynchroDateLanguage = LastSynchroDateManager.getLastSynchroDateForLanguageResources();
        date = lastSynchroDateLanguage == null ? MIN_DATE_NET
            :
            convertDateIfNecessary(lastSynchroDateLanguage);
        ResourceInspector languageInspector = new ResourceInspector(date);
        inspectorGroup.setLanguageResources(languageInspector);

        // The client-resource date uses the (null, null) key, the same key saveClientResources
        // writes to.
        String lastSynchroDateCore = LastSynchroDateManager.getLastSynchroDateForResources(null, null);
        date = lastSynchroDateCore != null ? convertDateIfNecessary(lastSynchroDateCore) :
            MIN_DATE_NET;
        ResourceInspector clientInspector = new ResourceInspector(date);
        inspectorGroup.setClientResources(clientInspector);

        try {
            UserConfigResponse userConfig = Global.getUserConfiguration(mContext);
            // A null or empty URL means there is nothing to update; the method then skips straight
            // to onSuccess.
            String fileUrl = ServiceManager
                .getUpdateFile(null, inspectorGroup, 1, userConfig.getGetDataMode());
            if (!TextUtils.isEmpty(fileUrl)) {
                // A timestamped subfolder gives each run its own folder for the package and the
                // files unpacked from it.
                final File baseTempDir = new File(Path.getTemporaryDir(),
                                                  String.valueOf(System.currentTimeMillis()));
                // In secure data mode the download must carry the session token as an
                // Authorization header.
                boolean authHeader = userConfig.getGetDataMode() == UserConfigResponse.GET_DATA_SECURE;
                final File packageFile = downloadFile(fileUrl, baseTempDir, authHeader);
                AMPLogManager.info(String
                                       .format(Locale.getDefault(), "Tamaño paquete RECURSOS: %d",
                                               packageFile.length()));

                PackageProcessManager processor = PackageProcessManager.getInstance(mContext);
                // process() must run before the three getters, which return what it unpacked; a
                // null result means that kind is not in the package and its save task is not
                // submitted.
                processor.process(baseTempDir, packageFile);
                final PkgResource platformResource = processor.getPlatformResources();
                final PkgLanguageResource languageResource = processor.getLanguageResources();
                final PkgResource clientResource = processor.getClientResources();

                final ResourcesManagerNew resourcesManager = ResourcesManagerNew
                    .getInstance(mContext);

                // Up to three tasks run at once, one per resource kind; the pool is kept in the
                // field so cancel() can reach it.
                mExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);
                final List<Future<?>> saves = new ArrayList<Future<?>>();
                if (platformResource != null) {
                    saves.add(mExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            // The add-on download starts on its own thread only after the platform
                            // save returns and only when the setting is on; the pool does not
                            // track it, so nothing here waits for it.
                            savePlatformResources(resourcesManager, platformResource, baseTempDir);
                            if (AppSettingsManager
                                .getInstance(mContext)
                                .getSettings()
                                .isCamScanner()) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadCamScanner();
                                    }
                                }).start();
                            }
                        }
                    }));
                }
                if (languageResource != null) {
                    saves.add(mExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            saveLanguageResources(resourcesManager, languageResource, baseTempDir);
                        }
                    }));
                }
                if (clientResource != null) {
                    saves.add(mExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            saveClientResources(resourcesManager, clientResource, baseTempDir);
                        }
                    }));
                }

                // Waits at most five minutes. A timeout or an exception thrown inside a save task
                // reaches the catch below and is reported through onError.
                mExecutor.shutdown();
                if (!mExecutor.awaitTermination(5, TimeUnit.MINUTES)) {
                    throw new TimeoutException("Resource saves did not finish in time");
                }
                // After termination each get() returns at once, or rethrows a task's exception
                // wrapped in an ExecutionException.
                for (Future<?> save : saves) {
                    save.get();
                }
            }

            // An exception thrown by the callback's onSuccess itself also lands in the catch and
            // produces an onError call.
            sendOnSuccess();
        } catch (Exception e) {
            sendOnError(e);
        }
    }

    /**
     * headers stays null unless authHeader is set, so an unauthenticated download sends no extra
     * headers.
     */
    private File downloadFile(String fileUrl, File baseTempDir, boolean authHeader) throws
        IOException {
        HashMap<String, String> headers = null;
        if (authHeader) {
            headers = new HashMap<String, String>() {
                {
                    put("Authorization", Global._Token.getToken());
                }
            };
        }

        return FilesUtil.downloadFile(fileUrl, baseTempDir.getAbsolutePath(), headers);
    }

    /**
     * The sync date is stored only after the save returns, so a failed save keeps the older date
     * and the next run asks again from it. A FileNotFoundException is only printed: the date is
     * not stored and the task still ends normally.
     */
    private void savePlatformResources(ResourcesManagerNew resourcesManager,
                                       PkgResource platformResource,
                                       File baseTempDir) {
        try {
            resourcesManager.savePlatformResources(baseTempDir, platformResource);
            LastSynchroDateManager.saveLastSynchroDateForAMPlusResources(platformResource.getDate());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * No catch here; a runtime exception travels through the task's Future to onError.
     */
    private void saveLanguageResources(ResourcesManagerNew resourcesManager,
                                       PkgLanguageResource languageResource,
                                       File baseTempDir) {
        resourcesManager.saveLanguageResources(baseTempDir, languageResource);
        LastSynchroDateManager.saveLastSynchroDateForLanguageResources(languageResource.getDate());
    }

    private void saveClientResources(ResourcesManagerNew resourcesManager,
                                     PkgResource clientResource,
                                     File baseTempDir) {
        resourcesManager.saveClientResources(baseTempDir, clientResource);
        LastSynchroDateManager
            .saveLastSynchroDateForResources(null, null, clientResource.getDate());
    }

    /**
     * The callback is optional; with none set, the outcome is dropped.
     */
    private void sendOnSuccess() {
        if (mOnDownloadCallback != null) {
            mOnDownloadCallback.onSuccess();
        }
    }

    private void sendOnError(Exception e) {
        if (mOnDownloadCallback != null) {
            mOnDownloadCallback.onError(e);
        }
    }

    /**
     * The two stored forms, dd/MM/yyyy HH:mm:ss and the same with one to three fraction digits,
     * are rewritten as yyyy-MM-dd'T'HH:mm:ss(.SSS) for the request.
     */
    private String convertDateIfNecessary(String dateStr) {
        if (Regex.validate("^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}$", dateStr)) {
            return DateTime.convertDateTime(dateStr, "dd/MM/yyyy HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss");
        } else if (Regex
            .validate("^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}\\.\\d{1,3}$", dateStr)) {
            return DateTime.convertDateTime(dateStr, "dd/MM/yyyy HH:mm:ss.SSS",
                                            "yyyy-MM-dd'T'HH:mm:ss.SSS");
        }

        // Any other form, including one already in the ISO layout, is passed on unchanged.
        return dateStr;
    }

    /**
     * The name kept from the URL includes the leading slash, which File resolves as a child of the
     * data folder. The file is fetched only when it is missing or DeviceUtil reports it corrupted;
     * a failed download is only logged.
     */
    private void downloadCamScanner() {
        String url = getCamScannerUrl();
        if (!TextUtils.isEmpty(url)) {
            File destDir = new File(Path.getDataDir());
            String fileName = url.substring(url.lastIndexOf("/"));
            File apkFile = new File(destDir, fileName);
            if (!apkFile.exists() || apkFile.exists() && DeviceUtil.isApkFileCorrupted(apkFile)) {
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

    /**
     * An empty string when the add-on is not listed, which makes the caller skip the download.
     */
    private String getCamScannerUrl() {
        Addon addon = AddonsManager
            .getAddonByName("CamScanner");
        return addon != null ? addon.getUrl() : "";
    }

    public interface OnDownloadCallback {
        void onSuccess();

        void onError(Exception ex);
    }
}
