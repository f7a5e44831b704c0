package com.obrovio.core.cordova.engine;

import android.content.Context;
import android.view.KeyEvent;

import org.apache.cordova.engine.SystemWebView;

/**
 * The WebView of the web UI (AmplusActivity's appView.getView()). Created by MyWebViewEngine, which
 * Cordova's res/xml/config.xml names in its "webview" preference.
 * Cordova's SystemWebView answers the back key itself and never reaches the View's key listener, so
 * the listener set with setOnKeyListener (AmplusActivity's page-stack back) is asked first here.
 */
public class MyWebView extends SystemWebView {

    private OnKeyListener mOnKeyListener;

    public MyWebView(Context context) {
        super(context);
    }

    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        mOnKeyListener = listener;
        // The listener is still handed to the View, so its standard key path keeps the same
        // listener.
        super.setOnKeyListener(listener);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The listener sees every key event, both down and up, before SystemWebView does.
        // Returning true consumes the event.
        if (mOnKeyListener != null && mOnKeyListener.onKey(this, event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
