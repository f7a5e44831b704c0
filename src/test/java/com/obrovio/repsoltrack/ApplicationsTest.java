package com.obrovio.repsoltrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.server.ApplicationsOperations;
import com.obrovio.server.StandInServer;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;

/** The application-list page's PGApplicationsPlugin actions, called through the bridge after a login. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ApplicationsTest {

    CordovaBridge mBridge;
    String mOrigin, mSecret;
    int mCalls;

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void dateBasedListDownloadsAppsDataAndResources() throws Exception {
        start("1.13.0");
        String answer = call("GetApplications_", "[]");
        System.out.println(answer);
        assertTrue(answer, answer.startsWith("S"));
        assertEquals("1,2", column("SELECT ID FROM PEDIDO ORDER BY ID"));
        assertEquals("10,11", column("SELECT ID FROM LINEA ORDER BY ID"));
        assertEquals("CAF,TE", column("SELECT CODIGO FROM PRODUCTO ORDER BY CODIGO"));
        assertTrue(new File(Global.getClientDir(), "apps.xml").exists());
        assertTrue(new File(Global.getClientDir(), "2/Main.html").exists());
    }

    /** Starts the stand-in (reporting the backoffice version), the app on its login page, and logs in. */
    void start(String platformVersion) throws Exception {
        StartApp.startServer(false);
        ApplicationsOperations.setPlatformVersion(platformVersion);
        AmplusActivity activity = Robolectric.buildActivity(AmplusActivity.class).setup().get();
        Global.changeServices(ServiceManager.getServices());
        Global._Token = ServiceManager.doLogin(new Credentials("ana", "ana-2024", "DEMO"));
        Global.getDatabaseManager().insertCredentials("ana", "ana-2024", "DEMO");

        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        CordovaWebView webView = (CordovaWebView) appView.get(activity);
        Field f = SystemWebViewEngine.class.getDeclaredField("bridge");
        f.setAccessible(true);
        mBridge = (CordovaBridge) f.get(webView.getEngine());
        mOrigin = webView.getUrl();
        mSecret = mBridge.promptOnJsPrompt(mOrigin, "", "gap_init:0");
    }

    /** cordova.exec as the page does it; the first message the page receives for the call. */
    String call(String action, String args) throws Exception {
        String callbackId = "PGApplicationsPlugin" + (++mCalls);
        String messages = mBridge.promptOnJsPrompt(mOrigin, args,
                "gap:[" + mSecret + ",\"PGApplicationsPlugin\",\"" + action + "\",\"" + callbackId + "\"]");
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            if (messages != null) {
                for (String m : BridgeCall.split(messages)) {
                    if (m.contains(" " + callbackId)) return m;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            messages = mBridge.jsRetrieveJsMessages(Integer.parseInt(mSecret), false);
        }
        throw new AssertionError(action + " answered nothing");
    }

    static String column(String sql) {
        StringBuilder out = new StringBuilder();
        for (HashMap<String, String> row : Global.getDatabaseManager().executeSelect(sql)) {
            out.append(out.length() > 0 ? "," : "").append(row.values().iterator().next());
        }
        return out.toString();
    }
}
