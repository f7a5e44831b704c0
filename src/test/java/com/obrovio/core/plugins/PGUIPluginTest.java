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

/**
 * The plugin answers some actions only after a dialog is closed, so these tests wait for the
 * dialog and then press its button.
 */
@RunWith(RobolectricTestRunner.class)
public class PGUIPluginTest {

    static final String UI = "PGUIPlugin";

    /** The dialog of that kind once it shows (the action answers when the user is done with it). */
    static <T extends android.app.Dialog> T shown(Class<T> kind) throws Exception {
        // The dialog is shown later from the plugin, so this polls until one of that kind is
        // showing and then returns the newest.
        PluginHost.waitFor(() -> PluginHost.dialog(kind, null) != null);
        return PluginHost.dialog(kind, null);
    }

    static JSONObject answer(PluginHost.Call call) throws Exception {
        return new JSONObject(call.await().getMessage());
    }

    @Test
    public void progressPickersAndOrientation() throws Exception {
        PluginHost host = new PluginHost();

        // progress dialog
        assertEquals(PluginResult.Status.OK.ordinal(), host.call(UI, "ShowProgressBar", "Sincronizando", "Espere").getStatus());
        // The progress dialog is a static field of BasePlugin that the action's answer does not
        // carry, so it is read by reflection. Renaming the field breaks this line.
        java.lang.reflect.Field shared = BasePlugin.class.getDeclaredField("mProgressDlg"); // the plugins' one dialog
        shared.setAccessible(true);
        ProgressDialog progress = (ProgressDialog) shared.get(null);
        assertTrue(progress.isShowing());
        assertEquals("Espere", shadowOf(progress).getMessage().toString());
        host.call(UI, "DismissProgressBar");
        assertFalse(progress.isShowing());

        // date picker: starts on the given date (months 1-12), answers the chosen one in the same shape
        String given = "{\"day\":5,\"month\":3,\"year\":2025,\"hour\":8,\"minute\":30,\"second\":15}";
        PluginHost.Call call = host.exec(UI, "OpenDatePicker", "[" + given + "]");
        DatePickerDialog date = shown(DatePickerDialog.class);
        // The page counts months 1-12 and the picker counts them 0-11, so the given month 3 shows
        // as 2.
        assertEquals(2, shadowOf(date).getMonthOfYear());
        // The picker's month is zero-based, so 11 is December and the answer's month reads 12.
        date.updateDate(2025, 11, 24);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject chosen = answer(call);
        // The answer keeps the time fields it was given, including second 15.
        assertEquals("{\"month\":12,\"year\":2025,\"day\":24,\"hour\":8,\"minute\":30,\"second\":15}", chosen.toString());

        // time picker
        call = host.exec(UI, "OpenTimePicker", "[" + given + "]");
        TimePickerDialog time = shown(TimePickerDialog.class);
        time.updateTime(17, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only hour and minute are taken from the picker; the date stays as given and second comes
        // back 0, not 15.
        assertEquals("{\"month\":3,\"year\":2025,\"day\":5,\"hour\":17,\"minute\":45,\"second\":0}", answer(call).toString());

        // date then time
        call = host.exec(UI, "OpenDateTimePicker", "[" + given + "]");
        DatePickerDialog both = shown(DatePickerDialog.class);
        both.updateDate(2026, 0, 2);
        both.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time picker appears only after the date picker's OK, and the single answer waits for
        // both.
        TimePickerDialog then = shown(TimePickerDialog.class);
        then.updateTime(6, 5);
        then.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("{\"month\":1,\"year\":2026,\"day\":2,\"hour\":6,\"minute\":5,\"second\":0}", answer(call).toString());

        // orientation: applied by the host activity; an unknown value is refused
        host.call(UI, "SetOrientation", "{\"orientation\":\"landscapeLeft\"}");
        // The orientation change is posted to the main looper, so the looper is run before reading
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        // "landscapeLeft" maps to reverse landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, host.activity.getRequestedOrientation());
        PluginResult refused = host.call(UI, "SetOrientation", "{\"orientation\":\"diagonal\"}");
        assertEquals(100, new JSONObject(refused.getMessage()).getInt("errorCode"));
    }
}
