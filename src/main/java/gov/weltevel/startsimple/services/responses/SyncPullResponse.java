/*
 * Response body for one page of a pull sync: the user, six lists of synced records, an updated_at
 * time, a timestamp and the number of the next page.
 */
package gov.weltevel.startsimple.services.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import gov.weltevel.startsimple.models.ChallengeProgress;
import gov.weltevel.startsimple.models.Completion;
import gov.weltevel.startsimple.models.Earning;
import gov.weltevel.startsimple.models.Favorite;
import gov.weltevel.startsimple.models.Reminder;
import gov.weltevel.startsimple.models.Selection;
import gov.weltevel.startsimple.models.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SyncPullResponse {

    @Expose public String id;
    @Expose public User user;
    /**
     * The lists start empty, so a key missing from the JSON leaves an empty list, but an explicit
     * null in the JSON replaces the list with null.
     */
    @Expose public List<Selection> selections = new ArrayList<>();
    @Expose public List<Completion> completions= new ArrayList<>();
    @Expose public List<Earning> earnings= new ArrayList<>();
    @Expose public List<ChallengeProgress> progressions= new ArrayList<>();
    @Expose public List<Reminder> activities= new ArrayList<>();
    @Expose public List<Favorite> favorites = new ArrayList<>();
    @Expose @SerializedName("updated_at") public Date updatedAt;
    @Expose public Date timestamp;
    /**
     * Because nextPage is a primitive int, it reads as 0 when the key is absent.
     */
    @Expose @SerializedName("next_page") public int nextPage;
}
