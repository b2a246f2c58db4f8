/*
 * A shared Gson wrapper that reads a JSON object into a string-keyed map and writes any map back
 * out as JSON.
 */
package gov.weltevel.startsimple.analytics;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Turns maps into JSON and back.
 */
class Cartographer {
    static final Cartographer INSTANCE = new Cartographer();

    private final Gson gson = new Gson();

    Map<String, Object> fromJson(String json) {
        // The anonymous TypeToken subclass keeps the generic Map type at runtime for Gson.
        return gson.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
    }

    String toJson(Map<?, ?> map) {
        return gson.toJson(map);
    }
}
