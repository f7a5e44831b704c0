/*
 * Cordova plugin behind the login screen: it signs a user in online or offline, returns remembered
 * credentials to the form, opens the settings screen and updates the remember-credentials flag.
 * Each action is dispatched from execute onto the Cordova thread pool and answers through its
 * CallbackContext. An online login runs as an AsyncTask that the pool thread waits on, so a
 * cancellable progress dialog can stop it. If the signed-in user or client differs from the stored
 * one, the user confirms, pending data is optionally sent, and the old user's data is wiped. After
 * that, user, tracking and configuration data are fetched. Shared state lives in Global,
 * preferences and the local database.
 */
package com.obrovio.core.plugins;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.obrovio.core.R;
import com.obrovio.core.activities.RenewPasswordActivity;
import com.obrovio.core.activities.settings.SettingsActivity;
import com.obrovio.core.data.html.CheckField;
import com.obrovio.core.data.html.Components;
import com.obrovio.core.data.html.PasswordField;
import com.obrovio.core.data.html.ScreenDefinition;
import com.obrovio.core.data.html.TextField;
import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.fcm.FcmRegistrationIntentService;
import com.obrovio.core.globals.AppSettings;
import com.obrovio.core.globals.Crashlytics;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.SoapExceptionHelper;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.AppSettingsManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.EntityManager;
import com.obrovio.core.managers.FilesManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.NetworkManager;
import com.obrovio.core.managers.PackageSenderManager;
import com.obrovio.core.managers.PackageStoreManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.managers.SynchroManager;
import com.obrovio.core.managers.SystemTimeManager;
import com.obrovio.core.managers.TrackingManager;
import com.obrovio.core.push.PushManager;
import com.obrovio.core.sso.SSOConfiguration;
import com.obrovio.core.threads.SendDeviceInfoThread;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.data.services.users.User;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.utils.serializer.JsonHelper;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.responses.UserConfigResponse;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"ConstantConditions", "deprecation"})
public class PGLoginPlugin extends BasePlugin {
    // Tag string for this plugin; the log calls below pass literal tags rather than this field.
    final String TAG = "PGLoginPlugin";

    final String STORED_CREDENTIALS_PREFERENCE = "storedCredentials";
    // Preference key for the remember flag: processLogin writes the checkbox value,
    // changeRememberCredentials only ever writes false, and getCredentials reads it to decide
    // whether to prefill the form.
    final String REMEMBER_CREDENTIALS_PREFERENCE = "rememberCredentials";

    public PGLoginPlugin() {
    }

    // Each known action hands its work to a helper that queues it on the thread pool and returns
    // true at once, so results arrive later through the callback. Unknown actions return false. An
    // exception thrown while dispatching is reported through error() and also ends in false.
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d("Plugin", action);
        try {
            if (action.equals("checkLogin")) {
                processLogin(action, args, callbackContext);
                return true;
            } else if (action.equals("OpenConfiguration")) {
                openConfiguration(action, args, callbackContext);
                return true;
            } else if (action.equals("GetCredentials")) {
                getCredentials(action, args, callbackContext);
                return true;
            } else if (action.equals("ChangeRememberCredentials")) {
                changeRememberCredentials(action, args, callbackContext);
                return true;
            }
        } catch (Exception ex) {
            this.error(callbackContext, action, ex);
        }
        return false;
    }

    // The JSON form in args[0] gives login, password, client and remember, in that index order. A
    // default client replaces the typed client. With SSO support, the SSO instance supplies the
    // credentials and only the client index is passed to it. The remember flag is stored before
    // the login attempt, so it persists whatever the outcome. Any exception, including one raised
    // inside the login flow, goes to error().
    private void processLogin(final String action, final JSONArray args, final CallbackContext callbackContext) {
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                if (args.length() > 0) {
                    try {
                        String obj = args.getString(0);
                        showProgressDialog(LanguageManager.getText("AuthenticationTitle"),LanguageManager.getText("AuthenticationMessage"));

                        ScreenDefinition definition = JsonHelper.fromJson(obj,ScreenDefinition.class);

                        // login, password, client, remember
                        String[] params = getLoginParams(definition.getComponents());

                        Credentials credentials;

                        if (!TextUtils.isEmpty(Global._DefaultClient)) {
                            params[2] = Global._DefaultClient;
                        }

                        if (SSOConfiguration.INSTANCE.isSsoSupported(getActivity())) {
                            credentials = SSOConfiguration.INSTANCE.getSsoInstance().getCredentials(params[2]);
                        } else {
                            credentials = new Credentials(params[0], params[1], params[2]);
                        }

                        // parseBoolean yields true only for "true" in any case; a missing checkbox
                        // leaves "" and so false.
                        boolean rememberCredentials = Boolean.parseBoolean(params[3]);

                        PreferencesManager.putBooleanPreference(getActivity(), REMEMBER_CREDENTIALS_PREFERENCE, rememberCredentials);

                        PluginResult pluginResult = processLogin(credentials);

                        callbackContext.sendPluginResult(pluginResult);
                    } catch (Exception ex) {
                        error(callbackContext, action, ex);
                    }
                } else {
                    sendInsuficientParams(callbackContext);
                }
            }
        });
    }

    // Returns ERROR when any field is empty. A non-empty login, password and client first try the
    // server, unless the loginOffline preference is set or there is no network. In that case the
    // local database is checked instead. In both branches the system UTC date is then fetched in
    // the background, and the progress dialog is closed before returning. Exceptions from the
    // post-login steps, such as downloading the current user, are not caught here and reach the
    // caller.
    @SuppressWarnings({"WrongConstant", "deprecation"})
    private PluginResult processLogin(Credentials credentials) throws Exception {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);

        String login = credentials.getLogin();
        String password = credentials.getPassword();
        String customerName = credentials.getClient();

        if (!login.equals("") && !password.equals("") && !customerName.equals("")) {
            if (!PreferencesManager.getBooleanPreference(getActivity(), "loginOffline", false) && NetworkManager.isNetworkAvailable(getActivity())) {
                // doLogin blocks this pool thread until the LoginTask finishes. Its checked
                // exceptions are sorted into specific results below.
                try {
                    AMPLogManager.info("Login - Inicio de autenticación: " + credentials.getLogin() + "/*/" + credentials.getClient());

                    doLogin(credentials);

                    AMPLogManager.info("Login - Autenticación satisfactoria");
                } catch (InterruptedException e) {
                    dismissProgressDialog();
                    return new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                } catch (ExecutionException e) {
                    dismissProgressDialog();
                    return new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                } catch (CancellationException e) {
                    dismissProgressDialog();
                    return new PluginResult(PluginResult.Status.NO_RESULT);
                } catch (Exception e) {
                    dismissProgressDialog();

                    // An expired password gets a dialog offering renewal instead of an error
                    // string, and NO_RESULT keeps the page from showing a second message.
                    if(isPasswordExpired(e)){
                        showPasswordExpirationMessage(credentials);
                        return new PluginResult(PluginResult.Status.NO_RESULT);
                    }

                    String errorMessage = getLoginErrorMessage(e);
                    AMPLogManager.error(Global.getStackTraceLog("Login - Autenticación fallida: ", e));
                    return new PluginResult(PluginResult.Status.ERROR, errorMessage);
                }

                // These two values are set before the user-change check, so they stay set even
                // when compareCredentials returns something other than OK.
                Global._Credentials = credentials;
                PreferencesManager.putBooleanPreference(getActivity(), "isEnroll", true);

                pluginResult = compareCredentials(credentials, Global.getDatabaseManager().getCredentials());

                // getStatus returns an int, hence the comparison against the enum ordinal. Only a
                // confirmed or unchanged user runs the follow-up steps.
                if (pluginResult.getStatus() == PluginResult.Status.OK.ordinal()) {
                    saveLogin(credentials);

                    setProfileClient(credentials.getClient());

                    // The current user is inserted before the client users are fetched. The size
                    // check in downloadAndSaveClientUsers depends on this order.
                    UserContract user = downloadAndSaveCurrentUser();

                    setCrashlyticsCredentials(credentials, user);

                    // Runs on its own thread, so the login result does not wait for the client
                    // user list.
                    downloadAndSaveClientUsersAsync();

                    // A failure to start the device-info thread is only logged; it must not fail a
                    // login that already succeeded.
                    try {
                        if (!SendDeviceInfoThread.isEnabled()) {
                            SendDeviceInfoThread.start(this.getActivity().getApplicationContext());
                        }
                    } catch (Exception ex) {
                        AMPLogManager.trace(ex.getLocalizedMessage());
                        ex.printStackTrace();
                    }

                    retrieveAndSaveTrackingConfig(false);

                    retrieveUserConfiguration();
                }
            } else {
                // Offline branch: a match against the locally stored credentials is the only
                // check. The warning is logged on both outcomes, and on a mismatch it carries the
                // login and client but not the password.
                String logErrorMessage = "Login offline";
                if (doLoginOffline(credentials)) {
                    Global._Credentials = credentials;
                    pluginResult = new PluginResult(PluginResult.Status.OK);

                    setProfileClient(credentials.getClient());

                    // Passing true makes this call log the missing connection and leave the saved
                    // tracking config as it is.
                    retrieveAndSaveTrackingConfig(true);
                } else {
                    AMPLogManager.warn("Login offline");
                    logErrorMessage = String.format("Las credenciales no coinciden: %s/*/%s", login, customerName);
                    pluginResult = new PluginResult(PluginResult.Status.ERROR, LanguageManager.getText("CredentialsDontMatch"));
                }
                Log.w("PGLoginPlugin", logErrorMessage);
                AMPLogManager.warn(logErrorMessage);
            }

            requestSystemUtcDate();
        } else {
            pluginResult = new PluginResult(PluginResult.Status.ERROR, "Hay campos vacíos");
        }

        dismissProgressDialog();

        return pluginResult;
    }

    // Thread-pool wrapper: exceptions from the settings launch go to error().
    private void openConfiguration(final String action, final JSONArray args, final CallbackContext callbackContext) {
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    openConfiguration(callbackContext);
                } catch (Exception ex) {
                    error(callbackContext, action, ex);
                }
            }
        });
    }

    // Posts the activity launch to the UI thread and reports success right away, without waiting
    // for the settings screen to open or return. The request code and the "type" extra are passed
    // as given.
    @SuppressWarnings("unused")
    private void openConfiguration(CallbackContext context) {
        final Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent(activity, SettingsActivity.class);
                intent.putExtra("type", (short) 0);
                cordova.startActivityForResult(PGLoginPlugin.this, intent, 1);
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });
        context.success();
    }

    // Thread-pool wrapper for the credential lookup; JSON failures go to error().
    private void getCredentials(final String action, final JSONArray args, final CallbackContext callbackContext) {
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    getCredentials(callbackContext);
                } catch (Exception ex) {
                    error(callbackContext, action, ex);
                }
            }
        });
    }

    // Replies with a JSON object holding user, password, client and remember. Empty strings are
    // sent unless remember is on and credentials exist. SSO always counts as remember and asks the
    // SSO instance with an empty client. Otherwise the stored database credentials are used. A
    // default client overrides the client in every case, even when nothing else is filled.
    private void getCredentials(CallbackContext context) throws JSONException {
        boolean remember = PreferencesManager.getBooleanPreference(this.getActivity(), REMEMBER_CREDENTIALS_PREFERENCE, false);

        String user = "";
        String password = "";
        String customerName = "";

        Credentials credentials;

        if (SSOConfiguration.INSTANCE.isSsoSupported(getActivity())) {
            credentials = SSOConfiguration.INSTANCE.getSsoInstance().getCredentials("");
            remember = true;
        } else {
            credentials = Global.getDatabaseManager().getCredentials();
        }

        if (remember && credentials != null) {
            user = credentials.getLogin();
            password = credentials.getPassword();
            customerName = credentials.getClient();
        }

        if (!TextUtils.isEmpty(Global._DefaultClient)) {
            customerName = Global._DefaultClient;
        }

        JSONObject data = new JSONObject();
        data.put("user", user);
        data.put("password", password);
        data.put("client", customerName);
        data.put("remember",remember);
        context.success(data);
    }

    // Thread-pool wrapper: parses args[0] as a CheckField, or reports too few params when args is
    // empty.
    private void changeRememberCredentials(final String action, final JSONArray args, final CallbackContext callbackContext) {
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                if (args.length() > 0) {
                    try {
                        String obj = args.getString(0);
                        CheckField field = JsonHelper.fromJson(obj, CheckField.class);
                        changeRememberCredentials(callbackContext, field);
                    } catch (Exception ex) {
                       error(callbackContext, action, ex);
                    }
                } else {
                    sendInsuficientParams(callbackContext);
                }
            }
        });
    }

    // Only a false value is written, because a true value is stored at login time in processLogin.
    // A field whose id is not "chRemember" maps to "" and therefore to false, which clears the
    // preference. For example, id "chRemember" with value "false" clears it, while value "true"
    // changes nothing.
    private void changeRememberCredentials(CallbackContext context, CheckField field) {
        String rememberOption = field.getId().equals("chRemember") ? field.getValue().toString() : "";

        boolean remember = Boolean.parseBoolean(rememberOption);

        if (!remember) {
            PreferencesManager.putBooleanPreference(getActivity(), REMEMBER_CREDENTIALS_PREFERENCE, remember);
        }

        context.success();
    }

    // Result order matches the indexes used in processLogin: login, password, client, remember.
    // User and client are trimmed but the password is kept as typed. If an id appears twice the
    // last one wins, and a missing field stays "". Example: txtUser " ana " and txtClient "c1 "
    // give {"ana", pw, "c1", ""} when there is no checkbox.
    private String[] getLoginParams(Components components) {
        String login = "", password = "", customerName = "", rememberCredentials = "";

        for (TextField field : components.getTextfield()) {
            switch (field.getId()) {
                case "txtUser":
                    login = field.getValue().trim();
                    break;
                case "txtClient":
                    customerName = field.getValue().trim();
                    break;
            }
        }

        for (PasswordField field : components.getPassword()) {
            if (field.getId().equals("txtPass"))
                password = field.getValue();
        }

        for (CheckField field : components.getCheckfield()) {
            if (field.getId().equals("chRemember")) {
                rememberCredentials = field.getValue();
            }
        }

        return new String[]{login, password, customerName, rememberCredentials};
    }

    // Shows a confirmation dialog and only calls the base exit when getConfirmResult returns 1.
    @Override
    protected synchronized void exit() {
        showConfirmDialog(LanguageManager.getText("CloseApplicationTitle"), LanguageManager.getText("CloseApplicationMessage"));
        if (getConfirmResult() == 1)
            super.exit();
    }

    // Called from LoginTask on a background thread; exceptions reach doLoginTask as the task
    // result. The SSO path replaces a one-entry service list with the full list from
    // ServiceManager, takes the token from the SSO instance and registers the device with the push
    // token. It starts FCM registration when that token is empty. The other path asks
    // ServiceManager for a SecurityToken; a null token leaves Global._Token as it was.
    private void login(String login, String password, String customerName) throws SoapException, IOException, TokenException {

        if (SSOConfiguration.INSTANCE.isSsoSupported(getActivity())) {
            if (Global._Services.size() == 1)
                Global.changeServices(ServiceManager.getServices());

            Global._Token = SSOConfiguration.INSTANCE.getSsoInstance().getToken(customerName);
            String token = PushManager.getToken(Global._Context);

            ServiceManager.registerDevice(Global.APP_CODE, token, Global._DeviceId, LanguageManager.getId(), Build.MODEL, 2, String.valueOf(2), Build.VERSION.RELEASE + "/" + Global.getApplicationVersionName(Global._Context));

            if (token.equals(""))
                FcmRegistrationIntentService.register(Global._Context);
        } else {
            SecurityToken securityToken = ServiceManager.doLoginNew(new Credentials(login, password, customerName));

            if (securityToken != null)
                Global._Token = securityToken;
        }
    }

    // Offline check against the credentials kept in the local database; no network is used.
    private boolean doLoginOffline(Credentials credentials) {
        return Global.getDatabaseManager().login(credentials.getLogin(), credentials.getPassword(), credentials.getClient());
    }

    // Compares login and client case-insensitively. A stored side whose login or client is empty
    // or null never counts as different, so a first login on a device passes. Example: stored
    // "Ana"/"C1" against new "ana"/"c1" gives false, against "bob"/"c1" gives true.
    private boolean areDifferentCredentials(Credentials credentials, Credentials storedCredentials) {
        String newUser = "", current = "";
        String newClient = "", currentClient = "";

        if (credentials != null) {
            newUser = credentials.getLogin().toLowerCase();
            newClient = credentials.getClient().toLowerCase();
        }

        if (storedCredentials != null) {
            current = storedCredentials.getLogin().toLowerCase();
            currentClient = storedCredentials.getClient().toLowerCase();
        }

        return (current.length() > 0 && !current.equals(newUser))
                || (currentClient.length() > 0 && !currentClient.equals(newClient));
    }

    // Returns OK when the user is unchanged. Otherwise the user must confirm the change, or
    // NO_RESULT is returned. With pending data the user is asked again: accepting sends that data
    // under the stored credentials before switching, declining gives NO_RESULT, and a failed send
    // gives ERROR with a mapped message. storedCredentials cannot be null here, because a
    // difference is only reported when the stored login or client is non-empty.
    private PluginResult compareCredentials(Credentials credentials, Credentials storedCredentials) {

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);

        if (areDifferentCredentials(credentials, storedCredentials)) {

            showConfirmDialog(LanguageManager.getText("ChangeUserMessageTitle"),LanguageManager.getText("ChangeUserMessageText"));

            if (getConfirmResult() == 1) {

                int pendingData = EntityManager.getDataPendingCount();

                if (pendingData > 0) {
                    Log.d("Envío de datos", "Hay datos pendientes de enviar");
                    showConfirmDialog(LanguageManager.getText("PendingDataSendTilte"),LanguageManager.getText("PendingDataSend"));

                    if (getConfirmResult() == 1) {

                        // Closed before the sync starts, because doSyncSend opens its own
                        // cancellable progress dialog.
                        dismissProgressDialog();

                        try {
                            doSyncSend(storedCredentials);

                            AMPLogManager.info("Login - Sincronización de envíos pendientes realizada");
                            // The old client's name is passed so that client's data is the one
                            // removed.
                            changeUser(credentials, storedCredentials.getClient());
                            pluginResult = new PluginResult(PluginResult.Status.OK);
                        } catch (Exception ex) {
                            String errorMsg = getLoginErrorMessage(ex);
                            pluginResult = new PluginResult(PluginResult.Status.ERROR, errorMsg);
                            AMPLogManager.error(Global.getStackTraceLog("Login - Sincronización de envíos pendientes fallida", ex));
                        } finally {
                            dismissProgressDialog();
                        }
                    } else {
                        dismissProgressDialog();

                        pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                    }
                } else {
                    changeUser(credentials, storedCredentials.getClient());
                }
            } else {
                pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            }
        }

        return pluginResult;
    }

    // Clears in-memory entities, the pushCommands preference, the database, the old client's data,
    // the package sender and package info, and the user configuration. It then stores the new
    // credentials. processLogin saves the same credentials again afterward.
    private void changeUser(Credentials credentials, String customerName) {
        Global._Entities = null;
        Log.d("Cambio de usuario", "Borrado de los datos del último usuario/cliente");
        PreferencesManager.removePreference(getActivity(), "pushCommands");
        Global.cleanDatabase(false);
        Global.deleteClientData(customerName);
        new PackageSenderManager(getActivity().getApplicationContext()).reset();
        new PackageStoreManager(getActivity().getApplicationContext()).deletePackageInfo();

        Global.removeUserConfiguration(getActivity().getApplicationContext());

        saveLogin(credentials);
        AMPLogManager.info("Login - Cambio de usuario");
    }

    // Blocking service call that stores the signed-in user. Null or empty name and email parts
    // become "", and the client and contract references are narrowed to int for UserContract.
    private UserContract downloadAndSaveCurrentUser() throws SoapException, IOException, TokenException {
        User soapUser = ServiceManager.getUser();

        String apellido1 = !TextUtils.isEmpty(soapUser.getApellido1()) ? soapUser.getApellido1() : "";
        String apellido2 = !TextUtils.isEmpty(soapUser.getApellido2()) ? soapUser.getApellido2() : "";
        String email = !TextUtils.isEmpty(soapUser.getEmail()) ? soapUser.getEmail() : "";
        String nombre = !TextUtils.isEmpty(soapUser.getNombre()) ? soapUser.getNombre() : "";

        UserContract user = new UserContract(apellido1, apellido2, email, soapUser.getLogin(), nombre, (int) soapUser.getrfClient(), (int) soapUser.getrfContract());

        DatabaseManager dm = Global.getDatabaseManager(getActivity().getApplicationContext());
        dm.insertUser(user);

        return user;
    }

    // Skips the request when the back-office version is older than the given threshold. Any
    // failure is only logged, so login still succeeds.
    private void retrieveUserConfiguration() {
        if (!Global.isNewerVersionOrEqual(Global.BACKOFFICE_VERSION, "1.14.5.21")) {
            return;
        }

        try {
            UserConfigResponse config = ServiceManager.getUserConfig();
            Global.saveUserConfiguration(getActivity().getApplicationContext(), config);
        } catch (Exception ex) {
            AMPLogManager.error("retrieveUserConfiguration - " + ex);
        }
    }

    // Sets crash-report custom keys: the client, and a UserId made of client, contract and login
    // joined by slashes, e.g. "12/3/ana". Any failure is only logged.
    private void setCrashlyticsCredentials(Credentials credentials, UserContract user) {
        try {
            Crashlytics.setCustomKey("Client", credentials.getClient());
            Crashlytics.setCustomKey("UserId", user.getClient() + "/" + user.getContract() + "/" + user.getLogin());
        } catch (Exception ex) {
            String errorMessage = "Crashlytics - setCrashlyticsUserId: " + ex.getMessage();
            AMPLogManager.warn(errorMessage);
        }
    }

    private void downloadAndSaveClientUsersAsync(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadAndSaveClientUsers();
            }
        }).start();
    }

    // Runs on the thread started above. More than one stored user means the list was already
    // fetched. A single entry is just the current user inserted moments before, so the request
    // still goes ahead in that case. A failed request is logged and nothing is inserted.
    private void downloadAndSaveClientUsers() {
        DatabaseManager dm = Global.getDatabaseManager(getActivity().getApplicationContext());

        //Si ya se realizó la petición y se guardaron usuarios, no se hace la petición ni el guardado de usuarios
        ArrayList<UserContract> userList = dm.getUserList();
        if (userList != null && userList.size() > 1)
            return;

        try {
            ArrayList<UserContract> clientUserList = ServiceManager.getClientUsers();
            dm.insertUsers(clientUserList);
            AMPLogManager.info("Login - Petición de usuarios satisfactoria. Nº de usuarios: " + clientUserList.size());
        } catch (Exception ex) {
            AMPLogManager.error(Global.getStackTraceLog("Login - Petición de usuarios fallida ", ex));
        }
    }

    // The client name is set on the in-memory profile even if writing the profile to disk fails;
    // that IOException is only logged.
    private void setProfileClient(String customerName) {
        Global._Profile.setCostumerName(customerName);

        try {
            FilesManager.saveProfile(Global._Profile);
        } catch (IOException ex) {
            ex.printStackTrace();
            AMPLogManager.trace(ex.getMessage());
        }
    }

    // Online, the saved config is the starting value, so any other service error re-saves the
    // current config. An error whose message contains "No existe el dispositivo" creates a config
    // instead. It registers a device from the fleet settings when they exist, otherwise it uses
    // DevConfig(-1, -1, None, ""). Offline or without network, only an error is logged and nothing
    // is saved.
    private void retrieveAndSaveTrackingConfig(boolean loginOffline) {
        if(!loginOffline && NetworkManager.isNetworkAvailable(getActivity().getApplicationContext())){
            DevConfig trackingConfig = Global._Config.getTrackingConfig();

            try {
                String id = DeviceUtil.getDeviceID(getActivity());
                trackingConfig = ServiceManager.getTrackingConfig(id);
            } catch (Exception ex) {
                String errorMessage = getLoginErrorMessage(ex);

                // Se crea la configuración por defecto
                if(errorMessage.contains("No existe el dispositivo")){
                    AppSettings.Fleet fleet = AppSettingsManager.getInstance(getActivity()).getFleet();

                    if(fleet != null){
                         trackingConfig = TrackingManager.registerSGFDevice(fleet.getMode(), fleet.getTrace(), fleet.getSend());
                    }else{
                        trackingConfig = new DevConfig(-1, -1, DevConfig.DevConfigMode.None, "");
                    }
                }

                AMPLogManager.error("Login - Petición de configuración de tracking fallida. Error: " + errorMessage);
            }

            if(trackingConfig != null){
                Global._Config.setTrackingConfig(trackingConfig);
                Global.saveConfig(getActivity().getApplicationContext());
                AMPLogManager.info("Login - Configuración de tracking: " + trackingConfig);
            }
        }else{
            AMPLogManager.error("Login - Petición de configuración de tracking sin conexión");
        }
    }

    // Stores login, password and client in the database; getCredentials and compareCredentials
    // read them back later.
    private void saveLogin(Credentials credentials) {
        Global.getDatabaseManager().insertCredentials(credentials.getLogin(), credentials.getPassword(), credentials.getClient());
    }

    // Turns an exception into a user-facing text. Service errors are mapped by their code, with
    // unknown codes falling back to the service's own message. Network exceptions are matched by
    // exact class, so a subclass such as NoRouteToHostException keeps its own message. When no
    // message exists, the class name is returned.
    private String getLoginErrorMessage(Exception ex) {
        String message = ex.getMessage();
        if (SoapExceptionHelper.isSoapException(ex)) {
            SoapExceptionHelper.ServiceError error = SoapExceptionHelper.getError((SoapException) ex);
            int code = error.getCode();
            if (code == SoapExceptionHelper.ServiceErrorCode.ClientNotFound.value) {
                message = LanguageManager.getText("ClientNotFound");
            } else if (code == SoapExceptionHelper.ServiceErrorCode.DeviceNotAuthorized.value) {
                message = LanguageManager.getText("DeviceAccessNotAuthorized");
            } else if (code == SoapExceptionHelper.ServiceErrorCode.IncorrectCredentials.value) {
                message = LanguageManager.getText("IncorrectUserOrPassword");
            } else if (code == SoapExceptionHelper.ServiceErrorCode.EnrollingLimitReached.value) {
                message = LanguageManager.getText("EnrollingLimitReached");
            } else {
                message = error.getMessage();
            }
        } else if (ex.getClass().equals(SocketTimeoutException.class) ||
                ex.getClass().equals(ConnectException.class)) {
            message = LanguageManager.getText("TimeoutError");
        } else if (ex.getClass().equals(IOException.class) ||
                ex.getClass().equals(FileNotFoundException.class) ||
                ex.getClass().equals(UnknownHostException.class) ||
                ex.getClass().equals(EOFException.class)) {
            message = LanguageManager.getText("EndpointNotFound");
        }else if(ex.getClass().equals(SSLHandshakeException.class)){
            message = LanguageManager.getText("SSLHandshakeError");
        }

        return message != null ? message : ex.getClass().getName();
    }

    // The dialog must be built on the UI thread because this runs on a pool thread. The renew
    // button opens RenewPasswordActivity with client, user and password as extras, so the form can
    // be prefilled.
    private void showPasswordExpirationMessage(final Credentials credentials){
        getActivity().runOnUiThread(() -> new AlertDialog.Builder(getActivity())
                        .setTitle(LanguageManager.getText("PasswordExpiredTitle"))
                        .setMessage(LanguageManager.getText("PasswordExpiredMessage"))
                        .setPositiveButton(LanguageManager.getText("RenewPassword"), (dialog, which) -> {
                            Intent changePasswordIntent = new Intent(getActivity(), RenewPasswordActivity.class);
                            changePasswordIntent.putExtra("client", credentials.getClient());
                            changePasswordIntent.putExtra("user", credentials.getLogin());
                            changePasswordIntent.putExtra("password", credentials.getPassword());

                            getActivity().startActivity(changePasswordIntent);
                        })
                .show());
    }

    // True only for a SoapException whose service error code is PasswordExpired.
    private boolean isPasswordExpired(Exception e){
        return  SoapExceptionHelper.isSoapException(e) && SoapExceptionHelper.getError((SoapException) e).getCode() == SoapExceptionHelper.ServiceErrorCode.PasswordExpired.value;
    }

    // Builds a log line such as "- login - Exception: class java.io.IOException - Message:
    // timeout".
    private String getLogExceptionText(String methodName, Exception ex) {
        return String.format("- %s - Exception: %s - Message: %s", methodName, ex.getClass().toString(), ex.getMessage());
    }

    // Shows a progress dialog tied to the task, so cancelling the dialog cancels the login, then
    // blocks until the task ends.
    private void doLogin(Credentials credentials) throws
            CancellationException, SoapException, IOException, InterruptedException, ExecutionException, TokenException {
        LoginTask task = new LoginTask();
        showLoginProgressDialog(task);
        doLoginTask(task, credentials);
    }

    // AsyncTask.get blocks, so this must run off the UI thread. It throws CancellationException if
    // the task was cancelled. Exceptions returned by the task are rethrown with their own type
    // where processLogin handles it: an exact SoapException, any IOException or TokenException.
    // Anything else is wrapped in ExecutionException.
    private void doLoginTask(LoginTask task, Credentials credentials) throws
            SoapException, IOException, InterruptedException, ExecutionException, CancellationException, TokenException {
        Exception ex = task.execute(credentials).get();

        if (ex != null) {
            if (ex.getClass().equals(SoapException.class))
                throw (SoapException) ex;
            else if (ex instanceof IOException)
                throw (IOException) ex;
            else if (ex instanceof TokenException)
                throw (TokenException) ex;
            else
                throw new ExecutionException(ex.getMessage(), ex);
        }
    }

    // Cancelling the dialog calls cancel(true), so the waiting get() in doLoginTask ends with
    // CancellationException.
    private void showLoginProgressDialog(final LoginTask task) {
        showProgressDialog(LanguageManager.getText("AuthenticationTitle"), LanguageManager.getText("AuthenticationMessage"), new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                task.cancel(true);
            }
        });
    }

    // Runs on a separate thread so the login result is not delayed. Failures are logged using the
    // message, or the class name when there is no message.
    private void requestSystemUtcDate() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    SystemTimeManager.getInstance(getActivity().getApplicationContext()).fetchAndStoreSystemUtcDate();
                }catch (Exception ex){
                    AMPLogManager.error("PGLogin - requestSystemUtcDate - " + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName()));
                }
            }
        }).start();

    }

    // Called with the stored, previous credentials, so pending data is sent for the old user
    // before the switch.
    private void doSyncSend(Credentials credentials) throws CancellationException, SoapException, IOException, InterruptedException, ExecutionException {

        SyncSendTask task = new SyncSendTask();
        showSyncSendProgressDialog(task);
        doSyncSendTask(task, credentials);
    }

    // Same unwrapping as doLoginTask, without the TokenException case: an exact SoapException or
    // any IOException is rethrown, and everything else becomes an ExecutionException.
    private void doSyncSendTask(SyncSendTask task, Credentials credentials) throws
            SoapException, IOException, InterruptedException, ExecutionException, CancellationException  {

        Exception ex = task.execute(credentials).get();

        if (ex != null) {
            if (ex.getClass().equals(SoapException.class))
                throw (SoapException) ex;
            else if (ex instanceof IOException)
                throw (IOException) ex;
            else
                throw new ExecutionException(ex.getMessage(), ex);
        }
    }

    // Cancelling this dialog cancels the sync task; the resulting CancellationException reaches
    // compareCredentials' catch as a failed send.
    private void showSyncSendProgressDialog(final SyncSendTask task) {

        showProgressDialog(LanguageManager.getText("Data"), LanguageManager.getText("PendingDataProgress"), new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                task.cancel(true);
            }
        });
    }

    // doInBackground cannot throw checked exceptions, so the exception is returned as the result;
    // null means the login succeeded.
    class LoginTask extends AsyncTask<Credentials, Void, Exception> {
        @Override
        protected Exception doInBackground(Credentials... params) {
            Credentials obj = params[0];

            try {
                login(obj.getLogin(), obj.getPassword(), obj.getClient());
                return null;
            } catch (Exception e) {
                return e;
            }
        }
    }

    // Same pattern as LoginTask for sending pending data: it returns the caught exception, or null
    // on success.
    class SyncSendTask extends AsyncTask<Credentials, Void, Exception> {

        public SyncSendTask() {
        }

        @Override
        protected Exception doInBackground(Credentials... params) {
            Credentials obj = params[0];

            try {
                SynchroManager.syncSend(getActivity().getApplicationContext(), obj);
                return null;
            } catch (Exception e) {
                return e;
            }
        }
    }

}
