/*
 * One dated reminder for a challenge, stored in Realm and read from JSON; remindAt turns its date
 * and time strings into a local date-time.
 */
package gov.weltevel.startsimple.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.UUID;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ChallengeReminder extends RealmObject {

    @PrimaryKey
    @Expose
    public String id;

    @Expose
    @SerializedName("challenge_id")
    public String challengeId;

    @Expose
    public String title;

    @Expose
    public String message;

    @Expose
    @SerializedName("remind_on")
    public String remindOn;

    @Expose
    @SerializedName("remind_time")
    public String remindTime;

    @Expose
    @SerializedName("updated_at")
    public Date updatedAt;

    /**
     * Keeps the given id as the primary key and leaves challengeId and updatedAt null.
     */
    public ChallengeReminder(String id, String title, String message, String remindOn, String remindTime) {
        super();
        this.id = id;
        this.title = title;
        this.message = message;
        this.remindOn = remindOn;
        this.remindTime = remindTime;
    }

    /**
     * Assigns a random UUID id, so each reminder built this way gets its own key.
     */
    public ChallengeReminder() {
        super();
        id = UUID.randomUUID().toString();
    }

    /**
     * Trims both parts and returns null when either is null or blank, so padded server strings
     * still parse. Otherwise it parses date then time with the pattern, and a mismatch makes Joda
     * throw IllegalArgumentException.
     */
    public LocalDateTime remindAt() {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        if (remindOn != null && remindTime != null && remindOn.trim().length() != 0 && remindTime.trim().length() != 0) {
            return formatter.parseLocalDateTime(remindOn.trim() + " " + remindTime.trim());
        }
        return null;
    }

    /* Realm accessors */

    public String realmGet$id() {
        return id;
    }

    public String realmGet$message() {
        return message;
    }

    public String realmGet$remindOn() {
        return remindOn;
    }

    public String realmGet$remindTime() {
        return remindTime;
    }

    public String realmGet$title() {
        return title;
    }
}
