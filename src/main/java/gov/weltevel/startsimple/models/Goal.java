package gov.weltevel.startsimple.models;

import com.google.android.gms.wearable.DataMap;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * A goal a user can choose for a food group, with its tips; static content from the server.
 */
public class Goal extends RealmObject {

    @PrimaryKey
    @Expose
    public String id;

    @Expose
    public String name;

    @SerializedName("food_group")
    @Expose
    public String foodGroupType;

    @SerializedName("tip_image_url")
    @Expose
    public String tipImageUrl;

    @Expose
    public RealmList<Tip> tips;

    @SerializedName("updated_at")
    @Expose
    public Date updatedAt;

    @SerializedName("deleted_at")
    @Expose
    public Date deletedAt;

    /**
     * The user's selection and completion of this goal for the day shown; set by screens, not stored.
     */
    @Ignore
    public Selection selection;

    @Ignore
    public Completion completion;

    public Goal() {
    }

    /**
     * Bundle for the Wearable Data Layer: what the watch shows of a goal.
     */
    public DataMap dataMap() {
        DataMap map = new DataMap();
        map.putString("id", id);
        map.putString("name", name);
        map.putBoolean("isComplete", completion != null && completion.isCompleted);
        return map;
    }

    /* Realm accessors */

    public String realmGet$foodGroupType() {
        return foodGroupType;
    }

    public String realmGet$id() {
        return id;
    }

    public String realmGet$name() {
        return name;
    }

    public String realmGet$tipImageUrl() {
        return tipImageUrl;
    }

    public RealmList<Tip> realmGet$tips() {
        return tips;
    }
}
