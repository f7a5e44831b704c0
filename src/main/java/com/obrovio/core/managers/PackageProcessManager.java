package com.obrovio.core.managers;

import android.content.Context;
import android.text.TextUtils;

import com.obrovio.core.data.pkg.Package;
import com.obrovio.core.data.pkg.PkgApplication;
import com.obrovio.core.data.pkg.PkgEntity;
import com.obrovio.core.data.pkg.PkgEntityResponse;
import com.obrovio.core.data.pkg.PkgLanguageResource;
import com.obrovio.core.data.pkg.PkgLayout;
import com.obrovio.core.data.pkg.PkgResource;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.utils.serializer.JsonHelper;

import java.io.File;
import java.io.IOException;

/**
 * Reads an unpacked package. process() must run first; every getter checks mPackage or mDir and
 * throws PackageNotProcessedException until it has.
 */
public class PackageProcessManager {

    File mDir;
    Package mPackage;
    Context mContext;
    private static String METADATA_FILE_NAME = "metadata.json";

    PackageProcessManager(Context context) {
        mContext = context;
    }

    /**
     * Always returns a fresh instance, so the processed state is never shared between callers.
     */
    public static PackageProcessManager getInstance(Context context) {
        return new PackageProcessManager(context);
    }

    /**
     * Processes the package and places all its contents in the provided directory
     *
     * @param destinationFolder Directory where the package will be decompressed
     * @param file              File pointing to the compressed package
     */
    public void process(File destinationFolder, File file) throws IOException, PackageNotProcessedException {
        if (destinationFolder == null)
            throw new NullPointerException("Directory cannot be null");

        // mDir is set before decompressing so loadPackage can resolve metadata.json against it. If
        // decompress throws, mDir stays set but mPackage does not.
        mDir = destinationFolder;
        FilesManager.decompress(destinationFolder, file);
        mPackage = loadPackage();
    }

    /**
     * Returns the resources that constitute the platform or core
     *
     * @return Object that represents the package resources
     */
    public PkgResource getPlatformResources() throws PackageNotProcessedException {
        if (mPackage == null) throw new PackageNotProcessedException();
        return mPackage.getPlatformResources();
    }

    /**
     * Returns the resources that constitute the languages
     * @return The resources that constitute the languages of the application
     * @throws PackageNotProcessedException if the package has not been processed
     */
    public PkgLanguageResource getLanguageResources() throws PackageNotProcessedException {
        if (mPackage == null) throw new PackageNotProcessedException();
        return mPackage.getLanguageResources();
    }

    /**
     * Returns the resources that constitute the client
     * @return The resources that constitute the client of the application
     * @throws PackageNotProcessedException if the package has not been processed
     */
    public PkgResource getClientResources() throws PackageNotProcessedException {
        if (mPackage == null) throw new PackageNotProcessedException();
        return mPackage.getClientResources();
    }

    /**
     * Returns the resources that constitute the given application
     *
     * @param applicationId Application version ID
     * @return the resources that constitute the given application, null if the application does not exists
     */
    public PkgResource getApplicationResources(long applicationId) throws PackageNotProcessedException {
        if (mPackage == null) throw new PackageNotProcessedException();
        // Matches on the application version ID, not an application ID. The first match wins.
        for (PkgApplication app :
                mPackage.getApplications()) {
            if (app.getVersionId() == applicationId) return app.getResources();
        }
        return null;
    }

    /**
     * Returns the resources that constitute the given layout
     *
     * @param layoutId Layout ID
     * @return the resources that constitute the given layout, null if the layout does not exists
     */
    public PkgResource getLayoutResources(long layoutId) throws PackageNotProcessedException {
        if (mPackage == null) throw new PackageNotProcessedException();
        for (PkgLayout app :
                mPackage.getLayouts()) {
            if (app.getId() == layoutId) return app.getResources();
        }
        return null;
    }

    /**
     * Gets all the entities of this package
     *
     * @return an Array of type PkgEntity that contains all the entities
     */
    public PkgEntity[] getEntities() throws PackageNotProcessedException {
        if (mPackage == null) throw new PackageNotProcessedException();
        return mPackage.getEntities();
    }

    /**
     * Returns the data of a determined entity,
     * If the entity has some data it will be returned parsed, otherwise it returns null
     *
     * @param entityId Entity Id
     * @return the parsed entity data, or null if the entity has no data
     */
    public PkgEntityResponse getEntityData(long entityId) throws PackageNotProcessedException, IOException {
        return loadEntityData(entityId);
    }

    /**
     * Returns a page of the entity data
     *
     * @param entityId   The Id of the entity
     * @param pageNumber The page number we want to retrieve
     * @return the parsed page data, or null if the page does not exist
     */
    public PkgEntityResponse getEntityData(long entityId, int pageNumber) throws PackageNotProcessedException, IOException {
        return loadEntityData(entityId, pageNumber);
    }

    /**
     * Returns the number of pages of a determinate entity
     *
     * @param entityId Entity Id
     * @return Number of pages of the entity
     */
    public int getPagesCount(long entityId) throws PackageNotProcessedException {
        // Checks mDir, while getEntities below checks mPackage, so either missing state throws.
        if (mDir == null) throw new PackageNotProcessedException();
        PkgEntity[] entities = getEntities();
        if (entities != null && entities.length > 0) {
            for (PkgEntity item: entities) {
                if (item.getId() == entityId && item.getPath() != null) {
                    // Entity paths may use backslash separators; they are normalised to forward
                    // slashes before resolving under mDir.
                    File file = new File(mDir, item.getPath().replace("\\", "/"));
                    // Each file in the entity directory is taken as one page. A missing directory
                    // gives 0 pages.
                    return file.exists() ? file.listFiles().length : 0;
                }
            }
        }
        return 0;
    }

    /**
     * Loads the Package Metadata file and returns the parsed object
     *
     * @return Package Object
     */
    private Package loadPackage() throws IOException, PackageNotProcessedException {
        if (mDir == null) throw new PackageNotProcessedException();
        File f = new File(mDir, METADATA_FILE_NAME);
        // The whole metadata file is read into memory and parsed into a Package.
        String json = FilesUtil.readTextFile(f);
        return JsonHelper.fromJson(json, Package.class);
    }

    /**
     * Loads an entity data from a Json file and returns it parsed
     *
     * @param entityId Entity Id
     * @return Entity Data Object
     */
    private PkgEntityResponse loadEntityData(long entityId) throws PackageNotProcessedException, IOException {
        if (mDir == null) throw new PackageNotProcessedException();
        PkgEntity[] entities = getEntities();
        if (entities != null && entities.length > 0) {
            for (PkgEntity item : entities) {
                // An empty or null path is skipped, so a later entity with the same ID could still
                // match.
                if (item.getId() == entityId && !TextUtils.isEmpty(item.getPath())) {
                    File f = new File(mDir, item.getPath().replace("\\", "/"));
                    if (f.exists()) {
                        String json = FilesUtil.readTextFile(f);
                        return JsonHelper.fromJson(json, PkgEntityResponse.class);
                    }
                    // A matching entity whose file is absent gives null, without searching
                    // further.
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Loads a page of the entity data
     *
     * @param entityId   The Id of the entity
     * @param pageNumber The page number we want to retrieve
     * @return the parsed page data, or null if the page does not exist
     */
    private PkgEntityResponse loadEntityData(long entityId, int pageNumber) throws PackageNotProcessedException, IOException {
        if (mDir == null) throw new PackageNotProcessedException();
        PkgEntity[] entities = getEntities();
        if (entities != null && entities.length > 0) {
            for (PkgEntity item: entities) {
                // Only null paths are skipped here; an empty path would resolve to "/<page>" under
                // mDir.
                if (item.getId() == entityId && item.getPath() != null) {
                    // Pages are files named by their number inside the entity directory, e.g. path
                    // "data\\5" and page 2 give "data/5/2".
                    File f = new File(mDir, item.getPath().replace("\\", "/").concat("/" + String.valueOf(pageNumber)));
                    if (f.exists()) {
                        String json = FilesUtil.readTextFile(f);
                        return JsonHelper.fromJson(json, PkgEntityResponse.class);
                    }
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * This is an inner, non-static class, so it can only be created through a manager instance.
     */
    public class PackageNotProcessedException extends Exception {
        public PackageNotProcessedException() {
            super("Package is not processed, call process() first");
        }
    }
}
