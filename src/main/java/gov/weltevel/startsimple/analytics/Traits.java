/*
 * Holds the user traits as an insertion-ordered map, with a random anonymous id set when one is
 * created. The nested Cache saves them as JSON under one key in the analytics preferences through
 * Cartographer and rebuilds a Traits from that JSON.
 */
package gov.weltevel.startsimple.analytics;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * What is known of the person using the app: an anonymous id made on first launch, and the user
 * id once there is one.
 */
public class Traits extends LinkedHashMap<String, Object> {
    private static final String ANONYMOUS_ID_KEY = "anonymousId";
    private static final String USER_ID_KEY = "userId";

    private Traits(Map<String, Object> map) {
        super(map);
    }

    public static Traits create() {
        Traits traits = new Traits(new LinkedHashMap<>());
        // A random UUID string, so each create() call makes a new anonymous id; the same id is
        // kept across launches only through the Cache.
        traits.put(ANONYMOUS_ID_KEY, UUID.randomUUID().toString());
        return traits;
    }

    public String anonymousId() {
        return (String) get(ANONYMOUS_ID_KEY);
    }

    public String userId() {
        return (String) get(USER_ID_KEY);
    }

    /**
     * Keeps the traits across launches in the analytics preferences.
     */
    static class Cache {
        private static final String TRAITS_KEY = "traits";
        private final SharedPreferences preferences;
        private final Cartographer cartographer;

        Cache(Application application, Cartographer cartographer) {
            this.preferences = Utils.getAnalyticsSharedPreferences(application);
            this.cartographer = cartographer;
        }

        boolean isSet() {
            return preferences.contains(TRAITS_KEY);
        }

        Traits get() {
            String json = preferences.getString(TRAITS_KEY, null);
            // Null when no traits were ever saved under the key.
            return json == null ? null : new Traits(cartographer.fromJson(json));
        }

        void set(Traits traits) {
            // apply() writes to disk in the background, but the in-memory preferences hold the new
            // JSON at once, so a get() right after returns it.
            preferences.edit().putString(TRAITS_KEY, cartographer.toJson(traits)).apply();
        }
    }
}
