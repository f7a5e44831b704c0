/*
 * Exposes a SendData Cordova action that pushes local data to the server through SynchroManager.
 * The action runs on the thread pool and takes no argument (send everything), a single entity
 * name, or an array of names. Named entities are all checked against the current schema version
 * before any is sent, and master entities are skipped. Sends for named entities run under a lock
 * shared by every instance of the class, and getError maps failures to codes that tell network,
 * server and unknown-entity errors apart.
 */
package com.obrovio.core.plugins;

import android.util.Log;

import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.EntityManager;
import com.obrovio.core.managers.SynchroManager;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.webservice.objects.SoapException;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGSynchroPlugin extends BasePlugin
{
    /**
     * Static, so syncSend calls for named entities never overlap across plugin instances; the
     * send-all path does not take this lock.
     */
    private static final Object mLock = new Object();

    /**
     * Executa o método SendData do plugin no Cordova.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        this.callbackContext = callbackContext;

        Log.d("Plugin", action);
        try {
            if (action.equals("SendData")){
                sendData(action, args, callbackContext);
                return true;
            }

            return false;
        }  catch (Exception e) {
            error(callbackContext, action, e);
            return false;
        }
    }

    private void sendData(final String action, final JSONArray args, final CallbackContext callbackContext){
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try
                {
                    if (args.length() > 0){
                        JSONArray entities = args.optJSONArray(0);
                        // A JSON array becomes the list of names; any other value is read as a
                        // single name, e.g. "A" becomes {"A"}.
                        String[] entityNames = entities != null ? getStringArray(entities) : new String[]{ args.getString(0) };
                        sendData(callbackContext, entityNames);
                    } else {
                        sendData(callbackContext);
                    }
                }
                catch (Exception e)
                {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void sendData(CallbackContext callbackContext, String[] entityNames) throws JSONException {
        // An empty array arrives here with length 0 and gets error 100.
        if (entityNames != null && entityNames.length > 0) {
            try {
                // Every name is checked first, so one unknown name fails the call before anything
                // is sent.
                checkEntityNames(entityNames);

                for (String entityName : entityNames) {
                    // Master entities are skipped without error.
                    if (!isMasterEntity(entityName)) {
                        EntityVersion entity = getEntity(entityName);

                        synchronized (mLock) {
                            SynchroManager.syncSend(getActivity().getApplicationContext(), entity);
                        }
                    }
                }

                callbackContext.success();

            } catch (Exception e) {
                // Entities sent before a failure stay sent; the error describes only the failure
                // that stopped the loop.
                JSONObject error = getError(e);
                logError("SendData", error.getString("errorMessage"));
                callbackContext.error(error);
            }
        } else {
            sendErrorResponse(callbackContext, SynchroError.MissingEntities.value, "No entities set");
        }
    }

    private void sendData(CallbackContext callbackContext) throws JSONException {
        try {
            // Without names, SynchroManager decides what to send, and there is no entity check or
            // lock.
            SynchroManager.syncSend(getActivity().getApplicationContext());

            callbackContext.success();

        } catch (Exception e) {
            JSONObject error = getError(e);
            logError("SendData", error.getString("errorMessage"));
            callbackContext.error(error);
        }
    }


    private void checkEntityNames(String[] entityNames) throws EntityNotFoundException {
        if (entityNames != null && entityNames.length > 0) {
            for (String entityName : entityNames){
                if (!checkIfEntityExists(entityName)){
                    throw new EntityNotFoundException(entityName);
                }
            }
        }
    }

    /**
     * All entity lookups use the schema version of the running app.
     */
    private boolean checkIfEntityExists(String entityName) {
        return EntityManager.checkIfEntityExists(entityName, Global._App.getSchemaVersion());
    }

    private boolean isMasterEntity(String entityName){
        return EntityManager.getEntityType(entityName, Global._App.getSchemaVersion()) == EntityManager.EntityType.Master;
    }

    private EntityVersion getEntity(String name){
        return EntityManager.getEntity(name, Global._App.getSchemaVersion());
    }

    private String[] getStringArray(JSONArray array) throws JSONException {
        int length = array.length();
        String[] strings = new String[length];
        for(int i = 0; i < length; i++){
            strings[i] = array.getString(i);
        }

        return strings;
    }

    /**
     * Maps exception types to codes: IOException 102, SoapException 103, EntityNotFoundException
     * 101, and anything else the generic code. A null message is replaced by the class name, e.g.
     * a NullPointerException with no message reports NullPointerException.
     */
    private JSONObject getError(Exception e) throws JSONException {
        int code = CommonError.GenericError.value;
        String message = e.getMessage();

        if (e instanceof IOException){
            // Device não possui acesso a internet
            code = SynchroError.ConnectionError.value;
        } else if (e instanceof SoapException){
            // Servidor retornou uma mensagem de erro
            code = SynchroError.ServerError.value;
        } else if (e instanceof EntityNotFoundException){
            // Entidade não encontrada
            code = SynchroError.EntityNotFound.value;
        }

        if (message == null){
            message = e.getClass().getSimpleName();
        }

        return getErrorResponse(code, message);
    }

    /**
     * SendData error codes; they share the numeric range 100 and up with the other plugins' own
     * enums.
     */
    private enum SynchroError {
        MissingEntities(100), EntityNotFound(101), ConnectionError(102), ServerError(103);

        protected int value;

        private SynchroError(int value) {
            this.value = value;
        }
    }

    /**
     * Thrown by checkEntityNames with the unknown name as its message, which getError passes on to
     * the caller.
     */
    private class EntityNotFoundException extends Exception{
        public EntityNotFoundException() {
        }

        public EntityNotFoundException(String message) {
            super(message);
        }
    }
}
