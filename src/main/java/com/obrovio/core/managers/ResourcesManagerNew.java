/*
 * Saves resource packages sent to the device into per-type folders and records each stored file as
 * a database row. Each public save method first deletes rows of the same type under the
 * destination folder whose ids are not in the package, then copies every update on a pool of 10
 * threads and inserts one ResourceRow per copied file. Platform packages first rename their
 * updates from a paths.xml descriptor, keeping only entries for Android, and then drop the
 * descriptor itself. Language packages keep only language.xml updates, each moved under a folder
 * named by its language id. While copying, HTML files get require and cordova script tags inserted
 * before </body>, and __sync.js has $APP_ID replaced by the output folder name, with every input
 * and output path checked to stay inside its root folder.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.text.TextUtils;

import com.obrovio.core.data.pkg.PkgLanguageResource;
import com.obrovio.core.data.pkg.PkgLanguageResourceUpdate;
import com.obrovio.core.data.pkg.PkgResource;
import com.obrovio.core.data.pkg.PkgResourceUpdate;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.util.AMPLogger;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.resources.ResourceFile;
import com.obrovio.data.services.resources.ResourceFilesGroup;
import com.obrovio.sqliteprovider.connectors.internal.ResourceRow;
import com.obrovio.utils.IOUtil;
import com.obrovio.utils.serializer.Serializer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Clase encargada de guardar los recursos que se envían al dispositivo (vista web, imágenes, etc.)
 */
public class ResourcesManagerNew
{
    /**
     * Descriptor of platform packages; it is read to rename the other updates and then removed
     * from the list, so it is never copied or registered.
     */
    private static final String PATHS_FILENAME = "paths.xml";
    /**
     * Only an exact, case-sensitive match on this mime sends a file through script insertion.
     */
    private static final String MIME_HTML = "text/html";
    /**
     * Inserted just before </body> unless the page already mentions require-min.js; its relative
     * paths point two folders above the stored page.
     */
    private static final String SCRIPT_REQUIRE =
            "<script data-main=\"../../lib/deps\" src = \"../../lib/core/vendors/require-min.js\"></script>";
    /**
     * Inserted right after the require script, and only when the page does not already mention
     * cordova.js.
     */
    private static final String SCRIPT_CORDOVA =
            "<script src = \"../../lib/core/vendors/platform/cordova.js\"></script>";

    /*----------------------------------------------------*/
    /* DECLARATIONS AND INSTANTIACION OF COMPONENTS
    /*----------------------------------------------------*/
    private Context mContext;

    /*----------------------------------------------------*/
    /* CONSTRUCTORS
    /*----------------------------------------------------*/
    private ResourcesManagerNew(Context context)
    {
        this.mContext = context;
    }

    /**
     * Builds a new instance on every call; the only state is the context used for database
     * inserts.
     */
    public static ResourcesManagerNew getInstance(Context context)
    {
        ResourcesManagerNew instance = new ResourcesManagerNew(context);
        return instance;
    }

    /*----------------------------------------------------*/
    /* PUBLIC METHODS AND EVENTS
    /*----------------------------------------------------*/
    public boolean savePlatformResources(File sourcePath, PkgResource pkgResource)
        throws FileNotFoundException
    {
        /* Se cambian los nombres de los archivos que se van a guardar */
        changePlatformResources(sourcePath, pkgResource);

        // Must run after changePlatformResources, which looks up paths.xml in the update list;
        // once removed, the descriptor is neither copied nor stored as a row.
        removePathsResource(pkgResource);

        /* Se borran los recursos obsoletos */
        File destino = new File(Path.getDataDir());
        // Cleanup runs before copying and works on rows already stored for this type; any row
        // whose id appears in getAllIds is kept.
        deleteResources(ResourceType.Platform, destino.getPath(), pkgResource.getAllIds());

        /* Se guardan los recursos */
        return saveResourcesOnThreadPool(sourcePath, destino, pkgResource.getResourceUpdates(),
                ResourceType.Platform, 10);
    }

    /**
     * No descriptor step here; changeLanguageResources drops every update not named language.xml,
     * so only those files are copied and registered.
     */
    public boolean saveLanguageResources(File sourcePath, PkgLanguageResource pkgResource)
    {
        /* Se cambian los nombres de los archivos que se van a guardar */
        changeLanguageResources(pkgResource);

        /* Se borran los recursos obsoletos */
        File destino = new File(Path.getLanguageDir());
        deleteResources(ResourceType.Language, destino.getPath(),
                pkgResource.getAllIds());

        /* Se guardan los recursos */
        return saveResourcesOnThreadPool(sourcePath, destino, pkgResource.getResourceUpdates(),
                ResourceType.Language, 10);
    }

    /**
     * Client updates are copied under their given names, with no renaming step.
     */
    public boolean saveClientResources(File sourcePath, PkgResource pkgResource)
    {
        /* Se borran los recursos obsoletos */
        File destino = new File(Global.getClientDir());
        deleteResources(ResourceType.Client, destino.getPath(), pkgResource.getAllIds());

        /* Se guardan los recursos */
        return saveResourcesOnThreadPool(sourcePath, destino, pkgResource.getResourceUpdates(),
                ResourceType.Client, 10);
    }

    /**
     * The last folder name of this destination is what a __sync.js file receives as its $APP_ID,
     * because saveResourceFile uses outputDir.getName().
     */
    public boolean saveApplicationResources(File sourcePath, long applicationId,
                                            PkgResource pkgResource)
    {
        /* Se borran los recursos obsoletos */
        File destino = new File(
                Path.getApplicationDir(String.valueOf(applicationId)));
        deleteResources(ResourceType.Application, destino.getPath(), pkgResource.getAllIds());

        /* Se guardan los recursos */
        return saveResourcesOnThreadPool(sourcePath, destino, pkgResource.getResourceUpdates(),
                ResourceType.Application, 10);
    }

    /**
     * Layout shares the application folder, but deleteResources only loads rows of the given type,
     * so each cleanup leaves the other type's rows alone.
     */
    public boolean saveLayoutResources(File sourcePath, long applicationId,
                                       PkgResource pkgResource)
    {
        /* Se borran los recursos obsoletos */
        File destino = new File(
                Path.getApplicationDir(String.valueOf(applicationId)));
        deleteResources(ResourceType.Layout, destino.getPath(), pkgResource.getAllIds());

        /* Se guardan los recursos */
        return saveResourcesOnThreadPool(sourcePath, destino, pkgResource.getResourceUpdates(),
                ResourceType.Layout, 10);
    }

    /*----------------------------------------------------*/
    /* PRIVATE STATIC METHODS
    /*----------------------------------------------------*/

    private boolean saveResourcesOnThreadPool(final File inputDir, final File outputDir,
                                              final PkgResourceUpdate[] resourceUpdates,
                                              final ResourceType type,
                                              int nThreads) {
        // One task per update on nThreads fixed threads; tasks finish in no set order.
        ThreadPoolExecutor executor =
                (ThreadPoolExecutor) Executors.newFixedThreadPool(nThreads);

        // One-element array so the anonymous tasks can change the shared result; it starts true
        // and any task that catches an IOException sets it to false.
        final boolean[] result = {true};

        for (final PkgResourceUpdate resourceUpdate : resourceUpdates) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                        /* Guardar el archivo */
                    try {
                        // A null return (null update or empty path) means nothing was copied, so
                        // no row is written.
                        final File outputFile = saveResourceFile(inputDir, outputDir,
                                resourceUpdate);
                        /* Guardar el recurso en la BBDD */
                        if (outputFile != null) {
                            // The row stores the update id, the absolute stored path and the type
                            // name; deleteResources later filters by that type and path.
                            final ResourceRow row = new ResourceRow(
                                    resourceUpdate.getId(), outputFile.getAbsolutePath(), type
                                    .name());

                            saveResourceDb(row);
                        }
                    } catch (IOException e) {
                        // A failed file does not stop the other tasks; it only makes the whole
                        // call return false.
                        result[0] = false;
                    }
                }
            });
        }
        /* Indika que no se aceptan más tareas, pero si se finalizan las tareas pendientes de ejecución */
        executor.shutdown();
        try {
            /* Bloquear el thread actual hasta que se hayan terminado de guardar todos los recursos
             * o pasen más de 5 minutos desde que llamó al shutdown */
            executor.awaitTermination(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            // On interruption the trace is printed and the method returns whatever result the
            // tasks have set so far.
            e.printStackTrace();
        }
        return result[0];
    }

    /**
     * Sequential form of saveResourcesOnThreadPool with the same per-update steps and the same
     * false-on-any-IOException result.
     */
    private boolean saveResources(File inputDir, File outputDir, PkgResourceUpdate[]
            resourceUpdates, ResourceType type) {
        boolean result = true;
        for (PkgResourceUpdate resourceUpdate : resourceUpdates) {

            try {
                /* Guardar el archivo */
                final File outputFile = saveResourceFile(inputDir, outputDir, resourceUpdate);
                /* Guardar el recurso en la BBDD */
                if (outputFile != null) {
                    final ResourceRow row = new ResourceRow(
                            resourceUpdate.getId(), outputFile.getAbsolutePath(), type
                            .name());
                    saveResourceDb(row);
                }
            } catch (IOException e) {
                result = false;
            }
        }
        return result;
    }

    private File saveResourceFile(File inputDir, File outputDir, PkgResourceUpdate resourceUpdate)
            throws IOException
    {
        // A null update or an empty path returns null without error, and the caller then stores no
        // row.
        if (resourceUpdate != null && !TextUtils.isEmpty(resourceUpdate.getPath())) {

        /* Generar el archivo con el ruta relativa a path  */
            File inputFile = new File(inputDir, resourceUpdate.getPath().replace("\\", "/"));
            // The name can hold subfolders: a platform rename yields directory + real name, and a
            // language update yields "<languageId>/language.xml".
            File outputfile = new File(outputDir, resourceUpdate.getName());
            // Both canonical paths must stay under their roots; for example a name "../x" resolves
            // outside outputDir, and the IOException thrown makes the caller report false.
            if (!isInsideDirectory(inputDir, inputFile) || !isInsideDirectory(outputDir, outputfile)) {
                throw new IOException("Ruta de recurso fuera de la carpeta: " + resourceUpdate.getName());
            }

            /* Si la carpeta padre no existe, se crea */
            File parentDir = outputfile.getParentFile();
            // mkdirs builds the whole chain, so a nested name such as "3/language.xml" gets its
            // folder created.
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }

            /* Copiar el archivo a la carpeta de recursos dependiendo de su mime */
            if (resourceUpdate.getMime().equals(MIME_HTML)) {
                /* HTML -> añadir los scripts de require y cordova */
                InputStream inputStream = new FileInputStream(inputFile);
                // The helper reads the whole source into memory, so the file stream can be closed
                // before the in-memory copy is saved.
                InputStream is = insertScriptDependencies(inputStream);
                inputStream.close();
                FilesUtil.saveFile(outputfile, is);
                return outputfile;

            } else if (resourceUpdate.getName().equals("__sync.js")) {
                /* __sync.js -> reemplazar el id de la aplicación al url de envío de informacion */
                String applicationId = outputDir.getName();
                InputStream inputStream = new FileInputStream(inputFile);
                InputStream is = insertSyncAppId(inputStream, applicationId);
                inputStream.close();
                FilesUtil.saveFile(outputfile, is);
                return outputfile;
            } else {
                /* Resto de recursos -> Copia directa */
                FilesUtil.copyFile(inputFile, outputfile);
                return outputfile;
            }
        }
        return null;
    }

    private static InputStream insertScriptDependencies(final InputStream streamToInsert)
            throws IOException
    {
        String string = IOUtil.streamToString(streamToInsert);
        StringBuffer page = new StringBuffer(string);

        // end > 0 guards the inserts: with no </body>, or one at index 0, the page is returned
        // unchanged.
        int end = page.indexOf("</body>");

        if (end > 0) {
            if (page.indexOf("require-min.js") == -1) {
                page = page.insert(end, SCRIPT_REQUIRE);
                // Shifting end by the inserted length puts cordova after require; e.g. </body> at
                // 100 places the cordova tag at 100 + SCRIPT_REQUIRE.length().
                end += SCRIPT_REQUIRE.length();
            }

            if (page.indexOf("cordova.js") == -1) {
                page = page.insert(end, SCRIPT_CORDOVA);
            }
        }

        // The edited page is re-encoded with the platform default charset.
        return new ByteArrayInputStream(page.toString().getBytes());
    }

    private static InputStream insertSyncAppId(final InputStream streamToInsert, String appId)
            throws IOException
    {
        String text = IOUtil.streamToString(streamToInsert);
        // Every occurrence of $APP_ID is replaced, not just the first.
        text = text.replace("$APP_ID", appId);

        return new ByteArrayInputStream(text.getBytes());
    }

    private void saveResourceDb(ResourceRow resourceRow)
    {
        // Uses the context-taking getDatabaseManager overload, unlike the other database helpers
        // here.
        Global.getDatabaseManager(mContext).insertResource(resourceRow);
    }

    /**
     * For each update, every descriptor entry listing Android whose resource name equals the
     * update's current name renames it to directory + real name with no separator added; later
     * entries are compared against the new name.
     */
    private void changePlatformResources(File sourcePath, PkgResource pkgResource)
            throws FileNotFoundException
    {
        // A missing descriptor file or one outside sourcePath throws FileNotFoundException up to
        // savePlatformResources.
        ResourceFilesGroup filesGroup = getResourceFilesGroup(sourcePath, getPathsResource(
                pkgResource));
        if (filesGroup != null && filesGroup.getResourceFiles() != null && filesGroup
                .getResourceFiles().size() > 0) {
            PkgResourceUpdate[] resourceUpdates = pkgResource.getResourceUpdates();
            for (int i = 0; i < resourceUpdates.length; i++) {
                for (ResourceFile resourceFile : filesGroup.getResourceFiles()) {

                    if (resourceFile.getPlatforms().contains("Android")) {
                        if (resourceFile.getResourceName().equals(resourceUpdates[i].getName())) {
                            resourceUpdates[i].setName(resourceFile.getDirectory() + resourceFile
                                    .getRealName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first update named exactly paths.xml, or null when there is none or the list is
     * null or empty.
     */
    private PkgResourceUpdate getPathsResource(PkgResource pkgResource)
    {
        if (pkgResource != null && pkgResource.getResourceUpdates() != null && pkgResource
                .getResourceUpdates().length > 0) {
            for (PkgResourceUpdate resource : pkgResource.getResourceUpdates()) {
                if (resource.getName().equals(PATHS_FILENAME)) {
                    return resource;
                }
            }
        }
        return null;
    }

    /**
     * Only the first paths.xml is removed; ArrayUtils.remove returns a new array, which is stored
     * back into the package.
     */
    private void removePathsResource(PkgResource pkgResource)
    {
        if (pkgResource != null && pkgResource.getResourceUpdates() != null && pkgResource
                .getResourceUpdates().length > 0) {
            PkgResourceUpdate[] resourceUpdates = pkgResource.getResourceUpdates();
            int pathsIndex = -1;
            for (int i = 0; i < resourceUpdates.length; i++) {
                if (resourceUpdates[i].getName().equals(PATHS_FILENAME)) {
                    pathsIndex = i;
                    break;
                }
            }

            if (pathsIndex >= 0) {
                pkgResource.setResourceUpdates((PkgResourceUpdate[]) ArrayUtils
                        .remove(resourceUpdates, pathsIndex));
            }
        }
    }

    private ResourceFilesGroup getResourceFilesGroup(
            File sourcePath,
            PkgResourceUpdate pathsResourceUpdate) throws FileNotFoundException {
        // Without a descriptor or with an empty path there is nothing to parse, so null is
        // returned and no renaming happens.
        if (pathsResourceUpdate != null && !TextUtils.isEmpty(pathsResourceUpdate.getPath())) {
            File inputFile = new File(sourcePath, pathsResourceUpdate.getPath().replace("\\", "/"));
            if (!isInsideDirectory(sourcePath, inputFile)) {
                throw new FileNotFoundException("Ruta de recurso fuera de la carpeta: "
                        + pathsResourceUpdate.getPath());
            }
            InputStream is = new FileInputStream(inputFile);
            ResourceFilesGroup result = new ResourceFilesGroup();
            Serializer serializer = new Serializer();
            serializer.fromXML(is);
            // An IOException while closing or deserializing is logged and yields null, which
            // leaves every update name unchanged.
            try {
                is.close();
                result.deserialize(serializer.getPropertyList());
                return result;
            } catch (IOException e) {
                AMPLogger.warn(e.getLocalizedMessage());
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Keeps only language.xml updates and renames each under its language id; e.g. id 3 gives
     * "3/language.xml".
     */
    private void changeLanguageResources(PkgLanguageResource pkgResource)
    {
        if (pkgResource != null && pkgResource.getResourceUpdates() != null && pkgResource
                .getResourceUpdates().length > 0) {
            PkgLanguageResourceUpdate[] resourceUpdates = pkgResource.getResourceUpdates();
            // Indexes are gathered in ascending order and removed in one removeAll call, so no
            // index shifts during removal.
            int[] redundantIndexes = new int[0];
            for (int i = 0; i < resourceUpdates.length; i++) {
                if (resourceUpdates[i].getName().equals("language.xml")) {
                    String newName = resourceUpdates[i].getLanguageId() + "/" + resourceUpdates[i]
                            .getName();
                    resourceUpdates[i].setName(newName);
                } else {
                    redundantIndexes = (int[]) ArrayUtils.add(redundantIndexes, i);
                }
            }

            if (redundantIndexes.length > 0) {
                pkgResource.setResourceUpdates((PkgLanguageResourceUpdate
                        []) ArrayUtils.removeAll(resourceUpdates, redundantIndexes));
            }
        }
    }

    /**
     * Removes stored resources of this type that sit in the given folder or its subfolders and
     * whose id is not in ignoreIds; ids listed there are kept.
     */
    private void deleteResources(ResourceType type, String path, long[] ignoreIds)
    {
        ArrayList<ResourceRow> resourceRows = getResourcesList(type);
        String rutaBase = path;
        for (ResourceRow resource : resourceRows) {
            // Rows anywhere under the base path are considered, including those in subfolders.
            if (isInsideDirectory(new File(rutaBase), new File(resource.getPath()))) {
                // True here means the id is in ignoreIds, so the row and its file are kept.
                boolean deleted = false;
                for (long id : ignoreIds) {
                    if (id == resource.getId()) {
                        deleted = true;
                        break;
                    }
                }
                if (!deleted) {
                    // When the database reports the path as duplicated, the file stays on disk and
                    // only this row is dropped.
                    if (!isResourceDuplicated(resource)) {
                        FilesUtil.deleteFile(resource.getPath());
                        if (type == ResourceType.Platform) {
                            // Platform only: climbs from the file's folder, deleting folders left
                            // empty.
                            deleteEmptyDirectories(new File(resource.getPath()).getParent() + "/");
                        }
                    }
                    // The row is removed by path whether or not the file was deleted.
                    deleteResourceFromDb(resource);

                    AMPLogManager.info(String.format("Recursos - Borrado de recurso - Id: %d Ruta: %s",
                            resource.getId(), resource.getPath()));
                }
            }
        }
    }

    /**
     * A null list from the database becomes an empty one, so the cleanup loop runs zero times.
     */
    private ArrayList<ResourceRow> getResourcesList(ResourceType type)
    {
        ArrayList<ResourceRow> rows = Global.getDatabaseManager().getResourcesList(type.name());
        if (rows != null) {
            return rows;
        } else {
            return new ArrayList<>();
        }
    }

    private void deleteResourceFromDb(ResourceRow resource)
    {
        Global.getDatabaseManager().deleteResourceByPath(resource.getPath());
    }

    private void saveResourceToDB(ResourceRow resource)
    {
        Global.getDatabaseManager().insertResource(resource);
    }

    private boolean isResourceDuplicated(ResourceRow row)
    {
        return Global.getDatabaseManager().isResourceDuplicated(row.getPath());
    }

    /**
     * Deletes the folder when it is empty or holds only .nomedia, then repeats on the parent; it
     * stops at the first folder with other content or at a path that is not a directory.
     */
    private static void deleteEmptyDirectories(String path)
    {

        File directory = new File(path);
        boolean deleted = false;

        if (directory.isDirectory()) {
            String[] children = directory.list();
            if (children.length == 0) {
                deleted = true;
            }

            // The .nomedia file is deleted first; if that fails, the folder is kept and the climb
            // stops.
            if (children.length == 1 && children[0].equals(".nomedia")) {
                File ficheroSinMedia = new File(directory, children[0]);
                deleted = ficheroSinMedia.delete();
            }

            if (deleted) {
                directory.delete();
                deleteEmptyDirectories(directory.getParent());
            }
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing; the separator prefix keeps
     * "/a/app2" from counting as inside "/a/app", and the base itself counts as inside.
     */
    private static boolean isInsideDirectory(File baseDir, File file)
    {
        try {
            String base = baseDir.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so callers reject it.
            return false;
        }
    }

    /*----------------------------------------------------*/
    /* ENUMERATIONS AND INTERFACES
    /*----------------------------------------------------*/
    public enum ResourceType
    {Platform, Client, Layout, Application, Language}
}
