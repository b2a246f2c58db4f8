/*
 * Persists the AppAuth AuthState as its JSON form under one key in a private preferences file.
 * Each update rereads the saved state, applies the response or error to it, and writes the result
 * back through replace(), so the stored copy carries the state from one call to the next.
 */
package gov.weltevel.startsimple.libs;

import android.content.Context;
import android.content.SharedPreferences;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * Keeps the sign-in provider's AuthState, saved across launches.
 */
public class AuthStateManager {
    private static final String STORE_NAME = "auth_state";
    private static final String KEY_STATE = "state";

    private final SharedPreferences preferences;

    private AuthStateManager(Context context) {
        preferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    public static AuthStateManager getInstance(Context context) {
        // Uses the application context, so no activity is held; each call makes a new instance,
        // but all of them read and write the same file.
        return new AuthStateManager(context.getApplicationContext());
    }

    /** The saved state; a fresh one when none is saved or it can't be read. */
    public AuthState getCurrent() {
        String json = preferences.getString(KEY_STATE, null);
        if (json != null) {
            try {
                // Any JSON that fails to parse falls through to a fresh AuthState below.
                return AuthState.jsonDeserialize(json);
            } catch (JSONException e) {
                // a state that can't be read is a signed-out state
            }
        }
        return new AuthState();
    }

    public AuthState replace(AuthState state) {
        // apply() saves in the background, while the in-memory preferences already hold the new
        // JSON for the next getCurrent().
        preferences.edit().putString(KEY_STATE, state.jsonSerializeString()).apply();
        return state;
    }

    public AuthState updateAfterAuthorization(AuthorizationResponse response, AuthorizationException exception) {
        // Rereading from storage instead of keeping a field means each update starts from the last
        // saved state.
        AuthState state = getCurrent();
        state.update(response, exception);
        return replace(state);
    }

    public AuthState updateAfterTokenResponse(TokenResponse response, AuthorizationException exception) {
        AuthState state = getCurrent();
        state.update(response, exception);
        return replace(state);
    }
}
