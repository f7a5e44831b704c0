/*
 * Stores application definitions and their aliases on disk and resolves an alias to an application
 * id. Application versions are kept as one XML file per id under the client's application
 * directory. The group's application list is read from apps.xml in the client directory, and
 * aliases live in a JSON map in the app's private files directory. getAppIdByAlias consults the
 * application list first and the alias map second.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.text.TextUtils;

import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.utils.serializer.JsonHelper;
import com.obrovio.webservice.responses.AppVersionListResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ApplicationManager {



    /**
     * Returns null rather than an empty list when apps.xml cannot be read, after logging a
     * warning.
     */
    public static ArrayList<ApplicationVersion> getApplicationsListFromDisk(){

        ArrayList<ApplicationVersion> list;
        String filePath = Global.getClientDir() + "apps.xml";

        try {
            AppVersionListResponse appVersionListResponse = new AppVersionListResponse();
            FilesManager.loadObjectFromFile(filePath, appVersionListResponse);
            list =  appVersionListResponse.getAppVersions();

        } catch (IOException e) {
            AMPLogManager.warn(e.getLocalizedMessage());
            e.printStackTrace();
            list =  null;
        }

        return list;

    }

    /**
     * Writes to the path built from the application's id. A write failure is only logged, and the
     * caller is not told.
     */
    public static void saveAppTodisk(ApplicationVersion appVersion){
        String filePath =  getApplicationPath(appVersion.getIdApplication().getString());

        try {
            FilesManager.saveObjectToFile(filePath,appVersion);
        } catch (IOException ex) {
            AMPLogManager.warn(Global.getStackTraceLog("Guardado de aplicación en disco", ex));
            ex.printStackTrace();
        }
    }

    /**
     * The object is created before loading, so an I/O failure still returns a new, possibly
     * unfilled ApplicationVersion rather than null.
     */
    public static ApplicationVersion loadAppFromDisk(String idApp) {

        ApplicationVersion application = null;
        String filePath =  getApplicationPath(idApp);

        try {
            application = new ApplicationVersion();
            FilesManager.loadObjectFromFile(filePath, application);
        } catch (IOException e) {
            AMPLogManager.warn(e.getLocalizedMessage());
            e.printStackTrace();
        }

        return application;
    }

    public static ApplicationVersion loadAppFromDisk(long idApp) {
        return loadAppFromDisk(String.valueOf(idApp));
    }

    /**
     * Returns the first listed application whose alias matches exactly. Failing that, it returns
     * the id parsed from the alias map, and -1 when neither has the alias.
     */
    public static long getAppIdByAlias(Context context, String alias) {
        // Primero cargamos los aliases desde los archivos.
        // Sirve para apps monoaplicación.
        ArrayList<ApplicationVersion> apps = getApplicationsListFromDisk();
        if (apps != null) {
            for(ApplicationVersion app: apps){
                if (app.getAlias() != null && app.getAlias().equals(alias)) {
                    return app.getIdApplication().getLong();
                }
            }
        }

        // Si no se encuentra en los archivos se busca en el diccionario de alias del usuario.
        // Esto es debido a que los alias de las aplicaciones son independientes al usuario y el
        // archivo de aplicaciones se refresca con cada login con todas las aplicaciones del grupo.
        HashMap<String, String> aliases = loadAppAlias(context);
        if (aliases != null && aliases.containsKey(alias)) {
            return Long.parseLong(aliases.get(alias));
        }

        return -1L;
    }

    public static void saveAppAlias(Context context, ApplicationVersion appVersion) {
        // Skips applications without a layout definition. An empty alias is also ignored below, so
        // only non-empty aliases reach the file.
        if (appVersion.getLayout() == null || appVersion.getLayout().getLayouDefinition() == null) {
            return;
        }

        String alias = appVersion.getLayout().getLayouDefinition().getAlias();
        if (!TextUtils.isEmpty(alias)) {
            try {
                File file = new File(context.getFilesDir(), "appalias.json");
                if (!file.exists()) {
                    file.createNewFile();
                }

                String fileContent = FilesUtil.readTextFile(file);
                // A null parse result is replaced with a new map. Putting an alias that already
                // exists overwrites its id, and the whole map is rewritten on every save.
                HashMap<String, String> aliasMap = JsonHelper.fromJson(fileContent, HashMap.class);
                if (aliasMap == null) {
                    aliasMap = new HashMap<>();
                }

                aliasMap.put(alias, appVersion.getIdApplication().getString());

                String serializedMap = JsonHelper.toJson(aliasMap);
                FilesUtil.saveTextFile(file, serializedMap);
            } catch (IOException ex) {
                AMPLogManager.warn(Global.getStackTraceLog("saveAppAlias", ex));
            }
        }
    }

    /**
     * Carga un diccionario de alias de aplicación.
     */
    public static HashMap<String, String> loadAppAlias(Context context) {
        HashMap<String, String> result = null;

        try {
            File file = new File(context.getFilesDir(), "appalias.json");
            if (file.exists()) {
                String fileContent = FilesUtil.readTextFile(file);
                // Returns null when the file is missing or cannot be read, which getAppIdByAlias
                // treats as having no aliases.
                result = JsonHelper.fromJson(fileContent, HashMap.class);
            }
        } catch (IOException e) {
            AMPLogManager.warn(Global.getStackTraceLog("loadAppAlias", e));
        }

        return result;
    }

    //region private methods
    private static String getApplicationPath(String idApp) {

        // For id 42, this gives the application directory for "42" followed by "42.xml", that is,
        // the client dir plus "42/42.xml".
        return String.format("%s%s.xml",Path.getApplicationDir(idApp),idApp);
    }

    //endregion

}
