package com.obrovio.core;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no WebView provider; Cordova 14's SystemWebViewClient asks for the ServiceWorkerController. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * One shared controller that does nothing: it returns null settings and ignores any client set
     * on it.
     */
    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };

    /**
     * Replaces the static factory, so every getInstance call in a test gets INSTANCE.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }
}
