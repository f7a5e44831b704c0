package com.obrovio.core.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PGUIPluginTest {

    static final String UI = "PGUIPlugin";

    /** Starts an action that answers when the user is done, and waits for its dialog. */
    static <T> T open(PluginHost host, String action, String args, java.util.function.Supplier<T> dialog) throws Exception {
        host.results.clear();
        org.apache.cordova.CallbackContext callback = new org.apache.cordova.CallbackContext(action, host.webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                synchronized (host.results) {
                    host.results.add(result);
                }
            }
        };
        Object before = dialog.get();
        host.webView.getPluginManager().getPlugin(UI).execute(action, new org.json.JSONArray("[" + args + "]"), callback);
        return next(dialog, before);
    }

    /** The dialog shown after the given one. */
    static <T> T next(java.util.function.Supplier<T> dialog, Object before) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (dialog.get() != null && dialog.get() != before)
                return dialog.get();
        }
        throw new AssertionError("no dialog shown");
    }

    /** The last dialog of that kind shown (another kind, e.g. a progress dialog, may have come after it). */
    public static <T> T latest(Class<T> kind) {
        java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (kind.isInstance(shown.get(i))) return kind.cast(shown.get(i));
        }
        return null;
    }

    static JSONObject answer(PluginHost host) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(host.await().getMessage());
    }

    @Test
    public void progressPickersAndOrientation() throws Exception {
        PluginHost host = new PluginHost();

        // progress dialog
        assertEquals(PluginResult.Status.OK.ordinal(), host.call(UI, "ShowProgressBar", "Sincronizando", "Espere").getStatus());
        java.lang.reflect.Field shared = BasePlugin.class.getDeclaredField("mProgressDlg"); // the plugins' one dialog
        shared.setAccessible(true);
        ProgressDialog progress = (ProgressDialog) shared.get(null);
        assertTrue(progress.isShowing());
        assertEquals("Espere", shadowOf(progress).getMessage().toString());
        host.call(UI, "DismissProgressBar");
        assertFalse(progress.isShowing());

        // date picker: starts on the given date (months 1-12), answers the chosen one in the same shape
        String given = "{\"day\":5,\"month\":3,\"year\":2025,\"hour\":8,\"minute\":30,\"second\":15}";
        DatePickerDialog date = open(host, "OpenDatePicker", given, () -> latest(DatePickerDialog.class));
        assertEquals(2, shadowOf(date).getMonthOfYear());
        date.updateDate(2025, 11, 24);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject chosen = answer(host);
        assertEquals("{\"month\":12,\"year\":2025,\"day\":24,\"hour\":8,\"minute\":30,\"second\":15}", chosen.toString());

        // time picker
        TimePickerDialog time = open(host, "OpenTimePicker", given, () -> latest(TimePickerDialog.class));
        time.updateTime(17, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("{\"month\":3,\"year\":2025,\"day\":5,\"hour\":17,\"minute\":45,\"second\":0}", answer(host).toString());

        // date then time
        DatePickerDialog both = open(host, "OpenDateTimePicker", given, () -> latest(DatePickerDialog.class));
        both.updateDate(2026, 0, 2);
        TimePickerDialog previous = latest(TimePickerDialog.class);
        both.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TimePickerDialog then = next(() -> latest(TimePickerDialog.class), previous);
        then.updateTime(6, 5);
        then.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("{\"month\":1,\"year\":2026,\"day\":2,\"hour\":6,\"minute\":5,\"second\":0}", answer(host).toString());

        // orientation: applied by the host activity; an unknown value is refused
        host.call(UI, "SetOrientation", "{\"orientation\":\"landscapeLeft\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, host.activity.getRequestedOrientation());
        PluginResult refused = host.call(UI, "SetOrientation", "{\"orientation\":\"diagonal\"}");
        assertEquals(100, new JSONObject(refused.getMessage()).getInt("errorCode"));
    }
}
