package com.obrovio.utils.serializer;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * JSON conversion with a default Gson: field names as declared, {@code @SerializedName} honoured,
 * parse errors thrown as {@link com.google.gson.JsonSyntaxException}.
 */
public class JsonHelper {

    /**
     * Gson instances are thread-safe, so this one instance is shared by every caller.
     */
    private static final Gson GSON = new Gson();

    /**
     * A null or empty json string gives null rather than an exception.
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        return GSON.fromJson(json, classOfT);
    }

    public static <T> T fromJson(String json, Type typeOfT) {
        return GSON.fromJson(json, typeOfT);
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
