/*
 * Request body holding an access token, which Gson serializes under the access_token key.
 */
package gov.weltevel.startsimple.services.requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthRequest {
    @Expose
    @SerializedName("access_token")
    String accessToken;

    public AuthRequest(String accessToken) {
        this.accessToken = accessToken;
    }
}
