package gov.weltevel.startsimple.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A device registered to a user, identified by its token and platform.
 */
public class Device {

    /**
     * Plain Gson model, not stored in Realm, so it has no generated id.
     */
    @Expose
    public String id;

    @Expose
    @SerializedName("user_id")
    public String userId;

    @Expose
    public String token;

    @Expose
    public String platform;

    @Expose
    @SerializedName("invalid_at")
    public Date invalidAt;
}
