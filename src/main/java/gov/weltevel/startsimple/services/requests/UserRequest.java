/*
 * Serializable snapshot of a User, built by reading each field through Realm's accessor methods so
 * that the request holds plain values rather than the model object itself.
 */
package gov.weltevel.startsimple.services.requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import gov.weltevel.startsimple.models.User;

import java.util.Date;

public class UserRequest {

    @Expose public String id;
    @Expose public String sub;
    @Expose public String email;
    /**
     * The constructor always overwrites these empty-string defaults, so a null name on the user
     * becomes null here.
     */
    @Expose @SerializedName("given_name") public String givenName = "";
    @Expose @SerializedName("family_name") public String familyName = "";
    @Expose @SerializedName("updated_at") public Date updatedAt;
    @Expose @SerializedName("last_synced_at") public Date lastSyncedAt;
    @Expose @SerializedName("quiz_code") public String quizCode;
    /**
     * Sent under the applied_quiz_code key.
     */
    @Expose @SerializedName("applied_quiz_code") public boolean hasAppliedQuizCode;

    public UserRequest(User user) {
        this.id = user.realmGet$id();
        this.sub = user.realmGet$sub();
        this.email = user.realmGet$email();
        this.givenName = user.realmGet$givenName();
        this.familyName = user.realmGet$familyName();
        this.updatedAt = user.realmGet$updatedAt();
        this.lastSyncedAt = user.realmGet$lastSyncedAt();
        this.quizCode = user.realmGet$quizCode();
        this.hasAppliedQuizCode = user.realmGet$hasAppliedQuizCode();
    }
}
