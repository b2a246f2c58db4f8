/*
 * Stores a titled, ordered group of badges as a Realm object filled from JSON by Gson, linking its
 * Badge objects through a RealmList; order defaults to 0, and accessors return fields unchanged.
 */
package gov.weltevel.startsimple.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

@SuppressWarnings({"WeakerAccess", "NullableProblems"})
public class BadgeGroup extends RealmObject {

    @PrimaryKey
    @Expose
    public String id;

    @Expose
    public String title;

    @Expose
    public int order;

    // The badges arrive nested inside the group's JSON.
    @Expose
    public RealmList<Badge> badges;

    @SerializedName("updated_at")
    @Expose
    public Date updatedAt;

    public BadgeGroup() {
        order = 0;
    }

    /* Realm accessors */

    public RealmList<Badge> realmGet$badges() {
        return badges;
    }

    public String realmGet$id() {
        return id;
    }

    public String realmGet$title() {
        return title;
    }
}
