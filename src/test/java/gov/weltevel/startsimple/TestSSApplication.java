package gov.weltevel.startsimple;

import gov.weltevel.startsimple.analytics.Analytics;

import com.squareup.picasso.PicassoProvider;

import io.branch.referral.Branch;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

/**
 * The app as Robolectric runs it here (it loads Test + the manifest's application class). Each test
 * is a new process to the app, so the analytics singleton of an earlier test is cleared; the
 * manifest's content providers are created as the system does; Branch's API is pointed at this
 * machine, so no run reaches outside.
 */
public class TestSSApplication extends SSApplication {
    @Override
    public void onCreate() {
        try {
            Field singleton = Analytics.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // the system creates the manifest's content providers before the application
        Robolectric.setupContentProvider(PicassoProvider.class, getPackageName() + ".com.squareup.picasso");
        super.onCreate();
        Branch.setAPIUrl(getString(R.string.api_base_url));
    }
}
