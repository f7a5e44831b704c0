package com.obrovio.utils.serializer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.util.ArrayList;

public class JsonHelperTest {

    /** The field kinds of the app's settings (AppSettings). */
    static class Settings {
        String directoryName;
        boolean dbEncrypted;
        int orientation;
        long defaultLanguageId;
        String[] nonDeleteEntities;
        Fleet fleet;
        Object extra;
    }

    static class Fleet {
        boolean enabled;
        @SerializedName("Interval") int interval;
    }

    @Test
    public void settingsShapeAndTypedListRoundTrip() {
        Settings settings = JsonHelper.fromJson("{\"directoryName\":\"obrovio\",\"dbEncrypted\":true,"
                + "\"orientation\":1,\"defaultLanguageId\":3000000000,\"nonDeleteEntities\":[\"A\",\"B\"],"
                + "\"fleet\":{\"enabled\":true,\"Interval\":30},\"extra\":{\"k\":[1,2]}}", Settings.class);
        assertEquals("obrovio", settings.directoryName);
        assertTrue(settings.dbEncrypted);
        assertEquals(1, settings.orientation);
        assertEquals(3000000000L, settings.defaultLanguageId);
        assertArrayEquals(new String[]{"A", "B"}, settings.nonDeleteEntities);
        assertEquals(30, settings.fleet.interval);
        assertTrue(settings.extra instanceof LinkedTreeMap);

        String json = JsonHelper.toJson(settings.fleet);
        assertEquals("{\"enabled\":true,\"Interval\":30}", json);
        ArrayList<Fleet> list = JsonHelper.fromJson("[" + json + "]", new TypeToken<ArrayList<Fleet>>() {}.getType());
        assertEquals(30, list.get(0).interval);
    }
}
