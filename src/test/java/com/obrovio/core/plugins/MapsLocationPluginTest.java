package com.obrovio.core.plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.obrovio.core.R;
import com.obrovio.core.activities.maps.MapsLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MapsLocationPluginTest {

    /** SelectLocation opens the map picker (request 300) and answers the point it returns. */
    @Test
    public void selectLocationAnswersThePickersPoint() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PluginHost host = new PluginHost();
        PluginHost.Call answer = host.exec("PGMapsLocationPlugin", "SelectLocation", "['destino']");

        ShadowActivity.IntentForResult opened = host.nextStarted();
        assertEquals(MapsLocation.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(300, opened.requestCode);

        // the picker's done button with no point chosen on the map (the map needs Play services)
        MapsLocation picker = Robolectric.buildActivity(MapsLocation.class, opened.intent).setup().get();
        picker.findViewById(R.id.fab_done).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("", result.getStringExtra(MapsLocation.EXTRA_MAP_ADDRESS));
        host.answer(opened, picker);
        assertEquals("{\"address\":\"\",\"coordinates\":{\"latitude\":0,\"longitude\":0},\"target\":\"destino\",\"location\":\"0.0 , 0.0\"}", answer.value());

        // a point chosen: the picker's extras
        answer = host.exec("PGMapsLocationPlugin", "SelectLocation", "['origen']");
        host.answer(host.nextStarted(), MapsLocation.RESULT_OK, new Intent()
                .putExtra(MapsLocation.EXTRA_MAP_ADDRESS, "Calle Mayor 1, Madrid")
                .putExtra(MapsLocation.EXTRA_MAP_COORDINATES, new double[]{40.4155, -3.7074}));
        assertEquals("{\"address\":\"Calle Mayor 1, Madrid\",\"coordinates\":{\"latitude\":40.4155,\"longitude\":-3.7074},\"target\":\"origen\",\"location\":\"Calle Mayor 1, Madrid\"}",
                answer.value());
    }
}
