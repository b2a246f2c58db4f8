/*
 * Realm model recording that a user selected a goal on a given day, read and written as JSON by
 * Gson. The three-argument constructor marks the selection as selected and copies goal.id into
 * goalId, so a null goal throws there. goal and user are read but not written, so outgoing JSON
 * carries only goalId.
 */
package gov.weltevel.startsimple.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.UUID;

/**
 * Selections associate goals with users and record the day the goal was selected.
 * <p>
 * JSON:
 * <selection>
 * <id>
 * <goal_id>
 * <selected>
 * <selected_on>
 * <updated_at>
 */

public class Selection extends RealmObject {
    @PrimaryKey
    @Expose
    public String id;

    @SerializedName("goal_id")
    @Expose
    public String goalId;

    @Expose(serialize = false)
    public Goal goal;

    @Expose(serialize = false)
    public User user;

    /**
     * Sent as selected in JSON; the three-argument constructor sets it to true.
     */
    @SerializedName("selected")
    @Expose
    public boolean isSelected;

    @SerializedName("updated_at")
    @Expose
    public Date updatedAt;

    /**
     * Day of selection kept as a string exactly as the caller passes it.
     */
    @Expose
    @SerializedName("selected_on")
    public String selectedOn;

    public Selection() {
        id = UUID.randomUUID().toString();
    }

    public Selection(User user, Goal goal, String selectedOn) {
        id = UUID.randomUUID().toString();
        this.user = user;
        this.goal = goal;
        this.selectedOn = selectedOn;
        this.isSelected = true;
        this.goalId = goal.id;
    }

    /* Realm accessors */

    public Goal realmGet$goal() {
        return goal;
    }

    public String realmGet$goalId() {
        return goalId;
    }

    public String realmGet$id() {
        return id;
    }

    public boolean realmGet$isSelected() {
        return isSelected;
    }

    public String realmGet$selectedOn() {
        return selectedOn;
    }

    public Date realmGet$updatedAt() {
        return updatedAt;
    }
}
