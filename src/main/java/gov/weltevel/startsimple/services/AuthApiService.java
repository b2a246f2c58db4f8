/*
 * Declares two POST endpoints, auth and auth/token; both return an AuthResponse and are called
 * through AuthApiClient.
 */
package gov.weltevel.startsimple.services;

import gov.weltevel.startsimple.services.requests.AuthRequest;
import gov.weltevel.startsimple.services.requests.RefreshTokenRequest;
import gov.weltevel.startsimple.services.responses.AuthResponse;

import io.reactivex.Single;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AuthApiService {
    @POST("auth")
    Single<AuthResponse> authenticate(@Body AuthRequest user);

    @POST("auth/token")
    Single<AuthResponse> refreshToken(@Body RefreshTokenRequest user);

}
