package com.obrovio.core.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Address;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class LocationPluginTest {

    static final String L = "PGLocationPlugin";

    /** Location, geocoding both ways, the providers' state and the settings screen. */
    @Test
    public void locationGeocodingProvidersAndSettings() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PluginHost.locate(40.4168, -3.7038);
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "Calle Mayor 1");
        address.setAddressLine(1, "Madrid");
        address.setLatitude(40.4155);
        address.setLongitude(-3.7074);
        GeocoderShadow.sAddresses.add(address);
        PluginHost host = new PluginHost();

        JSONObject location = new JSONObject(host.exec(L, "GetLocation", "[]").value());
        assertEquals(40.4168, location.getDouble("latitude"), 1e-9);
        assertEquals(-3.7038, location.getDouble("longitude"), 1e-9);
        assertEquals(650, location.getDouble("altitude"), 1e-9);

        JSONObject reverse = new JSONObject(host.exec(L, "GetAddressByCoords", "['{\"latitude\":40.4155,\"longitude\":-3.7074}']").value());
        assertEquals("Calle Mayor 1, Madrid", reverse.getString("address"));
        // the device's own position when no point is given
        assertEquals(40.4168, new JSONObject(host.exec(L, "GetAddressByCoords", "[]").value()).getDouble("latitude"), 1e-9);
        // coordinates out of range (the bounds are excluded)
        assertEquals(106, host.exec(L, "GetAddressByCoords", "['{\"latitude\":90,\"longitude\":0}']").errorCode());

        JSONObject forward = new JSONObject(host.exec(L, "GetCoordsByAddress", "['{\"address\":\"Calle Mayor 1, Madrid\"}']").value());
        assertEquals(40.4155, forward.getDouble("latitude"), 1e-9);
        assertEquals(-3.7074, forward.getDouble("longitude"), 1e-9);

        assertEquals("1", host.exec(L, "IsLocationEnabled", "[]").value());
        for (LocationManager manager : new LocationManager[]{app.getSystemService(LocationManager.class), host.activity.getSystemService(LocationManager.class)}) {
            shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        }
        assertEquals("0", host.exec(L, "IsLocationEnabled", "[]").value());
        assertEquals(108, host.exec(L, "GetLocation", "[]").errorCode());

        assertTrue(host.exec(L, "OpenLocationSettings", "[]").ok());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    /** An address the geocoder can't find is LocationNotAvailable, not a success at 0,0. */
    @Test
    public void anAddressNotFoundIsLocationNotAvailable() throws Exception {
        GeocoderShadow.sAddresses.clear();
        PluginHost host = new PluginHost();
        assertEquals(105, host.exec(L, "GetCoordsByAddress", "['{\"address\":\"Calle Inexistente 99\"}']").errorCode());
    }
}
