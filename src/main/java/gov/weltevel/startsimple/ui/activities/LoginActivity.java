/*
 * Runs the OpenID authorization code flow with AppAuth and passes the resulting access token to
 * the view model. onCreate builds the service and, only on a first start, calls authorize, which
 * stores a fresh AuthState and launches the browser request. onActivityResult records the reply,
 * exchanges the code for tokens and hands on the access token. The view model's synced output
 * opens the dashboard as a new task, while authError and every failure here show the error text
 * and log a failure event.
 */
package gov.weltevel.startsimple.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.libs.AuthStateManager;
import gov.weltevel.startsimple.viewmodels.LoginViewModel;

import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;

/**
 * Signs in with the sign-in provider (authorization code flow in the browser), then hands the
 * provider's access token to the app's API, which gives the user and their data.
 */
public class LoginActivity extends SSActivity {
    /**
     * Ties the browser's result back to onActivityResult.
     */
    private static final int AUTHORIZATION_REQUEST = 20;

    private LoginViewModel.ViewModel viewModel;
    /**
     * Holds the browser connection and runs the token request; it is disposed in onDestroy.
     */
    private AuthorizationService authorizationService;
    private TextView textError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        viewModel = new LoginViewModel.ViewModel(application());
        // the provider's endpoints are the configured addresses, whatever their scheme
        authorizationService = new AuthorizationService(this, new AppAuthConfiguration.Builder()
                .setConnectionBuilder(uri -> (HttpURLConnection) new URL(uri.toString()).openConnection())
                .build());

        textError = findViewById(R.id.text_error);
        addDisposable(RxView.clicks(findViewById(R.id.btn_close)).subscribe(click -> finish()));

        addDisposable(viewModel.output.synced().subscribe(synced -> {
            application().tracking().log("eauth_login_success");
            // NEW_TASK together with CLEAR_TASK drops the login screens below, so back from the
            // dashboard does not return here.
            startActivity(new Intent(this, DashboardActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }));
        addDisposable(viewModel.output.authError().subscribe(this::showError));

        // After recreation the request is already under way and its result still arrives in
        // onActivityResult, so authorizing again would start a second request.
        if (savedInstanceState == null) {
            authorize();
        }
    }

    private void authorize() {
        AuthorizationServiceConfiguration configuration = new AuthorizationServiceConfiguration(
                Uri.parse(getString(R.string.auth_authorization_endpoint)),
                Uri.parse(getString(R.string.auth_token_endpoint)));
        // A new AuthState for these endpoints is stored before the request, so the updates in
        // onActivityResult apply to it.
        AuthStateManager.getInstance(this).replace(new AuthState(configuration));
        // Response type CODE makes the reply carry a code to exchange rather than tokens; the
        // scopes ask for identity, email and profile.
        AuthorizationRequest request = new AuthorizationRequest.Builder(configuration,
                getString(R.string.auth_client_id), ResponseTypeValues.CODE,
                Uri.parse(getString(R.string.auth_redirect_uri)))
                .setScope("openid email profile")
                .build();
        startActivityForResult(authorizationService.getAuthorizationRequestIntent(request), AUTHORIZATION_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data returns quietly, with no error shown.
        if (requestCode != AUTHORIZATION_REQUEST || data == null) return;
        AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
        AuthorizationException exception = AuthorizationException.fromIntent(data);
        AuthStateManager authStateManager = AuthStateManager.getInstance(this);
        // The stored state is updated even on failure, so it also records the exception.
        authStateManager.updateAfterAuthorization(response, exception);
        // Without a response there is no code to exchange, so only the error shows.
        if (response == null) {
            showError(getString(R.string.login_error));
            return;
        }
        // The callback runs after the network exchange; both outcomes are stored before the access
        // token is checked.
        authorizationService.performTokenRequest(response.createTokenExchangeRequest(), (tokenResponse, tokenException) -> {
            authStateManager.updateAfterTokenResponse(tokenResponse, tokenException);
            if (tokenResponse != null && tokenResponse.accessToken != null) {
                viewModel.input.accessToken(tokenResponse.accessToken);
            } else {
                showError(getString(R.string.login_error));
            }
        });
    }

    private void showError(String message) {
        // Every failure path, the view model's and this class's, logs the same failure event.
        application().tracking().log("eauth_login_failure");
        textError.setText(message);
        textError.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        authorizationService.dispose();
        viewModel.onDestroy();
        super.onDestroy();
    }
}
