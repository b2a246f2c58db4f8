package gov.weltevel.startsimple.analytics;

import java.util.LinkedHashMap;

/**
 * The properties of one tracked event.
 */
public class Properties extends LinkedHashMap<String, Object> {

    public Properties putValue(String key, Object value) {
        put(key, value);
        return this;
    }
}
