/*
 * Stand-in for the Wearable Support Library's WearableActivity (not served): an activity that
 * can ask to stay on in ambient mode; there is no ambient mode here.
 */
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {
    public void setAmbientEnabled() {
    }
}
