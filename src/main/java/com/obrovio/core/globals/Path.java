/*
 * Builds absolute file-system paths for the app's storage from one mutable root, APP_DIR, plus
 * fixed relative segments. The root starts as the external storage path with an empty app name,
 * and setAppDir replaces it, so that call must come before any getter whose result is stored or
 * used to create files. Most data locations chain through getDataDir, so changing the root moves
 * the data, language, screens, temporary, saved-state, profile, lib and log paths together.
 * Database, client, thumbnail and gallery paths come instead from the Context, Global.getClientDir
 * or the given file.
 */
package com.obrovio.core.globals;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.obrovio.core.util.FilesUtil;

import java.io.File;

public class Path
{
    /**
     * Holds the name passed to setAppDir with slashes removed. It stays empty until then, and
     * getGalleryDir reads empty as a cue to use the package name.
     */
    private static String APP_DIR_NAME = "";
    private static final String DATA_DIR = "Data/";
    private static final String DATABASE_DIR = "Database/";
    private static final String LANGUAGE_DIR = "lang/";
    private static final String DATABASE_NAME = "OBROVIO.sqlite";
    private static final String SCREENS_DIR = "lib/layout/screens/movil/";
    private static final String LIB_DIR = "lib/";
    public static final String BLOBS_DIR_NAME = "blobs/";
    public static final String TMP_DIR = "tmp/";
    public static final String ADDONS_FILE = "addons.xml";
    public static final String SAVED_STATE_DIR = "savedState/";
    public static final String PROFILE_NAME = "profile.js";
    private static final String LOG_DIR = "log/";
    public static final String BLOBS_FIELD_SERVICES_DIR_NAME = "fieldservices";
    public static final String LANGUAGE_FILE = "language.xml";
    public static final String APPLIST_FILE = "appListScreen.html";
    public static final String LOGIN_FILE = "loginScreen.html";
    private static final String THUMBNAIL_DIR = "thumbnails/";

    private static String APP_DIR = FilesUtil.getExternalPath() + getAppDirName();


    public static String getAppDirName()
    {
        return APP_DIR_NAME;
    }

    public static String getAppDir()
    {
        return APP_DIR;
    }

    public static void setAppDir(Context ctx,String appDirName, boolean onlyPrivateDir)
    {
        // Removes every slash, so "/MyApp/" becomes "MyApp". The cleaned name goes both into the
        // field and into the local variable tested below.
        APP_DIR_NAME = appDirName = appDirName.replace("/", "");
        // An empty name, or a request for private storage, points the root at the app-specific
        // external files directory. Both branches end with a slash, so segments such as "Data/"
        // can be appended directly.
        if (TextUtils.isEmpty(appDirName) || onlyPrivateDir)
        {
            APP_DIR = ctx.getExternalFilesDir(null).getPath() + "/";

        }else {
            APP_DIR =FilesUtil.getExternalPath() + APP_DIR_NAME + "/";
        }
    }

    public static String getDataDir()
    {
        return APP_DIR + DATA_DIR;
    }

    /**
     * Uses the Context's internal database location for OBROVIO.sqlite, unlike
     * getExternalDataBaseDir, which sits under APP_DIR.
     */
    public static String getDataBaseDir(Context context){ return context.getDatabasePath(DATABASE_NAME).getParent(); }

    public static String getDataBasePath(Context context){  return context.getDatabasePath(DATABASE_NAME).getPath(); }

    public static String getExternalDataBaseDir(){ return APP_DIR + DATABASE_DIR; }

    public static String getExternalDataBasePath(){ return getExternalDataBaseDir() + DATABASE_NAME; }

    public static String getLanguageDir(){ return getDataDir() + LANGUAGE_DIR; }

    public static String getScreensDir(){  return getDataDir() + SCREENS_DIR; }

    public static String getBlobsDir(String client)
    {
        return String.format("%s%s/%s", Global.getClientDir(), client, BLOBS_DIR_NAME);
    }

    public static String getTemporaryDir()
    {
        return getDataDir() + TMP_DIR;
    }

    public static String getAddonsDir()
    {
        return getDataDir() + ADDONS_FILE;
    }

    public static String getSavedStateDir()
    {
        return getDataDir() + SAVED_STATE_DIR;
    }

    public static String getProfilePath()
    {
        return getDataDir() + LIB_DIR + PROFILE_NAME;
    }

    public static String getApplicationDir(String client)
    {
        return Global.getClientDir() + client + "/";
    }

    public static String getLogDir(){ return getDataDir() + LOG_DIR; }

    public static String getThumbnailDirByPath(String currentPathName){
        File currentFile = new File(currentPathName);
        return currentFile.getParent()+"/"+THUMBNAIL_DIR;
    }

    /**
     * Places the thumbnail in a thumbnails folder beside the source and appends .jpg to the full
     * name: "/a/b/photo.png" gives "/a/b/thumbnails/photo.png.jpg".
     */
    public static String getThumbnailPath(String currentPathName){
        File currentFile = new File(currentPathName);
        return currentFile.getParent()+"/"+THUMBNAIL_DIR+currentFile.getName()+".jpg";
    }

    public static String getBlobsFieldServicesDir(String client)
    {
        return String.format("%s%s/%s/%s", Global.getClientDir(), client, BLOBS_DIR_NAME,BLOBS_FIELD_SERVICES_DIR_NAME);
    }

    public static String getLibDir()
    {
        return getDataDir()+LIB_DIR;

    }

    public static String getGalleryDir(Context context)
    {
        // When setAppDir has set no name, falls back to the package name. The result is the
        // external path, "/DCIM/", the name and a trailing slash.
        String appDirName = getAppDirName();
        if(TextUtils.isEmpty(appDirName)){
            appDirName =  context.getPackageName();
        }
        return String.format("%s/%s/%s/",
                FilesUtil.getExternalPath(),
                Environment.DIRECTORY_DCIM,
                appDirName);
    }
}
