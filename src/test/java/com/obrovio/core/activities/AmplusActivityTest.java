package com.obrovio.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrovio.core.globals.Global;
import com.obrovio.repsoltrack.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AmplusActivityTest.DebugFlagShadow.class)
public class AmplusActivityTest {

    /** Robolectric's WebView shadow, keeping the last remote-debugging switch. */
    @Implements(WebView.class)
    public static class DebugFlagShadow extends ShadowWebView {
        /**
         * Boxed and static, so null means the switch was never called, and the value outlives any
         * one WebView.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    public void backReturnsToThePreviousPageAndFinishesOnTheLast() {
        // setup() runs create, start and resume, so the login page is already loaded when the
        // assertions start.
        AmplusActivity activity = Robolectric.buildActivity(AmplusActivity.class).setup().get();
        WebView webView = StartApp.findWebView(activity.getWindow().getDecorView());
        String login = Global.getLoginUrl();
        assertEquals(login, shadowOf(webView).getLastLoadedUrl());

        // a second page, opened as the web UI's navigation (PGGlobalPlugin.goTo) opens it
        String second = Global.getAppListUrl();
        // Pushed onto the stack as the navigation pushes it; back pops it and reloads the page
        // beneath.
        Global._PagesStack.push(second);
        activity.loadUrl(second);
        assertEquals(second, shadowOf(webView).getLastLoadedUrl());

        // Back on the second page pops it, which leaves only the login URL in the stack.
        back(webView);
        assertEquals(login, shadowOf(webView).getLastLoadedUrl());
        assertEquals(Arrays.asList(login), Global._PagesStack);
        assertFalse(activity.isFinishing());

        // With one page left, back finishes the activity instead of loading another page.
        back(webView);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void localBroadcastsRunJavascriptAndSwitchDebugging() throws Exception {
        AmplusActivity activity = Robolectric.buildActivity(AmplusActivity.class).setup().get();
        WebView webView = StartApp.findWebView(activity.getWindow().getDecorView());
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);

        broadcasts.sendBroadcast(new Intent("com.obrovio.action.EXECUTE_JS").putExtra("javascript", "app.refresh(1);"));
        // LocalBroadcastManager delivers through the main looper, so the looper is idled before
        // each check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:app.refresh(1);", shadowOf(webView).getLastLoadedUrl());

        broadcasts.sendBroadcast(new Intent("com.obrovio.action.SET_DEBUG_ENABLED").putExtra("enabled", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, DebugFlagShadow.debugging);
        // Both values are sent, so a handler that ignored the extra and always enabled debugging
        // would fail here.
        broadcasts.sendBroadcast(new Intent("com.obrovio.action.SET_DEBUG_ENABLED").putExtra("enabled", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, DebugFlagShadow.debugging);
    }

    /** The back key, pressed and released on the WebView. */
    private static void back(WebView webView) {
        // Both DOWN and UP are sent, so a handler acting on either one sees a full press.
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
