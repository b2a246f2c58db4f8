/*
 * Builds the context map sent with events: the traits under one key, then an app map from the
 * package info and an os map from the platform release. As a LinkedHashMap it keeps its keys in
 * insertion order when serialized.
 */
package gov.weltevel.startsimple.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What every event says of where it comes from: the traits, the app and the device.
 */
public class AnalyticsContext extends LinkedHashMap<String, Object> {
    private static final String TRAITS_KEY = "traits";

    AnalyticsContext(Map<String, Object> map) {
        super(map);
    }

    static AnalyticsContext create(Context context, Traits traits) {
        AnalyticsContext analyticsContext = new AnalyticsContext(new LinkedHashMap<>());
        // traits() casts this entry back, so it must stay a Traits object.
        analyticsContext.put(TRAITS_KEY, traits);

        PackageInfo packageInfo = Analytics.getPackageInfo(context);
        Map<String, Object> app = new LinkedHashMap<>();
        app.put("namespace", packageInfo.packageName);
        app.put("version", packageInfo.versionName);
        app.put("build", packageInfo.versionCode);
        analyticsContext.put("app", app);

        Map<String, Object> os = new LinkedHashMap<>();
        os.put("name", "Android");
        os.put("version", Build.VERSION.RELEASE);
        analyticsContext.put("os", os);
        return analyticsContext;
    }

    public Traits traits() {
        return (Traits) get(TRAITS_KEY);
    }
}
