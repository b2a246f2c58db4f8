/*
 * Records a badge that a user earned on a given day, as a Realm object that Gson maps to JSON. The
 * badge is kept only as its id string under the JSON key "badge". The user link is read from JSON
 * but never written.
 */
package gov.weltevel.startsimple.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * A badge earned by a user on a given day.
 */
public class Earning extends RealmObject {

    @Expose
    @PrimaryKey
    public String id;

    @Expose(serialize = false)
    public User user;

    @Expose
    @SerializedName("badge")
    public String badgeType;

    @Expose
    @SerializedName("created_at")
    public Date createdAt;

    @Expose
    @SerializedName("earned_on")
    public String earnedOn;

    @Expose
    @SerializedName("updated_at")
    public Date updatedAt;

    public Earning() {
        // A random UUID string gives each new instance its own primary key.
        id = UUID.randomUUID().toString();
    }

    /**
     * badge must be non-null, since its id is read. createdAt is stamped with the current time
     * through Joda DateTime; updatedAt is left unset here.
     */
    public Earning(User user, Badge badge, String earnedOn) {
        this.id = UUID.randomUUID().toString();
        this.user = user;
        this.badgeType = badge.id;
        this.createdAt = new DateTime().toDate();
        this.earnedOn = earnedOn;
    }

    /* Realm accessors */

    public String realmGet$badgeType() {
        return badgeType;
    }

    public String realmGet$earnedOn() {
        return earnedOn;
    }

    public User realmGet$user() {
        return user;
    }
}
