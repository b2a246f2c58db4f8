/*
 * Realm model for a tip that reaches its goal through the inverse link that Realm keeps from
 * Goal.tips, rather than through goalId.
 */
package gov.weltevel.startsimple.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Represents a tip, linked back to goals through their tips list.
 * <p>
 * JSON:
 * <tip>
 * <id>
 * <text>
 * <goal_id>
 * <image_url>
 * <updated_at>
 * <deleted_at>
 */
public class Tip extends RealmObject {

    /**
     * Realm fills this with every Goal whose tips list contains this tip; on an unmanaged tip it
     * stays null.
     */
    @LinkingObjects("tips")
    private final RealmResults<Goal> goals = null;

    @PrimaryKey
    @Expose
    public String id;

    @Expose
    public String text;

    @SerializedName("goal_id")
    @Expose
    public String goalId;

    @SerializedName("image_url")
    @Expose
    public String imageUrl;

    @SerializedName("updated_at")
    @Expose
    public Date updatedAt;

    @SerializedName("deleted_at")
    @Expose
    public Date deletedAt;

    public Tip() {

    }

    /**
     * Returns the first linking goal; first() throws on an empty result, so it only works for tips
     * that some goal lists.
     */
    public Goal goal() {
        return goals.first();
    }

    /* Realm accessors */

    public Date realmGet$deletedAt() {
        return deletedAt;
    }

    public String realmGet$goalId() {
        return goalId;
    }

    public String realmGet$id() {
        return id;
    }

    public String realmGet$imageUrl() {
        return imageUrl;
    }

    public String realmGet$text() {
        return text;
    }
}
