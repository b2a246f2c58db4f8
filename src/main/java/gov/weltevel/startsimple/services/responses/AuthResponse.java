package gov.weltevel.startsimple.services.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Tokens the API gives for a sign-in token or a refresh token; expiresIn is in seconds.
 */
public class AuthResponse {
    @Expose
    @SerializedName("access_token")
    public String accessToken;

    @Expose
    @SerializedName("refresh_token")
    public String refreshToken;

    @Expose
    @SerializedName("expires_in")
    public int expiresIn;
}
