package com.obrovio.core.globals;

import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.token.Credentials;

/**
 * Variables the applications' filters and screens may name instead of a value ("$_AppId"...); they
 * are replaced by the value they have on this device at the time.
 */
public class SystemVariables {

    /** Id of the current application. */
    public static final String APP_ID = "$_AppId";
    /** Login of the current user. */
    public static final String LOGIN = "$_Login";
    /** Client of the current user. */
    public static final String CLIENT = "$_Client";
    /** Id of this device. */
    public static final String DEVICE_ID = "$_DeviceId";

    private static final String[] VARIABLES = {APP_ID, LOGIN, CLIENT, DEVICE_ID};

    public static boolean isSystemVariable(String value) {
        if (value == null)
            return false;
        for (String variable : VARIABLES) {
            // Exact, case-sensitive match: "$_appid" or " $_AppId" is not a variable.
            if (variable.equals(value))
                return true;
        }
        return false;
    }

    /**
     * Value of the variable; "" when it has none (e.g. no user has logged in) or the name is not a
     * system variable.
     */
    public static String getVariable(String name) {
        if (APP_ID.equals(name))
            return Global._App != null ? getAppId(Global._App) : "";
        if (LOGIN.equals(name))
            return getLogin();
        if (CLIENT.equals(name))
            return getClient();
        if (DEVICE_ID.equals(name))
            return Global._DeviceId != null ? Global._DeviceId : "";
        return "";
    }

    public static String getAppId(ApplicationVersion app) {
        // The app must not be null here.
        return app.getIdApplication().getString();
    }

    public static String getLogin() {
        Credentials credentials = getCredentials();
        // Missing credentials and a null login both read as "".
        return credentials != null && credentials.getLogin() != null ? credentials.getLogin() : "";
    }

    public static String getClient() {
        Credentials credentials = getCredentials();
        return credentials != null && credentials.getClient() != null ? credentials.getClient() : "";
    }

    /**
     * The credentials in use, or else those stored by the last login.
     */
    private static Credentials getCredentials() {
        Credentials credentials = Global._Credentials;
        // A session object without a login counts as none; the credentials stored by the last
        // login are used instead.
        if (credentials == null || credentials.getLogin() == null)
            credentials = Global.getDatabaseManager().getCredentials();
        return credentials;
    }
}
