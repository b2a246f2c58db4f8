/*
 * Marks one tip as a favorite of one user, as a Realm object that Gson maps to JSON. The user and
 * tip object links are read but never written, so userId and tipId carry both references in
 * outgoing JSON.
 */
package gov.weltevel.startsimple.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.UUID;

/**
 * A favorite tip owned by one user.
 */
public class Favorite extends RealmObject {

    @Expose
    @PrimaryKey
    public String id;

    @Expose(serialize = false)
    public User user;

    @Expose
    @SerializedName("user_id")
    public String userId;

    @Expose(serialize = false)
    public Tip tip;

    @Expose
    @SerializedName("tip_id")
    public String tipId;

    @Expose
    @SerializedName("deleted_at")
    public Date deletedAt;

    @Expose
    @SerializedName("favorite")
    public boolean isFavorite;

    @Expose
    @SerializedName("updated_at")
    public Date updatedAt;

    public Favorite() {
        // A random UUID string gives each new instance a distinct primary key.
        this.id = UUID.randomUUID().toString();
    }

    /**
     * user and tip must both be non-null, because their ids are copied. isFavorite starts true and
     * deletedAt stays null.
     */
    public Favorite(User user, Tip tip) {
        this.id = UUID.randomUUID().toString();
        this.user = user;
        this.tip = tip;
        this.isFavorite = true;
        this.userId = user.id;
        this.tipId = tip.id;
    }

    /* Realm accessors */

    public boolean realmGet$isFavorite() {
        return isFavorite;
    }

    public Tip realmGet$tip() {
        return tip;
    }

    public String realmGet$userId() {
        return userId;
    }
}
