/*
 * Lets OkHttp recover from an authentication challenge by exchanging the stored refresh token for
 * new tokens and retrying the failed request with a new bearer header. The refresh call blocks the
 * calling thread until it finishes. Returning null tells OkHttp to give up and deliver the
 * original response, which happens when no refresh token is stored or no auth response comes back.
 */
package gov.weltevel.startsimple.services.authenticators;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.services.requests.RefreshTokenRequest;
import gov.weltevel.startsimple.services.responses.AuthResponse;

import java.io.IOException;

import javax.annotation.Nullable;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.joda.time.DateTime;

import timber.log.Timber;

public class TokenAuthenticator implements Authenticator {

    private final SSApplication application;

    public TokenAuthenticator(SSApplication application) {
        this.application = application;
    }

    @Nullable @Override public Request authenticate(@Nullable Route route, Response response) throws IOException {
        String refreshToken = application.preferences().refreshToken();

        if (refreshToken == null) {
            return null;
        }

        RefreshTokenRequest request = new RefreshTokenRequest(refreshToken);
        AuthResponse authResponse = application.authApiClient().refreshToken(request).onErrorResumeNext(throwable -> null).blockingGet();

        if (authResponse == null) {
            Timber.e("auth response is null");
            return null;
        }

        // All three values are stored before the retry, so later requests and expiry checks use
        // the new pair; with an expiresIn of 3600 the expiry becomes one hour from now.
        application.preferences().setAccessToken(authResponse.accessToken);
        application.preferences().setRefreshToken(authResponse.refreshToken);
        application.preferences().setTokenExpiresAt(DateTime.now().plusSeconds(authResponse.expiresIn));
        return response.request().newBuilder().header("Authorization", "Bearer " + authResponse.accessToken).build();
    }
}
