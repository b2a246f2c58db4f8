/*
 * Request body for pulling synced data, carrying an id, an updated_at time, a page number and an
 * all_badge_groups flag, each sent under the JSON key set by its annotation.
 */
package gov.weltevel.startsimple.services.requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class SyncPullRequest {

    @Expose public String id;
    @Expose @SerializedName("updated_at") public Date updatedAt;
    @Expose public int page;
    @Expose @SerializedName("all_badge_groups") public boolean allBadgeGroups;

    public SyncPullRequest(String id, Date updatedAt, int page, boolean allBadgeGroups) {
        this.id = id;
        this.updatedAt = updatedAt;
        this.page = page;
        this.allBadgeGroups = allBadgeGroups;
    }
}
