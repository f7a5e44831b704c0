package com.obrovio.core.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obrovio.core.R;
import com.obrovio.core.activities.LayoutEditPassword;
import com.obrovio.core.activities.RenewPasswordActivity;
import com.obrovio.core.activities.ResetPasswordActivity;
import com.obrovio.core.activities.settings.SettingsActivity;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.threads.SendDeviceInfoThread;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.server.StandInServer;
import com.obrovio.webservice.objects.SoapException;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordScreensTest {

    @After
    public void tearDown() {
        SendDeviceInfoThread.stop();
        StandInServer.stop();
    }

    /** Expired password: the login's dialog opens RenewPasswordActivity, the new password goes to the server and logs in. */
    @Test
    public void expiredPasswordIsRenewedOnItsScreenAndTheNextLoginWorks() throws Exception {
        PluginHost page = PluginHost.loginPage();
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), page.login("marta", "marta-2023", "DEMO").getStatus());
        AlertDialog expired = PluginHost.dialog(AlertDialog.class, LanguageManager.getText("PasswordExpiredTitle"));
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(RenewPasswordActivity.class.getName(), intent.getComponent().getClassName());
        RenewPasswordActivity renew = Robolectric.buildActivity(RenewPasswordActivity.class, intent).setup().get();
        assertEquals("marta", this.<TextView>view(renew, R.id.text_user).getText().toString());

        type(renew, R.id.layout_password, "marta-2023");
        type(renew, R.id.layout_new_password, "Marta2025x");
        type(renew, R.id.layout_new_password_confirm, "Marta2025x");
        view(renew, R.id.button_send).performClick();

        waitForDialog(LanguageManager.getText("RenewPasswordSuccess"));
        assertEquals(PluginResult.Status.OK.ordinal(), page.login("marta", "Marta2025x", "DEMO").getStatus());
    }

    /** The rules the screen checks: nothing to send while a field is short or empty, new passwords that differ. */
    @Test
    public void renewScreenShowsEmptyFieldsAndMismatch() throws Exception {
        Intent intent = new Intent().putExtra("client", "DEMO").putExtra("user", "marta").putExtra("password", "marta-2023");
        RenewPasswordActivity renew = Robolectric.buildActivity(RenewPasswordActivity.class, intent).setup().get();
        assertFalse(view(renew, R.id.button_send).isEnabled());
        assertEquals(String.format(LanguageManager.getText("PasswordMinChar"), 8),
                this.<TextView>view(view(renew, R.id.layout_new_password), R.id.text_footer).getText().toString());

        type(renew, R.id.layout_password, "marta-2023");
        type(renew, R.id.layout_new_password, "Marta2025x");
        type(renew, R.id.layout_new_password_confirm, "Marta2025y");
        assertTrue(view(renew, R.id.button_send).isEnabled());
        view(renew, R.id.button_send).performClick();

        waitForDialog(LanguageManager.getText("RenewPasswordPasswordsNotMatch"));
    }

    /** A new password typed valid and then shortened below the minimum is no longer valid, and send sends nothing. */
    @Test
    public void renewScreenRefusesANewPasswordShortenedBelowTheMinimum() throws Exception {
        Intent intent = new Intent().putExtra("client", "DEMO").putExtra("user", "marta").putExtra("password", "marta-2023");
        RenewPasswordActivity renew = Robolectric.buildActivity(RenewPasswordActivity.class, intent).setup().get();
        type(renew, R.id.layout_password, "marta-2023");
        type(renew, R.id.layout_new_password, "Marta2025x");
        type(renew, R.id.layout_new_password_confirm, "Marta2025x");
        assertTrue(view(renew, R.id.button_send).isEnabled());

        type(renew, R.id.layout_new_password, "Marta2");
        type(renew, R.id.layout_new_password_confirm, "Marta2");
        assertFalse("still valid when shortened", this.<LayoutEditPassword>view(renew, R.id.layout_new_password).isValidPassword());
        view(renew, R.id.button_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("sending started", ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog));
    }

    /** Forgotten password: from the login page's settings, ResetPasswordActivity sends the request; the old password stops working. */
    @Test
    public void resetPasswordFromTheLoginSettingsReplacesThePassword() throws Exception {
        PluginHost page = PluginHost.loginPage();
        Intent type0 = new Intent(page.activity, SettingsActivity.class).putExtra("type", (short) 0);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, type0).setup().get();
        view(settings, R.id.button_reset_password).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();

        this.<TextView>view(reset, R.id.edit_user).setText("luis");
        this.<TextView>view(reset, R.id.edit_email).setText("luis@example.com");
        this.<TextView>view(reset, R.id.edit_client).setText("DEMO");
        view(reset, R.id.button_send).performClick();
        PluginHost.dialog(AlertDialog.class, LanguageManager.getText("ResetPasswordConfirm")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitForDialog(LanguageManager.getText("ResetPasswordSuccess"));
        try {
            ServiceManager.doLogin(new Credentials("luis", "luis-2024", "DEMO"));
            fail("the old password still logs in");
        } catch (SoapException expected) {
            // IncorrectCredentials
        }
    }

    /** A reset the server refuses (the mail is not the user's) shows the refusal's text. */
    @Test
    public void refusedResetShowsTheServersText() throws Exception {
        PluginHost.loginPage();
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        this.<TextView>view(reset, R.id.edit_user).setText("luis");
        this.<TextView>view(reset, R.id.edit_email).setText("ana@example.com");
        this.<TextView>view(reset, R.id.edit_client).setText("DEMO");
        view(reset, R.id.button_send).performClick();
        ((AlertDialog) PluginHost.dialog(AlertDialog.class, LanguageManager.getText("ResetPasswordConfirm"))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        PluginHost.waitFor(() -> "No existe un usuario con esos datos".equals(ShadowToast.getTextOfLatestToast()));
    }

    @SuppressWarnings("unchecked")
    private <T extends android.view.View> T view(Object parent, int id) {
        return parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((android.view.View) parent).findViewById(id);
    }

    /** Types into the password field of a LayoutEditPassword. */
    private void type(Activity activity, int layout, String text) {
        this.<TextView>view(view(activity, layout), R.id.edit_text).setText(text);
    }

    private static void waitForDialog(String message) throws InterruptedException {
        PluginHost.waitFor(() -> PluginHost.dialog(android.app.Dialog.class, message) != null);
    }
}
