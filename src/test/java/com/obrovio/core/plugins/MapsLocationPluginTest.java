package com.obrovio.core.plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.obrovio.core.R;
import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.activities.maps.MapsLocation;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MapsLocationPluginTest {

    /** Job 3: SelectLocation opens the map picker (request 300) and answers the point it returns. */
    @Test
    public void selectLocationAnswersThePickersPoint() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AmplusActivity activity = PluginCalls.start();
        CordovaPlugin plugin = PluginCalls.plugin(activity, "PGMapsLocationPlugin");
        PluginCalls.Answer answer = new PluginCalls.Answer();
        plugin.execute("SelectLocation", new JSONArray("['destino']"), answer);

        ShadowActivity.IntentForResult opened = null;
        for (int i = 0; i < 500 && (opened = shadowOf(activity).getNextStartedActivityForResult()) == null; i++) Thread.sleep(10);
        assertEquals(MapsLocation.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(300, opened.requestCode);

        // the picker's done button with no point chosen on the map (the map needs Play services)
        MapsLocation picker = Robolectric.buildActivity(MapsLocation.class, opened.intent).setup().get();
        picker.findViewById(R.id.fab_done).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("", result.getStringExtra(MapsLocation.EXTRA_MAP_ADDRESS));
        shadowOf(activity).receiveResult(opened.intent, shadowOf(picker).getResultCode(), result);
        assertEquals("{\"address\":\"\",\"coordinates\":{\"latitude\":0,\"longitude\":0},\"target\":\"destino\",\"location\":\"0.0 , 0.0\"}", answer.await().value());

        // a point chosen: the picker's extras
        answer = new PluginCalls.Answer();
        plugin.execute("SelectLocation", new JSONArray("['origen']"), answer);
        for (int i = 0; i < 500 && (opened = shadowOf(activity).getNextStartedActivityForResult()) == null; i++) Thread.sleep(10);
        shadowOf(activity).receiveResult(opened.intent, MapsLocation.RESULT_OK, new Intent()
                .putExtra(MapsLocation.EXTRA_MAP_ADDRESS, "Calle Mayor 1, Madrid")
                .putExtra(MapsLocation.EXTRA_MAP_COORDINATES, new double[]{40.4155, -3.7074}));
        assertEquals("{\"address\":\"Calle Mayor 1, Madrid\",\"coordinates\":{\"latitude\":40.4155,\"longitude\":-3.7074},\"target\":\"origen\",\"location\":\"Calle Mayor 1, Madrid\"}",
                answer.await().value());
    }
}
