/*
 * Request body for the refresh-token grant: the constructor fixes grant_type to refresh_token, and
 * refresh_token carries the token passed in.
 */
package gov.weltevel.startsimple.services.requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RefreshTokenRequest {

    @Expose
    @SerializedName("grant_type")
    public final String grantType;

    @Expose
    @SerializedName("refresh_token")
    public String refreshToken;

    public RefreshTokenRequest(String refreshToken) {
        this.grantType = "refresh_token";
        this.refreshToken = refreshToken;
    }
}
