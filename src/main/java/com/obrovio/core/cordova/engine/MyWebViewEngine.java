package com.obrovio.core.cordova.engine;

import android.content.Context;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Cordova's system WebView engine over a MyWebView. Cordova creates it by reflection from the
 * "webview" preference of res/xml/config.xml, with this (Context, CordovaPreferences) constructor.
 */
public class MyWebViewEngine extends SystemWebViewEngine {

    /**
     * Keep this exact (Context, CordovaPreferences) signature and the class name, because Cordova
     * finds both reflectively through config.xml.
     */
    public MyWebViewEngine(Context context, CordovaPreferences preferences) {
        super(new MyWebView(context), preferences);
    }
}
