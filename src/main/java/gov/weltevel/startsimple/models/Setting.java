/*
 * Realm key/value pair keyed by a unique string, with both fields exposed to Gson; its class is
 * created by migration step 15.
 */
package gov.weltevel.startsimple.models;

import com.google.gson.annotations.Expose;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Setting extends RealmObject {

    @Expose
    @PrimaryKey
    public String key;

    @Expose
    public String value;

    public Setting() {
    }

    public Setting(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /* Realm accessors */

    public String realmGet$value() {
        return value;
    }
}
