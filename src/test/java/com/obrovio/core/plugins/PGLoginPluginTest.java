package com.obrovio.core.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obrovio.core.activities.settings.SettingsActivity;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.threads.SendDeviceInfoThread;
import com.obrovio.repsoltrack.StartApp;
import com.obrovio.server.StandInServer;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PGLoginPluginTest {

    /**
     * Status values are compared as ordinals because getStatus returns an int.
     */
    static final int OK = PluginResult.Status.OK.ordinal();
    static final int ERROR = PluginResult.Status.ERROR.ordinal();

    @After
    public void tearDown() {
        // Every test leaves the device-info thread running, _DefaultClient may have been changed,
        // and the server may still be up, so all three are reset.
        SendDeviceInfoThread.stop();
        Global._DefaultClient = "";
        StandInServer.stop();
    }

    @Test
    public void onlineLoginStoresTheSessionAndAnswersThePage() throws Exception {
        PluginHost page = PluginHost.loginPage();

        assertEquals(OK, page.login("ana", "ana-2024", "DEMO").getStatus());

        DatabaseManager db = Global.getDatabaseManager();
        assertEquals("ana", db.getCredentials().getLogin());
        assertEquals("ana-2024", db.getCredentials().getPassword());
        assertTrue(PreferencesManager.getBooleanPreference(page.activity, "rememberCredentials", false));
        assertEquals(1, db.getUser("ana").getClient());
        assertTrue(SendDeviceInfoThread.isEnabled());
        // the device was not known to the tracking service: registered with the app's fleet settings
        assertEquals("None", Global._Config.getTrackingConfig().getMode().name());
        assertEquals(300, ServiceManager.getTrackingConfig(Global._DeviceId).getSentFrequency());
        // the backoffice (1.14.5.21) gives the user's config
        assertEquals(1, new JSONObject(PreferencesManager.getStringPreference(page.activity, "userConfig", "{}")).getInt("MsgConfig"));
        // in the background: the client's users and the server's clock
        PluginHost.waitFor(() -> db.getUserList().size() >= 3);
        PluginHost.waitFor(() -> PreferencesManager.getStringPreference(page.activity, "systemUtcOffset", null) != null);
    }

    @Test
    public void loginErrorsEndInTheMappedText() throws Exception {
        PluginHost page = PluginHost.loginPage();

        PluginResult wrongPassword = page.login("ana", "nope", "DEMO");
        PluginResult unknownClient = page.login("ana", "ana-2024", "NOBODY");
        PluginResult emptyField = page.login("ana", "", "DEMO");

        assertEquals(ERROR, wrongPassword.getStatus());
        assertEquals(LanguageManager.getText("IncorrectUserOrPassword"), wrongPassword.getStrMessage());
        assertEquals(LanguageManager.getText("ClientNotFound"), unknownClient.getStrMessage());
        // The empty-field text is compared as a literal, not through LanguageManager.
        assertEquals("Hay campos vacíos", emptyField.getStrMessage());
        // checkLogin without a screen argument fails.
        assertEquals(ERROR, page.call("PGLoginPlugin", "checkLogin").getStatus());
    }

    @Test
    public void anotherUserOfTheClientIsConfirmedAndWipesThePreviousUsersData() throws Exception {
        PluginHost page = PluginHost.loginPage();
        page.login("ana", "ana-2024", "DEMO");
        // A preference is set so that its removal on a change of user can be seen.
        PreferencesManager.putStringPreference(page.activity, "pushCommands", "[1]");

        String title = LanguageManager.getText("ChangeUserMessageTitle");
        // A different user of the same client asks for confirmation. The negative answer gives
        // NO_RESULT and keeps the earlier credentials.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), page.exec("PGLoginPlugin", "checkLogin",
                PluginHost.screen("luis", "luis-2024", "DEMO", true)).await(title, DialogInterface.BUTTON_NEGATIVE).getStatus());
        assertEquals("ana", Global.getDatabaseManager().getCredentials().getLogin());

        // The positive answer logs the new user in and wipes the earlier user's data, including
        // this preference.
        assertEquals(OK, page.exec("PGLoginPlugin", "checkLogin",
                PluginHost.screen("luis", "luis-2024", "DEMO", true)).await(title, DialogInterface.BUTTON_POSITIVE).getStatus());
        assertEquals("luis", Global.getDatabaseManager().getCredentials().getLogin());
        assertNull(PreferencesManager.getStringPreference(page.activity, "pushCommands", null));
        // ana's user config went with her data; luis has none of his own
        assertEquals(0, new JSONObject(PreferencesManager.getStringPreference(page.activity, "userConfig", "{}")).getInt("MsgConfig"));
    }

    @Test
    public void offlineLoginComparesWithTheStoredCredentials() throws Exception {
        PluginHost page = PluginHost.loginPage();
        page.login("ana", "ana-2024", "DEMO");
        // The server is stopped before offline login is enabled, so only the stored credentials
        // can decide the result.
        StandInServer.stop();
        PreferencesManager.putBooleanPreference(page.activity, "loginOffline", true);

        assertEquals(OK, page.login("ana", "ana-2024", "DEMO").getStatus());
        PluginResult wrong = page.login("ana", "other", "DEMO");
        assertEquals(ERROR, wrong.getStatus());
        assertEquals(LanguageManager.getText("CredentialsDontMatch"), wrong.getStrMessage());
    }

    @Test
    public void rememberedCredentialsHonourTheDefaultClientAndCanBeForgotten() throws Exception {
        PluginHost page = PluginHost.loginPage();
        page.login("ana", "ana-2024", "DEMO");

        JSONObject remembered = new JSONObject(page.call("PGLoginPlugin", "GetCredentials").getMessage());
        assertEquals("ana", remembered.getString("user"));
        assertEquals("ana-2024", remembered.getString("password"));
        assertEquals("DEMO", remembered.getString("client"));
        assertTrue(remembered.getBoolean("remember"));

        // This action answers asynchronously, hence exec and await.
        assertEquals(OK, page.exec("PGLoginPlugin", "ChangeRememberCredentials", "[{\"id\":\"chRemember\",\"value\":\"false\"}]").await().getStatus());
        // The default client is set after forgetting, so the client value must come from
        // _DefaultClient.
        Global._DefaultClient = "ACME";
        JSONObject forgotten = new JSONObject(page.call("PGLoginPlugin", "GetCredentials").getMessage());
        assertEquals("", forgotten.getString("user"));
        assertEquals("", forgotten.getString("password"));
        assertEquals("ACME", forgotten.getString("client"));
        assertFalse(forgotten.getBoolean("remember"));
    }

    @Test
    public void openConfigurationOpensTheSettingsOfTheLoginPage() throws Exception {
        PluginHost page = PluginHost.loginPage();

        assertEquals(OK, page.call("PGLoginPlugin", "OpenConfiguration").getStatus());

        Intent intent = page.nextStarted().intent;
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The default of -1 tells a missing extra apart from type 0.
        assertEquals(0, intent.getShortExtra("type", (short) -1));
    }

    /** The renderer crash reaches the plugins (once a plugin is loaded), and AmplusActivity builds a new WebView. */
    @Test
    public void rendererCrashRebuildsTheWebView() throws Exception {
        PluginHost page = PluginHost.loginPage();
        // A plugin must already be loaded for the crash to reach the plugins.
        assertNotNull(page.plugin("PGLoginPlugin"));
        WebView before = StartApp.findWebView(page.activity.getWindow().getDecorView());
        WebViewClient client = shadowOf(before).getWebViewClient();

        // Returning true marks the crash as handled. On Android, returning false kills the app
        // process.
        assertTrue(client.onRenderProcessGone(before, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));

        // The new WebView is built later, so the test waits for it to replace the old one.
        PluginHost.waitFor(() -> StartApp.findWebView(page.activity.getWindow().getDecorView()) != before);
        WebView after = StartApp.findWebView(page.activity.getWindow().getDecorView());
        assertNotSame(before, after);
        assertEquals(Global.getLoginUrl(), shadowOf(after).getLastLoadedUrl());
    }
}
