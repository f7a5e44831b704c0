/*
 * Downloads UI resources from a web service, writes them as files under a local directory, records
 * each one as a database row by path and type, and removes files and rows that a newer resource
 * list no longer contains. A download run goes from downloadAndStoreResources to a thread pool,
 * where each task fetches one resource by id, checks that its path stays inside the target
 * directory, decodes its base64 content, adds script tags to HTML pages, saves the file and then
 * inserts the row. Logical platform resource names are first turned into real Android paths
 * through the downloaded paths.xml, and language lists are cut down to their language.xml entries.
 */
package com.obrovio.core.managers;

import android.util.Log;

import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.Identifier;
import com.obrovio.data.services.resources.Resource;
import com.obrovio.data.services.resources.ResourceFile;
import com.obrovio.data.services.resources.ResourceFilesGroup;
import com.obrovio.data.services.resources.UILanguageResource;
import com.obrovio.data.services.resources.UIResource;
import com.obrovio.sqliteprovider.connectors.internal.ResourceRow;
import com.obrovio.utils.Base64Util;
import com.obrovio.utils.IOUtil;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.objects.SoapException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ResourcesManager {

    private static final String PATHS_FILENAME = "paths.xml";
    private static final String SCRIPT_REQUIRE = "<script data-main=\"../../lib/deps\" src = \"../../lib/core/vendors/require-min.js\"></script>";
    private static final String SCRIPT_CORDOVA = "<script src = \"../../lib/core/vendors/platform/cordova.js\"></script>";
    private static final String MIME_HTML = "text/html";

    /**
     * Returns true without any work when the list is null or empty; otherwise the result comes
     * from the pool run with ten threads.
     */
    public static boolean downloadAndStoreResources(ResourceType resourceType, ArrayList<UIResource> resourceList, String pathResources) {
        boolean flag = true;

        if (resourceList != null && resourceList.size() > 0) {
            flag = downloadAndStoreResourcesOnThreadPool(resourceType, resourceList, pathResources, 10);
        }
        else {
            AMPLogManager.info("No hay recursos de plataforma para descargar.");
            Log.i("Gestor de recursos", "No hay recursos de plataforma para descargar.");
            flag = true;
        }

        return flag;
    }

    private static boolean downloadAndStoreResourcesOnThreadPool(final ResourceType type, ArrayList<UIResource> resources,
                                                                final String pathResources, int numberofThreads) {
        ThreadPoolExecutor executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(numberofThreads);
        // A one-element array lets the anonymous tasks write a shared flag. Any task that throws
        // sets it to false. A task that finds no network does nothing and leaves the flag as it
        // is.
        final boolean[] result = {true};

        for (final UIResource uiResource : resources) {
            Runnable taskResource = new Runnable() {
                @Override
                public void run() {
                    if (NetworkManager.isNetworkAvailable(Global._Context)) {
                        try {
                            downloadAndStoreResource(uiResource, type, pathResources);
                        }
                        catch (Exception ex) {
                            result[0] = false;
                            AMPLogManager.error(Global.getStackTrace(ex));
                            ex.printStackTrace();
                        }
                    }
                }
            };

            executor.execute(taskResource);
        }

        // shutdown accepts no new tasks, and awaitTermination blocks for up to five minutes while
        // queued downloads finish. The method then returns whatever the flag holds when the wait
        // ends.
        executor.shutdown();
        try {
            executor.awaitTermination(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result[0];
    }

    private static void downloadAndStoreResource(UIResource uiResource, ResourceType type, String pathResources) throws SoapException, IOException, TokenException {
        // Only resources marked as updated are fetched and written; all others are skipped without
        // logging.
        if (uiResource.isUpdate() == true) {
            String baseDir = pathResources;
            // Canonical paths reject names that resolve outside the resource directory. For
            // example, base "/data/res/" and name "../x" resolve to "/data/x", which lacks the
            // "/data/res/" prefix, so an IOException is thrown.
            if (!isInsideDirectory(baseDir, pathResources + uiResource.getName())) {
                throw new IOException("Invalid resource name: " + uiResource.getName());
            }
            // The row keeps the full path, including any subdirectory in the name, together with
            // the enum constant's name as its type.
            ResourceRow row = new ResourceRow(uiResource.getId(), pathResources + uiResource.getName(), type.name());

            AMPLogManager.info(String.format(Locale.ENGLISH, "Recursos - Inicio de descarga de recurso - Id: %d Ruta: %s",
                    row.getId(), row.getPath()));

            // The request carries only the id; the service fills in the name, content and MIME
            // type.
            Resource resource = new Resource("", Identifier.Long(uiResource.getId()), "", "");
            resource = ServiceManager.getResource(resource);

            //Si el nombre del recurso contiene una ruta excepcion (ej. img/recurso.png) modificar la ruta de almacenamiento y el nombre registrado.
            if (uiResource.getName().contains("/")) {
                // Example: pathResources "/r/" and name "img/a.png" give lastIndexOf("/") = 3, so
                // the directory becomes "/r/img" and the stored name becomes "/a.png". The file
                // lands at "/r/img/a.png", the same path recorded in the row.
                pathResources = pathResources + uiResource.getName().substring(0,uiResource.getName().lastIndexOf("/"));
                resource.setNombre(uiResource.getName().substring(uiResource.getName().lastIndexOf("/")));
            }
            // The check runs again after the split, against the original base directory, because
            // the service name or the changed directory could move the target.
            if (resource != null && resource.getNombre() != null
                    && !isInsideDirectory(baseDir, pathResources + resource.getNombre())) {
                throw new IOException("Invalid resource name: " + resource.getNombre());
            }
            // The file is written before the row is inserted, so an exception while saving leaves
            // no row behind.
            saveResourceToFile(pathResources, resource);
            saveResourceToDB(row);

            AMPLogManager.info(String.format("Recursos - Descarga de recurso OK - Id: %d Nombre: %s", uiResource.getId(), uiResource.getName()));
        }
    }

    /**
     * Considers only stored rows of this type whose path starts with pathResources. A row is stale
     * when no entry in newResources has its id.
     */
    public static void deleteResources(ResourceType resourceType, String pathResources, ArrayList<UIResource> newResources) {
        ArrayList<ResourceRow> currentOldResources = getResourcesList(resourceType);
        for (ResourceRow resourceRow: currentOldResources) {
            if (resourceRow.getPath().startsWith(pathResources)) {
                boolean found = false;
                for (UIResource uiResource: newResources){
                    if (uiResource.getId() == (resourceRow.getId())) {
                        found = true;
                        break;
                    }
                }

                if (found == false) {
                    // A file whose path the database reports as duplicated stays on disk, but this
                    // row is still removed.
                    if (isResourceDuplicated(resourceRow) == false) {
                        FilesUtil.deleteFile(resourceRow.getPath());
                        // Only AMPlus resources have their now-empty parent directories cleaned up
                        // the tree.
                        if (resourceType == ResourceType.AMPlus) {
                            String fileParentDir = new File(resourceRow.getPath()).getParent();
                            deleteEmptyDirectories(fileParentDir + "/");
                        }
                    }
                    deleteResourceFromDb(resourceRow);
                    AMPLogManager.info(String.format("Recursos - Borrado de recurso - Id: %d Ruta: %s", resourceRow.getId(), resourceRow.getPath()));
                }
            }
        }
    }

    /**
     * Translates logical resource names into the Android directory and file name listed in
     * paths.xml. Returns null on empty input or a missing, unreadable (not downloaded) or empty
     * paths.xml. Resources not listed there are dropped.
     */
    public static ArrayList<UIResource> getRealPlatformResources(ArrayList<UIResource> resources) {
        ArrayList<UIResource> uiResources = null;
        if (resources != null && resources.size() > 0) {
            Resource pathResource = getPathsResource(resources);
            if (pathResource != null) {
                ResourceFilesGroup group =  getResourceFilesGroup(pathResource);
                if (group != null && group.getResourceFiles() != null && group.getResourceFiles().size() > 0) {
                    uiResources = new ArrayList<>();
                    for (UIResource r: resources) {
                        for (ResourceFile rf: group.getResourceFiles()) {
                            // Each resource is checked against every Android entry, so a name
                            // listed twice adds two results. Directory and real name are joined
                            // without adding a separator.
                            if (rf.getPlatforms().contains("Android")) {
                                if (rf.getResourceName().equals(r.getName()))
                                    uiResources.add(new UIResource(r.getId(), rf.getDirectory() + rf.getRealName(), r.isUpdate()));
                            }
                        }
                    }
                }
            }
        }
        return uiResources;
    }

    /**
     * Returns null for null or empty input. Otherwise it returns a list with only the language.xml
     * entries, each at "<languageId>/language.xml"; for example, language id 3 gives
     * "3/language.xml".
     */
    public static ArrayList<UIResource> getLanguageResources(ArrayList<UILanguageResource> uiLanguageResources) {
        ArrayList<UIResource> uiResources = null;
        if (uiLanguageResources != null && uiLanguageResources.size() > 0) {
            uiResources = new ArrayList<>();
            //Solo se descarga el archivo language.xml
            for (UILanguageResource uiLanguageResource: uiLanguageResources) {
                if (uiLanguageResource.getName().equals("language.xml")){
                    String path = String.valueOf(uiLanguageResource.getLanguageId()) + "/" + uiLanguageResource.getName();
                    uiResources.add(new UIResource(uiLanguageResource.getId(), path, uiLanguageResource.isUpdate()));
                }
            }
        }
        return uiResources;
    }

    private static void saveResourceToFile(String pathResources, Resource r) throws IOException {
        // If the directory cannot be created, nothing is written and no exception is raised.
        if (FilesUtil.createDirectory(pathResources, false, true)) {
            if (r != null && r.getFichero() != null) {
                Log.d("Recurso", r.getNombre());
                // The resource content arrives as base64 and is decoded into a stream here.
                InputStream is = Base64Util.base64ToStream(r.getFichero());

                //implementacion especial para el html
                if (r.getMime().equals(MIME_HTML)) {
                    is = insertScriptDependencies(is);
                }
                FilesUtil.saveFile(pathResources + r.getNombre(), is);

                // Closes whichever stream was saved, which may be the rebuilt HTML stream.
                is.close();
            }
        }
    }

    private static InputStream insertScriptDependencies(InputStream inputStream) throws IOException {
        String htmlContent = IOUtil.streamToString(inputStream);
        StringBuffer html = new StringBuffer(htmlContent);

        // The tags go in only when "</body>" is found after position 0.
        int indexBody = html.indexOf("</body>");
        if (indexBody > 0) {
            inputStream.close();
            if (html.indexOf("require-min.js") == -1) {
                // The require tag goes in first, and the index moves past it so the cordova tag
                // follows it. Both end up directly before "</body>". For example, with the body
                // tag at 100, the cordova tag starts at 100 plus the require tag's length.
                html = html.insert(indexBody, SCRIPT_REQUIRE);
                indexBody += SCRIPT_REQUIRE.length();
            }
            if (html.indexOf("cordova.js") == -1) {
                html = html.insert(indexBody, SCRIPT_CORDOVA);
            }
            // getBytes uses the platform default charset to encode the rebuilt page.
            inputStream = new ByteArrayInputStream(html.toString().getBytes());
        }
        else {
            // Without a usable body tag, the original stream is reset and returned instead of a
            // rebuilt one.
            inputStream.reset();
        }

        return inputStream;
    }

    private static ArrayList<ResourceRow> getResourcesList(ResourceType type) {
        ArrayList<ResourceRow> oldResources = Global.getDatabaseManager().getResourcesList(type.name());
        // A null result from the database becomes an empty list, so callers can loop without a
        // null check.
        return (oldResources != null) ? oldResources : new ArrayList<ResourceRow>();
    }

    private static void deleteResourceFromDb(ResourceRow resource) {
        Global.getDatabaseManager().deleteResourceByPath(resource.getPath());
    }

    private static void saveResourceToDB(ResourceRow resource) {
        Global.getDatabaseManager().insertResource(resource);
    }

    private static boolean isResourceDuplicated(ResourceRow resource) {
        return Global.getDatabaseManager().isResourceDuplicated(resource.getPath());
    }

    /**
     * Fetches the first entry named paths.xml that the service returns. Service errors are
     * printed, and the loop goes on to any later entry with that name. Returns null when no fetch
     * succeeds.
     */
    private static Resource getPathsResource(ArrayList<UIResource> resources) {
        if (resources != null) {
            for (UIResource uiResource: resources){
                if (uiResource.getName().equals(PATHS_FILENAME)) {
                    try {
                        return ServiceManager.getResource(new Resource("", Identifier.Long(uiResource.getId()), "", ""));
                    } catch (TokenException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (SoapException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Decodes the base64 XML, parses it into a property list and fills a ResourceFilesGroup from
     * it. Returns null when there is no content or closing the stream throws.
     */
    private static ResourceFilesGroup getResourceFilesGroup(Resource r) {
        if (r != null && r.getFichero() != null) {
            InputStream is = Base64Util.base64ToStream(r.getFichero());
            ResourceFilesGroup group = new ResourceFilesGroup();
            Serializer ser = new Serializer();
            ser.fromXML(is);
            try {
                is.close();
                group.deserialize(ser.getPropertyList());
                return group;
            } catch (IOException e) {
                AMPLogManager.warn(e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Adding a trailing separator stops "/data/res2" from passing as inside "/data/res". A target
     * equal to the base itself returns false.
     */
    private static boolean isInsideDirectory(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * The path is expected to end in a separator, since child paths are built by plain
     * concatenation. A directory is removed when it is empty or holds only ".nomedia", and then
     * its parent is checked in turn.
     */
    private static void deleteEmptyDirectories(String Path) {
        File f = new File(Path);
        if (f.isDirectory()) {
            String [] files = f.list();
            //Si el directorio no tiene archivos permitir borrado del directorio
            boolean deleted = (files.length == 0)? true: false;
            //Si el directorio tiene solo 1 archivo y se llama .nomedia borrar tambien el archivo.
            if (files.length == 1 && files[0].equals(".nomedia")) {
                String file = Path + files[0];
                deleted = new File(file).delete();
            }

            if (deleted) {
                f.delete();
                deleteEmptyDirectories(f.getParent());
            }
        }
    }

    /**
     * The constant's name() is the type string stored in resource rows and used to query them.
     */
    public enum ResourceType {
        AMPlus, Client, Layout, Application, Language
    }

}
