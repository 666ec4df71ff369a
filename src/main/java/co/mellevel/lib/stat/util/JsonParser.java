package co.mellevel.lib.stat.util;

import com.google.gson.Gson;

/**
 * Parses JSON text into objects with Gson.
 */
public class JsonParser {
    private static final Gson gson = new Gson();

    public static <T> T fromJson(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }
}
