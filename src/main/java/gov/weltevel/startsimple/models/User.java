/*
 * Stores one signed-in user's profile and quiz and sync state as a Realm record, and Gson fills it
 * from the snake_case JSON the API returns. The Gson built in ApiClient skips any field without
 * @Expose, so every field here carries one. The constructor sets defaults that remain in place
 * when a payload leaves a key out. shortName reads the two name fields and tolerates either being
 * null.
 */
package gov.weltevel.startsimple.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class User extends RealmObject {

    /**
     * As the primary key, id lets Realm hold at most one User per id.
     */
    @Expose(deserialize = true)
    @PrimaryKey
    public String id;

    @Expose(deserialize = true)
    public String sub;

    @Expose(deserialize = true)
    public String email;

    @SerializedName("applied_quiz_code")
    @Expose(deserialize = true)
    public boolean hasAppliedQuizCode;

    @SerializedName("quiz_code")
    @Expose(deserialize = true)
    public String quizCode;

    /**
     * The score is boxed so that a missing or null score stays null instead of becoming 0.
     */
    @SerializedName("quiz_score")
    @Expose(deserialize = true)
    public Integer quizScore;

    @SerializedName("given_name")
    @Expose(deserialize = true)
    public String givenName;

    @SerializedName("family_name")
    @Expose(deserialize = true)
    public String familyName;

    @SerializedName("last_synced_at")
    @Expose(deserialize = true)
    public Date lastSyncedAt;

    @SerializedName("created_at")
    @Expose(deserialize = true)
    public Date createdAt;

    @SerializedName("updated_at")
    @Expose(deserialize = true)
    public Date updatedAt;

    @SerializedName("last_interacted_at")
    @Expose(deserialize = true)
    public Date lastInteractedAt;

    @SerializedName("myplate_interactions")
    @Expose(deserialize = true)
    public int myPlateInteractions;

    /**
     * Gson uses this no-arg constructor, so absent keys keep these values; an explicit JSON null
     * still overwrites a name with null.
     */
    public User() {
        this.givenName = "";
        this.familyName = "";
        this.createdAt = new Date();
        this.myPlateInteractions = 0;
    }

    /**
     * Keeps the given name and only the first letter of the family name, e.g. "Ana" and "Lopez"
     * give "Ana L."; an empty family name gives "Ana ." and two nulls give " .".
     */
    public String shortName() {
        String givenName = this.givenName != null ? this.givenName : "";
        String familyName = this.familyName != null ? this.familyName : "";
        if (familyName.length() > 0) {
            familyName = familyName.substring(0, 1);
        }

        return givenName + " " + familyName + ".";
    }

    /* Realm accessors */

    public Date realmGet$createdAt() {
        return createdAt;
    }

    public String realmGet$email() {
        return email;
    }

    public String realmGet$familyName() {
        return familyName;
    }

    public String realmGet$givenName() {
        return givenName;
    }

    public boolean realmGet$hasAppliedQuizCode() {
        return hasAppliedQuizCode;
    }

    public String realmGet$id() {
        return id;
    }

    /**
     * id is the only field with a setter accessor here; every other field is assigned directly.
     */
    public void realmSet$id(String value) {
        this.id = value;
    }

    public Date realmGet$lastSyncedAt() {
        return lastSyncedAt;
    }

    public int realmGet$myPlateInteractions() {
        return myPlateInteractions;
    }

    public String realmGet$quizCode() {
        return quizCode;
    }

    public Integer realmGet$quizScore() {
        return quizScore;
    }

    public String realmGet$sub() {
        return sub;
    }

    public Date realmGet$updatedAt() {
        return updatedAt;
    }
}
