package com.obrovio.core.managers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obrovio.core.data.PackageInfo;
import com.obrovio.core.data.pkg.PkgEntity;
import com.obrovio.core.data.pkg.PkgEntityResponse;
import com.obrovio.core.data.pkg.PkgResource;
import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.globals.SystemVariables;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.blobs.DataBlob;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.applications.DefinitionSchema;
import com.obrovio.data.services.applications.RelationSchema;
import com.obrovio.data.services.applications.SchemaVersion;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.EntityWork;
import com.obrovio.data.services.entities.Filter;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.data.services.inspector.PackageUrlStatus;
import com.obrovio.data.services.inspector.v2.AppVersionResource;
import com.obrovio.data.services.inspector.v2.ApplicationEntities;
import com.obrovio.data.services.inspector.v2.ApplicationsInspector;
import com.obrovio.data.services.inspector.v2.EntityUpdateInspectorBase;
import com.obrovio.data.services.inspector.v2.FilterVariable;
import com.obrovio.data.services.inspector.v2.LayoutResource;
import com.obrovio.data.services.inspector.v2.ResourcesInspectorGroup;
import com.obrovio.utils.Base64Helper;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.Regex;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.responses.GetUpdateFileUrlResponse;
import com.obrovio.webservice.responses.UserConfigResponse;
import com.obrovio.webservice.responses.fault.Fault;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Clase encargada de gestionar la descarga de aplicaciones.
 */
public class ApplicationDownloadManager {
    
    private static WeakReference<ApplicationDownloadManager> INSTANCE;
    private final Context mContext;
    private final PackageStoreManager packageStoreManager;
    private ThreadPoolExecutor mExecutor;
    private CopyOnWriteArrayList<ApplicationDownloadManager.OnProcessDownloadListener> mOnProcessDownloadListeners;
    private CopyOnWriteArrayList<ApplicationDownloadManager.OnDownloadCallback> mOnDownloadCallbacks;
    private ApplicationDownloadManager.OnDownloadCompleteCallback mOnDownloadCompleteCallback;
    
    ApplicationDownloadManager(final Context context) {
        this.mContext = context;
        this.packageStoreManager = new PackageStoreManager(context);
    }
    
    /**
     * Genera e inicializa un objeto {@link ApplicationDownloadManager}.
     *
     * @param context contecto de la aplicación
     * @return {@link ApplicationDownloadManager}
     */
    public static ApplicationDownloadManager getInstance(final Context context) {
        // The instance is held through a weak reference. If it is collected, a new one is created
        // with no listeners and no running-batch guard.
        if (INSTANCE == null || INSTANCE.get() == null) {
            INSTANCE = new WeakReference<>(new ApplicationDownloadManager(context));
        }
        return INSTANCE.get();
    }
    
    /**
     * Agrega un {@link ApplicationDownloadManager.OnProcessDownloadListener} que escucha cambios en los estados del proceso de descarga.
     *
     * @param listener {@link ApplicationDownloadManager.OnProcessDownloadListener}
     */
    public void addOnProcessDownloadListener(
            final ApplicationDownloadManager.OnProcessDownloadListener listener) {
        if (mOnProcessDownloadListeners == null) {
            mOnProcessDownloadListeners = new CopyOnWriteArrayList<>();
        }
        mOnProcessDownloadListeners.add(listener);
    }
    
    /**
     * Agrega un {@link ApplicationDownloadManager.OnDownloadCallback} que recibirá
     * las respuestas su ejecución (Éxito o fracaso: {@link Exception}).
     *
     * @param callback {@link ApplicationDownloadManager.OnDownloadCallback}
     */
    public void addOnDownloadCallback(
            final ApplicationDownloadManager.OnDownloadCallback callback) {
        if (mOnDownloadCallbacks == null) {
            mOnDownloadCallbacks = new CopyOnWriteArrayList<>();
        }
        mOnDownloadCallbacks.add(callback);
    }
    
    /**
     * Asigna un {@link ApplicationDownloadManager.OnDownloadCompleteCallback} a {@link #mOnDownloadCompleteCallback} que se
     * ejecutará al final de la descarga de todas las aplicaciones enviadas o cuando éstas no se hayan enviado.
     *
     * @param onDownloadCompleteCallback {@link ApplicationDownloadManager.OnDownloadCompleteCallback}
     */
    public void setOnDownloadCompleteCallback(
            final ApplicationDownloadManager.OnDownloadCompleteCallback onDownloadCompleteCallback) {
        this.mOnDownloadCompleteCallback = onDownloadCompleteCallback;
    }
    
    /**
     * Descarga varias aplicaciones simultáneamente.
     *
     * @param applications App Desk a descargar.
     * @param fullDownload ¿Es descarga completa?: {@code true} Sin consulta de cambios en paquete.
     *                     {@code false} En caso de que ya exista versión offline se realizará una
     *                     consulta de cambios en paquete y se modificará en caso necesario.
     */
    public void downloadApplications(final ArrayList<ApplicationVersion> applications,
                                     final boolean fullDownload) {
        // Only one batch runs at a time. While mExecutor is set, a second call returns at once and
        // fires no callbacks, so its listeners get no onComplete for that call.
        if (mExecutor != null) {
            return;
        }
        if (applications == null || applications.isEmpty()) {
            sendOnComplete();
            return;
        }
    
        // This pool is used only to load the full application definitions. getFullApplicationList
        // shuts it down and waits for it.
        mExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
        ArrayList<ApplicationVersion> fullApplications = getFullApplicationList(mExecutor,
                applications);
        ArrayList<Long> duplicatedSchemaAppIds = getDuplicatedSchemaAppIds(fullApplications);
        
        // A new pool is required here because getFullApplicationList shut down the first one, and
        // a shut-down pool rejects new tasks.
        mExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);                           // Reseteamos el objeto
        final AtomicInteger pending = new AtomicInteger(fullApplications.size());
    
        for (int i = 0; i < fullApplications.size(); i++) {
            ApplicationVersion app = fullApplications.get(i);
			// Each app runs on one of the 5 pool threads. An exception from downloadApp is
			// reported through onError for that app only, and the other apps keep going.
			mExecutor.execute(() -> {
                try {
                    downloadApp(app, fullDownload, duplicatedSchemaAppIds.contains(app.getIdApplication().getLong()));
                } catch (Exception e) {
                    sendOnError(app, e);
                }
                // Completion is fired by the last task of the batch to finish. It then shuts
                // the pool down with shutdownNow(), which clears mExecutor
                // and lets the next downloadApplications call run.
                if (pending.decrementAndGet() == 0) {
                    sendOnComplete();
                    releaseExecutor();
                }
            });
        }
        // This covers the case where no task was queued
        // because no full application could be loaded. Completion is then fired here instead of
        // from a worker.
        if (fullApplications.isEmpty()) {
            sendOnComplete();
            releaseExecutor();
        }
    }

    /**
     * Recorre las aplicaciones y por cada una obtiene el {@link ApplicationVersion} completo.
     *
     * @param executor     {@link ThreadPoolExecutor}
     * @param applications Lista de aplicaciones.
     * @return {@link ArrayList}
     */
    private ArrayList<ApplicationVersion> getFullApplicationList(
            final ThreadPoolExecutor executor,
            final ArrayList<ApplicationVersion> applications) {
        ArrayList<ApplicationVersion> fullApplications = new ArrayList<>();
        for (int i = 0; i < applications.size(); i++) {
            ApplicationVersion app = applications.get(i);
            executor.execute(() -> {
                try {
                    ApplicationVersion fullApp = getFullApplication(app);
                    // La lista se rellena desde varios hilos a la vez
                    synchronized (fullApplications) {
                        fullApplications.add(fullApp);
                    }
                } catch (Exception e) {
                    sendOnError(app, e);
                }
            });
        }
        executor.shutdown();
        try {
            // The wait is capped at 5 minutes. Apps whose definition has not loaded by then are
            // left out of the list. An interrupt also ends the wait early, with whatever has been
            // collected so far.
            executor.awaitTermination(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The list is filled in completion order, so it is sorted by application ID. This keeps
        // the duplicate-schema detection below deterministic.
        reorderApps(fullApplications);
        return fullApplications;
    }
    
    /**
     * Obtiene los ID de las aplicaciones cuya versión de esquema está duplicada.
     *
     * @param applications Lista de aplicaciones.
     * @return {@link ArrayList<Long>}
     */
    private ArrayList<Long> getDuplicatedSchemaAppIds(ArrayList<ApplicationVersion> applications) {
        // The first app to use a schema version is not flagged; each later app with the same
        // schema version is. For example, apps 3, 7 and 9 with schema versions 10, 10 and 12 give
        // [7]. Because the input is sorted, the lowest ID always wins.
        ArrayList<Long> schemaVersionIds = new ArrayList<>();
        ArrayList<Long> duplicatedSchemaIds = new ArrayList<>();
        for (int i = 0; i < applications.size(); i++) {
            long appId = applications.get(i).getIdApplication().getLong();
            long schemaVersionId = applications.get(i).getSchemaVersion().getIdSchemaVersion().getLong();
            if (schemaVersionIds.contains(schemaVersionId)) {
                // This check keeps an app ID from being added twice if the same app appears more
                // than once in the input.
                if (!duplicatedSchemaIds.contains(appId)) {
                    duplicatedSchemaIds.add(appId);
                }
            } else {
                schemaVersionIds.add(schemaVersionId);
            }
        }
        return duplicatedSchemaIds;
    }
    
    /**
     * Libera y finaliza la ejecución del {@link #mExecutor}.
     */
    private void releaseExecutor() {
        if (mExecutor != null) {
            // shutdownNow() interrupts any tasks still running in the pool, including the calling
            // worker when it runs this from inside a task.
            if (!mExecutor.isShutdown()) {
                mExecutor.shutdownNow();
            }
            mExecutor = null;
        }
    }
    
    /**
     * Obtiene la aplicación desk por completo ya sea de forma local o una consulta al servicio de
     * Entities.
     *
     * @param app {@link ApplicationVersion}
     * @return {@link ApplicationVersion}
     * @throws TokenException Error de token.
     * @throws SoapException  Error de conexión.
     * @throws IOException    Error de IO.
     */
    private ApplicationVersion getFullApplication(ApplicationVersion app)
            throws TokenException, SoapException, IOException {
        long appId = app.getIdApplication().getLong();
        
        // Listener events are sent from pool threads, not from the thread that called
        // downloadApplications.
        sendOnBeginDownloadApp(app);
        
        // Leemos la aplicación desde local, en caso de no existir llamamos al servicio.
        ApplicationVersion fullApp = ApplicationManager.loadAppFromDisk(appId);
        if (fullApp == null) {
            fullApp = ServiceManager.getFullLastApplicationVersion(appId, 2);
            saveApplication(fullApp);                                                               // Guardamos la aplicación en local
        }
        
        // Entity creation runs for every app, whether it came from disk or from the service.
        createAllEntities(fullApp.getSchemaVersion());                                    // Creamos las entidades de la aplicación
        
        sendOnFinishDownloadApp(fullApp);
        return fullApp;
    }
    
    /**
     * Descarga todos los datos de la aplicación desk.
     *
     * @param app               {@link ApplicationVersion}
     * @param fullDownload      ¿Es descarga completa?: {@code true} Sin consulta de cambios en paquete.
     *                          {@code false} En caso de que ya exista versión offline se realizará una
     *                          consulta de cambios en paquete y se modificará en caso necesario.
     * @param duplicatedVersion El esquema de la aplicación se encuentra más de una vez.
     * @throws IOException          Error de IO.
     * @throws PackageProcessManager.PackageNotProcessedException  El paquete no se ha procesado
     * @throws SoapException        Error de conexión.
     * @throws TokenException       Error de token.
     */
    private void downloadApp(ApplicationVersion app,
                             boolean fullDownload,
                             boolean duplicatedVersion)
            throws SoapException, IOException, PackageProcessManager.PackageNotProcessedException,
            TokenException {
        long appId = app.getIdApplication().getLong();
        long versionAppId = app.getIdApplicationVersion().getLong();
        long layoutId = app.getLayout().getId().getLong();
    
        AppVersionResource appVersionResources = null;
        LayoutResource layoutResources = null;

        if (fullDownload) {
            // A full download sends a far-future date instead of a stored one, so no change query
            // is made against the last sync date.
            appVersionResources = new AppVersionResource(versionAppId, "3000-01-01T00:00:00");
        } else {
            // Recuperar fecha última petición ApplicationResources
            String lastSynchroDate = LastSynchroDateManager.getLastSynchroDateForResources(
                    String.valueOf(appId), null);
            // If no date is stored, no app-version resource inspector is sent at all. The same
            // applies to the layout below.
            if (lastSynchroDate != null) {
                // Convertir la fecha
                lastSynchroDate = convertDateIfNecessary(lastSynchroDate);
                appVersionResources = new AppVersionResource(versionAppId, lastSynchroDate);
            }
        }
        if (fullDownload) {
            layoutResources = new LayoutResource(layoutId, "3000-01-01T00:00:00");
        } else {
            // Recuperar fecha última petición LayoutResources
            String lastSynchroDate = LastSynchroDateManager.getLastSynchroDateForResources(
                    String.valueOf(appId), String.valueOf(layoutId));
            if (lastSynchroDate != null) {
                // Convertir la fecha
                lastSynchroDate = convertDateIfNecessary(lastSynchroDate);
                layoutResources = new LayoutResource(layoutId, lastSynchroDate);
            }
        }
        // ResourceInspectorGroup (AppVersionResources y LayoutResources)
        ResourcesInspectorGroup inspectorResources = new ResourcesInspectorGroup();
        if (appVersionResources != null) {
            AppVersionResource[] appResources = new AppVersionResource[]{appVersionResources};
            inspectorResources.setAppVersionResources(appResources);
        }
        if (layoutResources != null) {
            LayoutResource[] layoutResourceArray = new LayoutResource[]{layoutResources};
            inspectorResources.setAppLayoutResources(layoutResourceArray);
        }
    
        EntityUpdateInspectorBase[] entitiesInspector = getEntitiesUpdateInspector(app);
    
        ApplicationEntities[] appsEntities = new ApplicationEntities[1];
        appsEntities[0] = new ApplicationEntities();
        appsEntities[0].setAppId(appId);
        appsEntities[0].setEntities(entitiesInspector);
    
        String[] varNames = getSystemVariables(app);
        FilterVariable[] filtersVariable = new FilterVariable[varNames.length];
        for (int i = 0; i < varNames.length; i++) {
            String varName = varNames[i];
            String varValue;
            // $_AppId is resolved against the app being downloaded. Every other variable is
            // resolved globally.
            if (varName.equals("$_AppId")) {
                varValue = SystemVariables.getAppId(app);
            } else {
                varValue = SystemVariables.getVariable(varName);
            }
            filtersVariable[i] = new FilterVariable(varName, varValue);
        }
    
        // Solicitud de actualización
        ApplicationsInspector inspector = new ApplicationsInspector(appsEntities, filtersVariable,
                1000);
        
        String updateFile;
    
        sendOnBeginGetPackage(app);
        AMPLogManager.info(String.format("Inspector %s: %s", app.getName(), inspector));
        UserConfigResponse userConfig = Global.getUserConfiguration(mContext);
        updateFile = getUpdateFileByApp(app, inspector, inspectorResources,
                userConfig.getGetDataMode(), duplicatedVersion);
        sendOnFinishGetPackage(app);

        if (!TextUtils.isEmpty(updateFile)) {                             // Se obtuvo un archivo de actualización
            sendOnBeginDownloadPackage(app);
            File outFile = new File(Path.getTemporaryDir(),
                    String.valueOf(System.currentTimeMillis()));
            File file = downloadFile(updateFile, outFile, app,
                    userConfig.getGetDataMode() == UserConfigResponse.GET_DATA_SECURE);
            AMPLogManager.info(String.format(Locale.getDefault(), "Tamaño paquete %s: %d", app.getName(), file.length()));
            sendOnFinishDownloadPackage(app);
        
            PackageProcessManager proManager = PackageProcessManager.getInstance(mContext);
            // Processing must finish before resources and entity data are read back from
            // proManager.
            proManager.process(outFile, file);
    
            // Recuperamos los recursos de la aplicación y layout
            PkgResource resourcesApp = proManager.getApplicationResources(versionAppId);
            PkgResource resourcesLayout = proManager.getLayoutResources(layoutId);
    
            // Guardamos los recursos (de la aplicación y layoout)
            ResourcesManagerNew resourcesManager = ResourcesManagerNew.getInstance(mContext);
    
            // App and layout resources are saved on their own 2-thread pool while entity data is
            // saved below. The wait at the end keeps sendOnSuccess from firing before both are
            // saved or 5 minutes have passed.
            ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
            if (resourcesApp != null) {
                executor.execute(() -> saveAppVersionResources(resourcesManager, appId,
                        resourcesApp, outFile));
            }
            if (resourcesLayout != null) {
                executor.execute(() -> saveLayoutResources(resourcesManager, appId, layoutId,
                        resourcesLayout, outFile));
            }
            executor.shutdown();
        
            // Guardamos todos los datos de las entidades de la aplicación.
            PkgEntity[] entities = proManager.getEntities();
            if (entities != null) {
                // Entity data is saved with 5 threads. This call blocks until they finish or time
                // out.
                saveDataOnThreadPool(outFile, proManager, app, entities, 5);
            }
        
            try {
                executor.awaitTermination(5, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            AMPLogManager.info(String.format(Locale.getDefault(), "Inspector %s: Sin actualizaciones", app.getName()));
        }
    
        // Success is reported even when no update file was returned. Entity save errors are only
        // logged, so they do not stop this call either.
        sendOnSuccess(app);
    }
    
    /**
     * Devuelve la url.
     *
     * @param app                {@link ApplicationVersion}
     * @param inspector          {@link ApplicationsInspector}
     * @param resourcesInspector {@link ResourcesInspectorGroup}
     * @param dataMode           Modo de obtención de datos.
     * @param duplicatedVersion  El esquema de la aplicación se encuentra más de una vez.
     * @return {@link String}
     * @throws TokenException Error de token.
     * @throws SoapException  Error de conexión.
     * @throws IOException    Error de IO.
     */
    private String getUpdateFileByApp(ApplicationVersion app,
                                      ApplicationsInspector inspector,
                                      ResourcesInspectorGroup resourcesInspector,
                                      int dataMode,
                                      boolean duplicatedVersion)
            throws TokenException, SoapException, IOException {
        long appId = app.getIdApplication().getLong();
    
        if (Global.isNewerVersionOrEqual(Global.BACKOFFICE_VERSION, "1.14.5.16")) {
            // A stored package record lets a package requested earlier keep being polled instead
            // of being requested again.
            PackageInfo packageInfo = packageStoreManager.getPackageInfo(appId);
            String packageId;
            if (packageInfo == null) {
                packageId = ServiceManager.getUpdateFileKeyByApp(inspector, resourcesInspector,
                        1, 2, true, 0, dataMode, duplicatedVersion);
                packageStoreManager.insertPackageInfo(appId, packageId,
                        PackageUrlStatus.Running.value);
            } else {
                packageId = packageInfo.getGuid();
            }
            AMPLogManager.info(String.format(Locale.getDefault(), "Estado paquete %s: %s", app.getName(), packageId));
        
            GetUpdateFileUrlResponse response = null;
            int notFound = 0;
            // The wait between polls starts at 2 seconds and doubles. When it reaches 10 seconds
            // or more it resets to 2 seconds, so the waits cycle 2, 4, 8, 2, 4, 8 seconds.
            long sleepTime = 2000;
            do {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt stops polling. If it happens before the first poll, response
                    // stays null and an empty string is returned, which the caller treats as "no
                    // update".
                    break;
                }
                response = ServiceManager.getUpdateFileUrl(packageId);
                // The stored status is updated after every poll, so a later run can see how far
                // this package got.
                packageStoreManager.updatePackageInfo(appId, response.getCode());
                sleepTime *= 2;
                if (sleepTime >= 10000) {
                    sleepTime = 2000;
                }
                if (response.getTotal() > 0) {
                    sendOnProgressGetPackage(app, response.getStep(), response.getTotal());
                }
                // The package is requested again only on the first NotFound. A second NotFound
                // ends the loop, because the code is no longer Running, and leads to the exception
                // below.
                if (response.getCode() == PackageUrlStatus.NotFound.value) {
                    // Sólo se vuelve a solicitar el paquete la primera vez que no se encuentra
                    if (notFound++ == 0) {
                        packageStoreManager.deletePackageInfo(appId);
                        packageId = ServiceManager.getUpdateFileKeyByApp(inspector,
                                resourcesInspector, 1, 2, true,
                                0, dataMode, duplicatedVersion);
                        packageStoreManager.insertPackageInfo(appId, packageId,
                                PackageUrlStatus.Running.value);
                        response = ServiceManager.getUpdateFileUrl(packageId);
                    }
                }
            } while (response.getCode() == PackageUrlStatus.Running.value);
        
            // The package record is removed whatever the outcome, so the next run always starts
            // with a fresh request.
            packageStoreManager.deletePackageInfo(appId);
        
            if (response != null) {
                // Any final code other than Success is raised as a SoapException, using the
                // service's message. On Success, the message holds the file location.
                if (response.getCode() != PackageUrlStatus.Success.value) {
                    AMPLogManager.warn(String.format(Locale.getDefault(), "Estado paquete %s: %s - %d %s", app.getName(), packageId, response.getCode(), response.getMessage()));
                    throw new SoapException(new Fault(String.valueOf(response.getCode()),
                            response.getMessage(), null));
                } else {
                    AMPLogManager.info(String.format(Locale.getDefault(), "Estado paquete %s: %s - %d", app.getName(), packageId, response.getCode()));
                    return response.getMessage();
                }
            } else {
                AMPLogManager.warn(String.format(Locale.getDefault(), "Estado paquete %s: %s", app.getName(), packageId));
                return "";
            }
        } else {
            return ServiceManager.getUpdateFileByApp(inspector, resourcesInspector, 1, 2,
                    true, 0, dataMode, duplicatedVersion);
        }
    }
    
    /**
     * Descarga el fichero indicado.
     *
     * @param url      Url.
     * @param out      {@link File}
     * @param app      {@link ApplicationVersion}
     * @param useToken ¿Se usa el token de login?
     * @return {@link File}
     * @throws IOException Error de IO.
     */
    private File downloadFile(String url,
                              File out,
                              ApplicationVersion app,
                              boolean useToken) throws IOException {
        // The Authorization header is added only when useToken is true. Otherwise null is passed
        // and no extra headers are sent.
        HashMap<String, String> data = useToken ? new HashMap<String, String>() {{
            put("Authorization", Global._Token.getToken());
        }} : null;
        return FilesUtil.downloadFile(url, out.getAbsolutePath(),
                (downloadedBytes, fileSize) -> {
            // Progress is a percentage. For example, 512 of 2048 bytes gives 25.0.
            float progress = (downloadedBytes * 100f) / fileSize;
            sendOnProgressDownloadPackage(app, progress);
		}, data);
    }
    
    /**
     * Devuelve un {@link EntityUpdateInspectorBase[]} para cada una de las entidades de la aplicación desk.
     *
     * @param app {@link ApplicationVersion}
     * @return {@link EntityUpdateInspectorBase[]}
     */
    private EntityUpdateInspectorBase[] getEntitiesUpdateInspector(ApplicationVersion app) {
        // An entity with no stored sync date is left out of the inspector array. The array grows
        // by one element per entity that has a date.
        EntityUpdateInspectorBase[] entities = new EntityUpdateInspectorBase[0];
        String lastSynchroDate;
        DefinitionSchema definitionSchema = app.getSchemaVersion().getDefinitionSchema();
        // PRINCIPAL
        EntityWork entityPpal = definitionSchema.getPrincipal();
        long appId = app.getIdApplication().getLong();
        
        lastSynchroDate = getLastSynchroDateForEntity(appId, entityPpal);
        if (lastSynchroDate != null) {
            entities = ArrayUtils.add(entities,
                    getEntityUpdateInspector(definitionSchema, entityPpal, lastSynchroDate));
        }
    
        // HIJAS
        for (EntityWork children : entityPpal.getChildrens()) {
            lastSynchroDate = getLastSynchroDateForEntity(appId, children);
            if (lastSynchroDate != null) {
                entities = ArrayUtils.add(entities,
                        getEntityUpdateInspector(definitionSchema, children, lastSynchroDate));
            }
        }
        // MAESTRAS
        for (EntityVersion entityVersion : definitionSchema.getMasters()) {
            lastSynchroDate = getLastSynchroDateForEntity(appId, entityVersion);
            if (lastSynchroDate != null) {
                entities = ArrayUtils.add(entities,
                        getEntityUpdateInspector(definitionSchema, entityVersion, lastSynchroDate));
            }
        }
        return entities;
    }
    
    /**
     * Devuelve el {@link EntityUpdateInspectorBase} para cada una de las entidades de la aplicación desk.
     *
     * @param definitionSchema      {@link DefinitionSchema}
     * @param entityWork            {@link EntityWork}
     * @param lastSynchroDate       Fecha de última actualización.
     * @return {@link EntityUpdateInspectorBase}
     */
    private EntityUpdateInspectorBase getEntityUpdateInspector(DefinitionSchema definitionSchema,
                                                               EntityWork entityWork,
                                                               String lastSynchroDate) {
        return getEntityUpdateInspector(definitionSchema, entityWork.getEntity(), lastSynchroDate);
    }
    
    /**
     * Devuelve el {@link EntityUpdateInspectorBase} para cada una de las entidades de la aplicación desk.
     *
     * @param definitionSchema      {@link DefinitionSchema}
     * @param entityVersion         {@link EntityVersion}
     * @param lastSynchroDate       Fecha de última actualización.
     * @return {@link EntityUpdateInspectorBase}
     */
    private EntityUpdateInspectorBase getEntityUpdateInspector(DefinitionSchema definitionSchema,
                                                               EntityVersion entityVersion,
                                                               String lastSynchroDate) {
        EntityUpdateInspectorBase entity = new EntityUpdateInspectorBase();
        entity.setId(entityVersion.getIdentity().getLong());
        entity.setVersionId(entityVersion.getIdEntityVersion().getLong());
        entity.setSynchronizationDate(lastSynchroDate);
        
        // Si es Entidad Origen rellenaremos la RowsFilterValue con los ID locales de las filas.
        boolean isSourceEntity = isSourceEntity(definitionSchema, entityVersion);
        // Only entities that appear as the source of a relation send their local primary keys. An
        // empty key list is not sent.
        if (isSourceEntity) {
            String idsLocal = getInPkValues(entityVersion);
            if (!TextUtils.isEmpty(idsLocal)) {
                entity.setRFV(idsLocal);
            }
        }
        
        return entity;
    }
    
    /**
     * Devuelve la fecha de la última sincronización de una entidad de una aplicación específica.
     *
     * @param appId         ID de la aplicación.
     * @param entityVersion {@link EntityVersion}
     * @return {@link String} Fecha de sincronización o {@code null}.
     */
    private String getLastSynchroDateForEntity(long appId, EntityVersion entityVersion) {
        // Se hace conversión de fechas en caso necesario
        String date = LastSynchroDateManager.getLastSynchroDateForEntity(
                String.valueOf(appId), entityVersion.getName());
        return date != null ? convertDateIfNecessary(date) : null;
    }
    
    /**
     * Devuelve la fecha de la última sinrinzación de una entidad de una aplicación específica.
     *
     * @param appId    ID de la aplicación.
     * @param workData {@link EntityWork}
     * @return {@link String} Fecha de sincronización o {@code null}.
     */
    private String getLastSynchroDateForEntity(long appId, EntityWork workData) {
        // Se hace conversión de fechas en caso necesario
        String date = LastSynchroDateManager.getLastSynchroDateForEntity(
                String.valueOf(appId), workData.getEntity().getName());
        return date != null ? convertDateIfNecessary(date) : null;
    }
    
    /**
     * Guarda los recursos de una aplicación desk con ID concreto.
     *
     * @param managerResources  {@link ResourcesManagerNew}
     * @param appId             Identificador de la aplicación.
     * @param resourceApp       {@link PkgResource}
     * @param update            Archivo descargado.
     */
    private void saveAppVersionResources(ResourcesManagerNew managerResources,
                                         long appId,
                                         PkgResource resourceApp,
                                         File update) {
        managerResources.saveApplicationResources(update, appId, resourceApp);
        String mostRecentUpdateDate = resourceApp.getDate();
        
        LastSynchroDateManager.saveLastSynchroDateForResources(
                String.valueOf(appId), null, mostRecentUpdateDate);
    }
    
    /**
     * Guarda los recursos de un layout desk con ID concreto.
     *
     * @param managerResources {@link ResourcesManagerNew}
     * @param appId            ID de la aplicación.
     * @param layoutId         ID del layout.
     * @param resourcesLayout  {@link PkgResource}
     * @param update           Archivo descargado.
     */
    private void saveLayoutResources(ResourcesManagerNew managerResources,
                                     long appId,
                                     long layoutId,
                                     PkgResource resourcesLayout,
                                     File update) {
        managerResources.saveLayoutResources(update, appId, resourcesLayout);
        String mostRecentUpdateDate = resourcesLayout.getDate();
        LastSynchroDateManager.saveLastSynchroDateForResources(String.valueOf(appId),
                String.valueOf(layoutId), mostRecentUpdateDate);
    }
    
    /**
     * Guarda todos los datos de la aplicación desk.
     *
     * @param temporaryDir     Carpeta temporal.
     * @param packageManager   {@link PackageProcessManager}
     * @param app              {@link ApplicationVersion}
     * @param entities         {@link PkgEntity[]}
     * @param threadPoolSize   Número de Threads.
     */
    private void saveDataOnThreadPool(File temporaryDir,
                                      PackageProcessManager packageManager,
                                      ApplicationVersion app,
                                      PkgEntity[] entities,
                                      int threadPoolSize) {
        // Guardar todos los datos de la aplicación
        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(
                threadPoolSize);
        
        int entitiesSize = entities.length;
        for (PkgEntity pkgEntityInfo : entities) {
            executor.execute(() -> {
                try {
                    EntityVersion entityToSave = EntityManager.getEntity(pkgEntityInfo.getId(),
                            app.getSchemaVersion());  // Entidad a guardar.
                    int totalRegSaved = 0;  // Número total de registro guardados.
                    int step = 1;           // Número de bloques del paquete.
                    // The saved date comes from the package entity info, so it moves on with
                    // each package whether or not a block had rows.
                    String lastPackageDate = pkgEntityInfo.getDate();
            
                    sendOnBeginSaveData(app, entityToSave, entitiesSize);
                    PkgEntityResponse pkgEntityData;
                    // Blocks are read from step 1 onward until getEntityData returns null. A block
                    // with no rows is skipped, but the step still advances.
                    do {
                        pkgEntityData = packageManager.getEntityData(pkgEntityInfo.getId(), step);
                        if (pkgEntityData != null && pkgEntityData.getData() != null && pkgEntityData.getData().getData().length > 0) {
                            totalRegSaved += EntityManager.savePkgEntityData(temporaryDir, app.getIdApplication().getLong(), entityToSave, pkgEntityData);
                            sendOnSaveData(app, entityToSave, entitiesSize, pkgEntityData.getRegCount(), totalRegSaved, step);
                        }
                        step++;
                    } while (pkgEntityData != null);
            
                    // Guardar la fecha de última actualización
                    LastSynchroDateManager.saveLastSynchroDateForEntity(
                            app.getIdApplication().getString(), entityToSave.getName(), lastPackageDate);
            
                    sendOnFinishSaveData(app, entityToSave, entitiesSize);
                } catch (Exception e) {
                    // Errors here are only logged. They do not reach onError, and other entities
                    // keep saving.
                    AMPLogManager.error(Global.getStackTraceLog(String.format(Locale.getDefault(), "%s - Entity: %d", "saveData", pkgEntityInfo.getId()), e));
                }
            });
        }
        executor.shutdown();
        try {
            executor.awaitTermination(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Guarda la aplicación obtenida.
     *
     * @param app {@link ApplicationVersion}
     */
    private void saveApplication(ApplicationVersion app) {
        // Guardar fichero de la entidad principal
        String appId = app.getIdApplication().getString();
        EntityVersion entityVersion = app.getSchemaVersion()
                .getDefinitionSchema()
                .getPrincipal()
                .getEntity();
        String dirApp = Path.getApplicationDir(appId);

        try {
            // A failure to write entity.xml is logged but does not stop saving the rest of the
            // application.
            FilesManager.saveObjectToFile(dirApp, "entity.xml", entityVersion);
        } catch (IOException e) {
            AMPLogManager.warn(Global.getStackTraceLog("Guardado del fichero de entidad en local", e));
            e.printStackTrace();
        }

        // Guardar icono de la app
        saveApplicationIcon(app);

        // Guardar fichero del esquema de la aplicación en local y gestionar el alias
        Log.d("Aplicación", "Guardado de aplicación en disco");
        // This runs after saveApplicationIcon has cleared the icon, so the copy on disk has no
        // icon data.
        ApplicationManager.saveAppTodisk(app);
        ApplicationManager.saveAppAlias(mContext, app);
    }
    
    /**
     * Guarda el icono de la aplicación.
     *
     * @param app {@link ApplicationVersion}
     */
    private void saveApplicationIcon(ApplicationVersion app) {
        String appId = app.getIdApplication().getValue().toString();

        // Miramos si tiene Icono la applicación y en caso afirmativo guardamos la información
        String icon = app.getIcon();
        // The icon file is written only when the value is Base64. In every case the icon is then
        // cleared from app.
        if (icon != null && Base64Helper.isBase64Encoded(icon)) {
            DataBlob blob = new DataBlob(appId + ".jpg", icon);
            String fileDir = Global.getClientDir();

            // The file is saved only if the client directory exists or can be created.
            if (FilesUtil.createDirectory(fileDir, false, true)) {
                try {
                    blob.save(fileDir);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Eliminamos la gran información del icono para que ocupe lo mínimo posible
        app.setIcon(null);
    }
    
    /**
     * Crea todas las entidades asociadas a una aplicación desk.
     *
     * @param schemaVersion {@link SchemaVersion}
     */
    public void createAllEntities(SchemaVersion schemaVersion) {
        DatabaseManager manager = Global.getDatabaseManager();
        EntityWork entityPrincipal = schemaVersion.getDefinitionSchema().getPrincipal();

        // Entidad Principal
        manager.createEntity(entityPrincipal.getEntity());
        // Entidades Hijas
        for (EntityWork entityChildren : entityPrincipal.getChildrens()) {
            manager.createEntity(entityChildren.getEntity());
        }
        // Entidades Maestras
        for (EntityVersion entityMaster : schemaVersion.getDefinitionSchema().getMasters()) {
            manager.createEntity(entityMaster);
        }
    }
    
    /**
     * Se ejecuta cuando una aplicación desk inicia proceso de descarga.
     *
     * @param app {@link ApplicationVersion}
     */
    private void sendOnBeginDownloadApp(final ApplicationVersion app) {
        if (mOnProcessDownloadListeners != null && !mOnProcessDownloadListeners.isEmpty()) {
            for (ApplicationDownloadManager.OnProcessDownloadListener processDownloadListener : mOnProcessDownloadListeners) {
                processDownloadListener.onBeginDownloadApp(app);
            }
        }
    }
    
    /**
     * Se ejecuta cuando una aplicación desk finaliza proceso de descarga.
     *
     * @param app {@link ApplicationVersion}
     */
    private void sendOnFinishDownloadApp(final ApplicationVersion app) {
        if (mOnProcessDownloadListeners != null && !mOnProcessDownloadListeners.isEmpty()) {
            for (ApplicationDownloadManager.OnProcessDownloadListener processDownloadListener : mOnProcessDownloadListeners) {
                processDownloadListener.onFinishDownloadApp(app);
            }
        }
    }
    
    /**
     * Se ejecuta cuando el servicio inicia proceso de obtención de url para descargar paquete.
     *
     * @param app {@link ApplicationVersion}
     */
    private void sendOnBeginGetPackage(final ApplicationVersion app) {
        if (mOnProcessDownloadListeners != null && !mOnProcessDownloadListeners.isEmpty()) {
            for (ApplicationDownloadManager.OnProcessDownloadListener processDownloadListener : mOnProcessDownloadListeners) {
                processDownloadListener.onBeginGetPackage(app);
            }
        }
    }
    
    /**
     * Se ejecuta cada vez que el servicio obtiene progreso de generación de url para descargar paquete.
     *
     * @param app   {@link ApplicationVersion}
     * @param step  Número de pasos avanzados.
     * @param total Número de pasos totales.
     */
    private void sendOnProgressGetPackage(final ApplicationVersion app, final int step,
                                          final int total) {
        if (mOnProcessDownloadListeners != null && !mOnProcessDownloadListeners.isEmpty()) {
            for (ApplicationDownloadManager.OnProcessDownloadListener processDownloadListener : mOnProcessDownloadListeners) {
                processDownloadListener.onProgressGetPackage(app, step, total);
            }
        }
    }
    
    /**
     * Se ejecuta cuando el servicio finaliza proceso de obtención de url para descargar paquete.
     *
     * @param app {@link ApplicationVersion}
     */
    private void sendOnFinishGetPackage(final ApplicationVersion app) {
        if (mOnProcessDownloadListeners != null && !mOnProcessDownloadListeners.isEmpty()) {
            for (ApplicationDownloadManager.OnProcessDownloadListener processDownloadListener : mOnProcessDownloadListeners) {
                processDownloadListener.onFinishGetPackage(app);
            }
        }
    }
    
    /**
     * Se ejecuta cuando el servicio inicia proceso de descarga del paquete.
     *
     * @param app {@link ApplicationVersion}
     */
    private void sendOnBeginDownloadPackage(final ApplicationVersion app) {
        if (mOnProcessDownloadListeners != null && !mOnProcessDownloadListeners.isEmpty()) {
            for (ApplicationDownloadManager.OnProcessDownloadListener processDownloadListener : mOnProcessDownloadListeners) {
                processDownloadListener.onBeginDownloadPackage(app);
            }
        }
    }
    
    /**
     * Se ejecuta cada vez que el servicio obtiene progreso en la descarga del paquete.
     *
     * @param app          {@link ApplicationVersion}
     * @param downloadSize Tamaño de la descarga.
     */
    private void sendOnProgressDownloadPackage(final ApplicationVersion app,
                                               final double downloadSize) {
        if (mOnProcessDownloadListeners != null && !mOnProcessDownloadListeners.isEmpty()) {
            for (ApplicationDownloadManager.OnProcessDownloadListener processDownloadListener : mOnProcessDownloadListeners) {
                processDownloadListener.onProgressDownloadPackage(app, downloadSize);
            }
        }
    }
    
    /**
     * Se ejecuta cuando el servicio finaliza proceso de descarga del paquete.
     *
     * @param app {@link ApplicationVersion}
     */
    private void sendOnFinishDownloadPackage(final ApplicationVersion app) {
        if (mOnProcessDownloadListeners != null && !mOnProcessDownloadListeners.isEmpty()) {
            for (ApplicationDownloadManager.OnProcessDownloadListener processDownloadListener : mOnProcessDownloadListeners) {
                processDownloadListener.onFinishDownloadPackage(app);
            }
        }
    }
    
    /**
     * Se ejecuta cuando comienza el proceso de guardado de datos en archivos temporales.
     *
     * @param app        {@link ApplicationVersion}
     * @param entity     {@link EntityVersion}
     * @param totalCount Número de entidades totales.
     */
    private void sendOnBeginSaveData(final ApplicationVersion app,
                                     final EntityVersion entity,
                                     final int totalCount) {
        if (mOnProcessDownloadListeners != null && !mOnProcessDownloadListeners.isEmpty()) {
            for (ApplicationDownloadManager.OnProcessDownloadListener processDownloadListener : mOnProcessDownloadListeners) {
                processDownloadListener.onBeginSaveData(app, entity, totalCount);
            }
        }
    }
    
    /**
     * Se ejecuta cada vez que se guarda un archivo temporal de la aplicación desk.
     *
     * @param app        {@link ApplicationVersion}
     * @param entity     {@link EntityVersion}
     * @param totalCount Número de entidades totales.
     * @param total      Número total de registros.
     * @param totalSaved Número total de registros guardados.
     * @param step       Paso del paquete enviado.
     */
    private void sendOnSaveData(final ApplicationVersion app, final EntityVersion entity,
                                final int totalCount, final int total, final int totalSaved,
                                final int step) {
        if (mOnProcessDownloadListeners != null && !mOnProcessDownloadListeners.isEmpty()) {
            for (ApplicationDownloadManager.OnProcessDownloadListener processDownloadListener : mOnProcessDownloadListeners) {
                processDownloadListener.onSaveData(app, entity, totalCount, total,
                        totalSaved, step);
            }
        }
    }
    
    /**
     * Se ejecuta cuando finaliza el proceso de guardado de datos en archivos temporales.
     *
     * @param app        {@link ApplicationVersion}
     * @param entity     {@link EntityVersion}
     * @param totalCount Número de entidades totales.
     */
    private void sendOnFinishSaveData(final ApplicationVersion app, final EntityVersion entity,
                                      final int totalCount) {
        if (mOnProcessDownloadListeners != null && !mOnProcessDownloadListeners.isEmpty()) {
            for (ApplicationDownloadManager.OnProcessDownloadListener processDownloadListener : mOnProcessDownloadListeners) {
                processDownloadListener.onFinishSaveData(app, entity, totalCount);
            }
        }
    }
    
    /**
     * Se ejecuta cuando la descarga de la aplicación ha sido exitosa.
     *
     * @param app {@link ApplicationVersion}
     */
    private void sendOnSuccess(final ApplicationVersion app) {
        if (mOnDownloadCallbacks != null && !mOnDownloadCallbacks.isEmpty()) {
            for (ApplicationDownloadManager.OnDownloadCallback downloadCallback : mOnDownloadCallbacks) {
                downloadCallback.onSuccess(app);
            }
        }
    }
    
    /**
     * Se ejecuta cuando ocurre algún error en la descarga de la aplicación.
     *
     * @param app       {@link ApplicationVersion}
     * @param exception {@link Exception}
     */
    private void sendOnError(final ApplicationVersion app, final Exception exception) {
        if (mOnDownloadCallbacks != null && !mOnDownloadCallbacks.isEmpty()) {
            for (ApplicationDownloadManager.OnDownloadCallback downloadCallback : mOnDownloadCallbacks) {
                downloadCallback.onError(app, exception);
            }
        }
    }
    
    /**
     * Se ejecuta cuando finaliza la descarga de todas las aplicaciones.
     */
    private void sendOnComplete() {
        if (mOnDownloadCompleteCallback != null) {
            mOnDownloadCompleteCallback.onComplete();
        }
        // All listeners and callbacks are dropped after completion. Callers must register them
        // again before each batch.
        clearCallbacks();
    }
    
    /**
     * Reinicia todos los callback y receptores.
     */
    private void clearCallbacks() {
        if (mOnProcessDownloadListeners != null) {
            if (!mOnProcessDownloadListeners.isEmpty()) {
                mOnProcessDownloadListeners.clear();
            }
            mOnProcessDownloadListeners = null;
        }
        if (mOnDownloadCallbacks != null) {
            if (!mOnDownloadCallbacks.isEmpty()) {
                mOnDownloadCallbacks.clear();
            }
            mOnDownloadCallbacks = null;
        }
        if (mOnDownloadCompleteCallback != null) {
            mOnDownloadCompleteCallback = null;
        }
    }
    
    /**
     * Se realiza una conversión de formato de la fecha solicitada.
     *
     * @param previousDate Fecha a convertir.
     * @return {@link String}
     */
    private String convertDateIfNecessary(String previousDate) {
        String newDate;
        // Dates in dd/MM/yyyy HH:mm:ss form are rewritten as yyyy-MM-ddTHH:mm:ss. The form with 1
        // to 3 millisecond digits keeps its milliseconds.
        if (Regex.validate("^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}$", previousDate)) {
            newDate = DateTime.convertDateTime(previousDate, "dd/MM/yyyy HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss");
        } else if (Regex.validate("^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}\\.\\d{1,3}$", previousDate)) {
            newDate = DateTime.convertDateTime(previousDate, "dd/MM/yyyy HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss.SSS");
        } else {
            // Any other format is returned unchanged.
            newDate = previousDate;
        }
        return newDate;
    }
    
    /**
     * Ordena las aplicaciones desk por su ID de aplicación.
     *
     * @param apps Lista de aplicaciones a reordenar.
     */
    private void reorderApps(ArrayList<ApplicationVersion> apps) {
        Collections.sort(apps, (app1, app2) -> Long.compare(app1.getIdApplication().getLong(),
                app2.getIdApplication().getLong()));
    }
    
    /**
     * Devuelve si una tabla de la aplicación es tabla origen o no.
     *
     * @param definitionSchema {@link DefinitionSchema}
     * @param entityVersion    {@link EntityVersion}
     * @return {@code true} Si es tabla origen, {@code false} en caso contrario.
     */
    private boolean isSourceEntity(DefinitionSchema definitionSchema, EntityVersion entityVersion) {
        boolean isSource = false;
        for (RelationSchema relationSchema : definitionSchema.getRelations()) {
            // Entities are matched by name. One matching relation is enough.
            if (relationSchema.getSourceEntity().equals(entityVersion.getName())) {
                isSource = true;
                break;
            }
        }
        return isSource;
    }
    
    /**
     * Devuelve el valor de todas las PK concatenadas.
     *
     * @param entity {@link EntityVersion}
     * @return PK concatenadas.
     */
    private String getInPkValues(EntityVersion entity) {
        return Global.getDatabaseManager(mContext).getPKValuesConcatenated(entity.getName());
    }
    
    /**
     * Devuelve todas las variables de sistema que tenga la aplicación desk.
     *
     * @param app {@link ApplicationVersion}
     * @return Lista de variables.
     */
    private String[] getSystemVariables(ApplicationVersion app) {
        DefinitionSchema definitionSchema = app.getSchemaVersion().getDefinitionSchema();
        ArrayList<String> varNames = new ArrayList<>();

        // Entidad Principal
        EntityWork principal = definitionSchema.getPrincipal();
        // Filtros de la Entidad Principal
        if (principal.getDefaultFilter() != null) {
            fillSystemVariablesFromFilter(varNames, principal.getDefaultFilter());
        }

        // Entidades Hijas
        for (EntityWork entityChildren : principal.getChildrens()) {
            if (entityChildren.getDefaultFilter() != null) {
                fillSystemVariablesFromFilter(varNames, entityChildren.getDefaultFilter());
            }
        }

        // Entidades Maestras
        for (EntityVersion entityMaster : definitionSchema.getMasters()) {
            if (entityMaster.getDefaultFilter() != null) {
                fillSystemVariablesFromFilter(varNames, entityMaster.getDefaultFilter());
            }
        }

        // Pasamos el AL a Array
        return varNames.toArray(new String[varNames.size()]);
    }
    
    /**
     * Rellena el {@link ArrayList<String>} con las variables de sistema del filtro.
     *
     * @param varNames Lista de variables de sistema.
     * @param filter   {@link FilterGroup}
     */
    private void fillSystemVariablesFromFilter(ArrayList<String> varNames, FilterGroup filter) {
        if (filter == null || filter.getFilters() == null) {
            return;
        }
        for (Filter filtro : filter.getFilters()) {
            String varValue = filtro.getValue();
            if (SystemVariables.isSystemVariable(varValue)) {
                // Each variable name is kept once, even if several filters use it.
                if (!varNames.contains(varValue)) {
                    varNames.add(varValue);
                }
            }
        }
    }
    
    /**
     * Interfaz que escucha y da respuesta al estado del proceso de descarga de aplicaciones desk.
     */
    public interface OnProcessDownloadListener {
        /**
         * Se ejecuta cuando una aplicación desk inicia proceso de descarga.
         *
         * @param app {@link ApplicationVersion}
         */
        void onBeginDownloadApp(final ApplicationVersion app);
    
        /**
         * Se ejecuta cuando una aplicación desk finaliza proceso de descarga.
         *
         * @param app {@link ApplicationVersion}
         */
        void onFinishDownloadApp(final ApplicationVersion app);
    
        /**
         * Se ejecuta cuando el servicio inicia proceso de obtención de url para descargar paquete.
         *
         * @param app {@link ApplicationVersion}
         */
        void onBeginGetPackage(final ApplicationVersion app);
    
        /**
         * Se ejecuta cada vez que el servicio obtiene progreso de generación de url para descargar paquete.
         *
         * @param app   {@link ApplicationVersion}
         * @param step  Número de pasos avanzados.
         * @param total Número de pasos totales.
         */
        void onProgressGetPackage(final ApplicationVersion app, final int step, final int total);
    
        /**
         * Se ejecuta cuando el servicio finaliza proceso de obtención de url para descargar paquete.
         *
         * @param app {@link ApplicationVersion}
         */
        void onFinishGetPackage(final ApplicationVersion app);
    
        /**
         * Se ejecuta cuando el servicio inicia proceso de descarga del paquete.
         *
         * @param app {@link ApplicationVersion}
         */
        void onBeginDownloadPackage(final ApplicationVersion app);
    
        /**
         * Se ejecuta cada vez que el servicio obtiene progreso en la descarga del paquete.
         *
         * @param app          {@link ApplicationVersion}
         * @param downloadSize Tamaño de la descarga.
         */
        void onProgressDownloadPackage(final ApplicationVersion app, final double downloadSize);
    
        /**
         * Se ejecuta cuando el servicio finaliza proceso de descarga del paquete.
         *
         * @param app {@link ApplicationVersion}
         */
        void onFinishDownloadPackage(final ApplicationVersion app);
    
        /**
         * Se ejecuta cuando comienza el proceso de guardado de datos en archivos temporales.
         *
         * @param app        {@link ApplicationVersion}
         * @param entity     {@link EntityVersion}
         * @param totalCount Número de entidades totales.
         */
        void onBeginSaveData(final ApplicationVersion app,
                             final EntityVersion entity,
                             final int totalCount);
    
        /**
         * Se ejecuta cada vez que se guarda un archivo temporal de la aplicación desk.
         *
         * @param app        {@link ApplicationVersion}
         * @param entity     {@link EntityVersion}
         * @param totalCount Número de entidades totales.
         * @param total      Número total de registros.
         * @param totalSaved Número total de registros guardados.
         * @param step       Paso del paquete enviado.
         */
        void onSaveData(final ApplicationVersion app,
                        final EntityVersion entity,
                        final int totalCount,
                        final int total,
                        final int totalSaved,
                        final int step);
    
        /**
         * Se ejecuta cuando finaliza el proceso de guardado de datos en archivos temporales.
         *
         * @param app      {@link ApplicationVersion}
         * @param entity     {@link EntityVersion}
         * @param totalCount Número de entidades totales.
         */
        void onFinishSaveData(final ApplicationVersion app,
                              final EntityVersion entity,
                              final int totalCount);
    }
    
    /**
     * Interfaz que escucha y da respuesta a la ejecución de la descarga de aplicaciones desk. Las respuestas son:
     * <ul>
     *     <li>Exito: se ejecuta cuando ha finalizado con éxito.</li>
     *     <li>Fracaso: se ejecuta cuando ha ocurrido algún tipo de error en la ejecución.</li>
     * </ul>
     */
    public interface OnDownloadCallback {
        /**
         * Se ejecuta cuando la descarga de la aplicación ha sido exitosa.
         *
         * @param app {@link ApplicationVersion}
         */
        void onSuccess(final ApplicationVersion app);
    
        /**
         * Se ejecuta cuando ocurre algún error en la descarga de la aplicación.
         *
         * @param app       {@link ApplicationVersion}
         * @param exception {@link Exception}
         */
        void onError(final ApplicationVersion app, final Exception exception);
    }
    
    /**
     * Interfaz que escucha y da respuesta al estado del proceso de descarga.
     */
    public interface OnDownloadCompleteCallback {
        /**
         * Se ejecuta cuando finaliza la descarga de todas las aplicaciones desk en paralelo.
         */
        void onComplete();
    }
}
