package com.obrovio.core.cordova.engine;

import android.content.Context;

import org.apache.cordova.engine.SystemWebView;

/**
 * The WebView of the web UI (AmplusActivity's appView.getView()). Created by MyWebViewEngine, which
 * Cordova's res/xml/config.xml names in its "webview" preference.
 */
public class MyWebView extends SystemWebView {

    public MyWebView(Context context) {
        super(context);
    }
}
