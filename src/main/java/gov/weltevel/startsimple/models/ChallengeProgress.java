/*
 * Records one user's progress on one challenge: the completion and earning ids counted toward it,
 * enrollment, and whether start and end alerts were shown. Each constructor gives a fresh random
 * UUID id and empty lists. Three of them also link user and challenge, and two of those seed the
 * first completion or earning id. isComplete checks those lists against the linked challenge's
 * type and required counts.
 */
package gov.weltevel.startsimple.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.UUID;

import timber.log.Timber;

public class ChallengeProgress extends RealmObject {

    @PrimaryKey
    @Expose
    public String id;

    /**
     * Gson reads this from JSON but does not write it out, since serialize is false; challengeId
     * carries the link in outgoing JSON.
     */
    @Expose(serialize = false)
    public User user;

    /**
     * Like user, this is read but not serialized; isComplete needs it set.
     */
    @Expose(serialize = false)
    public Challenge challenge;

    @Expose
    @SerializedName("challenge_id")
    public String challengeId;
    @Expose
    @SerializedName("completion_ids")
    public RealmList<String> completionIds;
    @Expose
    @SerializedName("earning_ids")
    public RealmList<String> earningIds;

    @Expose
    @SerializedName("updated_at")
    public Date updatedAt;

    @Expose
    @SerializedName("enrolled")
    public boolean isEnrolled;

    @Expose
    @SerializedName("did_alert_start")
    public boolean didAlertStart;

    @Expose
    @SerializedName("did_alert_end")
    public boolean didAlertEnd;

    public ChallengeProgress() {
        super();
        completionIds = new RealmList<>();
        earningIds = new RealmList<>();
        id = UUID.randomUUID().toString();
        isEnrolled = true;
        didAlertStart = true;
        didAlertEnd = false;
    }

    /**
     * challenge and completion must be non-null because their ids are read directly; the
     * completion id becomes the first list entry.
     */
    public ChallengeProgress(User user, Challenge challenge, Completion completion) {
        super();
        completionIds = new RealmList<>();
        earningIds = new RealmList<>();
        id = UUID.randomUUID().toString();
        this.user = user;
        this.challenge = challenge;
        this.challengeId = challenge.id;
        this.completionIds.add(completion.id);
        isEnrolled = true;
        didAlertStart = true;
        didAlertEnd = false;
    }

    /**
     * Same as the completion form, but seeds earningIds instead, so it counts toward
     * requiredBadges.
     */
    public ChallengeProgress(User user, Challenge challenge, Earning earning) {
        super();
        completionIds = new RealmList<>();
        earningIds = new RealmList<>();
        id = UUID.randomUUID().toString();
        this.user = user;
        this.challenge = challenge;
        this.challengeId = challenge.id;
        this.earningIds.add(earning.id);
        isEnrolled = true;
        didAlertStart = true;
        didAlertEnd = false;
    }

    /**
     * Links user and challenge with empty lists and lets the caller choose the enrolled flag.
     */
    public ChallengeProgress(User user, Challenge challenge, boolean enrolled) {
        super();
        completionIds = new RealmList<>();
        earningIds = new RealmList<>();
        id = UUID.randomUUID().toString();
        this.user = user;
        this.challenge = challenge;
        this.challengeId = challenge.id;
        isEnrolled = enrolled;
        didAlertStart = true;
        didAlertEnd = false;
    }

    /**
     * Needs challenge set and its challengeType non-null, since a switch on a null String throws
     * NullPointerException. REQUIRED_GOALS compares the completion count with requiredGoals, and
     * REQUIRED_FOOD_GROUP_BADGES compares the earning count with requiredBadges, so 3 completions
     * meet a requiredGoals of 3. Every other type returns false.
     */
    public boolean isComplete() {
        boolean complete = false;
        String challengeType = challenge.challengeType;
        switch (challengeType) {
            case Challenge.REQUIRED_GOALS:
                complete = completionIds.size() >= challenge.requiredGoals;
                break;
            case Challenge.REQUIRED_STREAK_DAYS:
                Timber.e("implement challenge streaks");
                break;
            case Challenge.REQUIRED_FOOD_GROUP_BADGES:
                complete = earningIds.size() >= challenge.requiredBadges;
                break;
            case Challenge.REQUIRED_BADGES:
                Timber.e("implement challenge badges");
                break;
        }
        return complete;
    }

    /* Realm accessors */

    public RealmList<String> realmGet$completionIds() {
        return completionIds;
    }

    public boolean realmGet$didAlertEnd() {
        return didAlertEnd;
    }

    public RealmList<String> realmGet$earningIds() {
        return earningIds;
    }

    public boolean realmGet$isEnrolled() {
        return isEnrolled;
    }
}
