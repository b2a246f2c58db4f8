/*
 * Records that a user completed one goal on a given day, as a Realm object that Gson also maps to
 * JSON. The user and goal links are read from JSON but left out when writing it, so goalId carries
 * the goal reference outward.
 */
package gov.weltevel.startsimple.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.UUID;

public class Completion extends RealmObject {

    @Expose
    @PrimaryKey
    public String id;

    @Expose(serialize = false)
    public User user;

    @Expose(serialize = false)
    public Goal goal;

    @Expose
    @SerializedName("goal_id")
    public String goalId;

    @Expose
    @SerializedName("completed")
    public boolean isCompleted;

    @Expose
    @SerializedName("completed_on")
    public String completedOn;

    @Expose
    @SerializedName("updated_at")
    public Date updatedAt;

    public Completion() {
        // Each new instance gets a random UUID string as its primary key.
        id = UUID.randomUUID().toString();
    }

    /**
     * goal must be non-null because goal.id is read. goalId copies that id, and isCompleted starts
     * true.
     */
    public Completion(User user, Goal goal, String completedOn) {
        this.id = UUID.randomUUID().toString();
        this.user = user;
        this.goal = goal;
        this.completedOn = completedOn;
        this.isCompleted = true;
        this.goalId = goal.id;
    }

    /* Realm accessors */

    public String realmGet$completedOn() {
        // Returns the field directly, with no lookup or conversion.
        return completedOn;
    }

    public Goal realmGet$goal() {
        return goal;
    }

    public boolean realmGet$isCompleted() {
        return isCompleted;
    }

    public User realmGet$user() {
        return user;
    }
}
