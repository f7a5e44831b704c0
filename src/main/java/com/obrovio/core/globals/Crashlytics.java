/*
 * Forwards a user id and custom keys to Firebase Crashlytics through reflection, so these calls
 * compile without that library and do nothing when it is absent at runtime.
 */
package com.obrovio.core.globals;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Crashlytics {

    /**
     * Reflection errors other than a missing class reach the caller as checked exceptions.
     */
    public static void setUserId(String userId) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Object crashlytics = getFirebaseCrashlyticsInstance();
        if (crashlytics != null) {
            Class topClass = crashlytics.getClass();
            Method method = topClass.getMethod("setUserId", String.class);
            method.invoke(crashlytics, userId);
        }
    }

    public static void setCustomKey(String key, String value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Object crashlytics = getFirebaseCrashlyticsInstance();
        if (crashlytics != null) {
            Class topClass = crashlytics.getClass();
            Method method = topClass.getMethod("setCustomKey", String.class, String.class);
            method.invoke(crashlytics, key, value);
        }
    }

    /**
     * Looks up FirebaseCrashlytics.getInstance by name. A missing class prints its stack trace and
     * gives null, which both setters treat as nothing to do.
     */
    private static Object getFirebaseCrashlyticsInstance() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        try {
            Class topClass = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics");
            Method method = topClass.getMethod("getInstance");
            return method.invoke(null);
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
