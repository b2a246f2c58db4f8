/*
 * Builds the Retrofit client for the authentication endpoints and runs each call on the IO
 * scheduler. Its Gson rules are the same as ApiClient's: only @Expose fields are handled, and
 * Dates use GsonUTCDateAdapter. Its buildClient differs by having no TokenAuthenticator, so a 401
 * from authenticate or refreshToken reaches the caller as an error and does not trigger another
 * refresh.
 */
package gov.weltevel.startsimple.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.services.adapters.GsonUTCDateAdapter;
import gov.weltevel.startsimple.services.requests.AuthRequest;
import gov.weltevel.startsimple.services.requests.RefreshTokenRequest;
import gov.weltevel.startsimple.services.responses.AuthResponse;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public class AuthApiClient implements AuthApiService {
    private final AuthApiService service;

    public AuthApiClient(final SSApplication application, final String endpoint) {
        // No cache, so each auth or refresh request goes to the server.
        OkHttpClient okHttpClient = buildClient(application, false);
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(endpoint)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        this.service = retrofit.create(AuthApiService.class);
    }


    @Override
    public Single<AuthResponse> authenticate(AuthRequest request) {
        return service.authenticate(request)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<AuthResponse> refreshToken(RefreshTokenRequest request) {
        return service.refreshToken(request)
                .subscribeOn(Schedulers.io());
    }

    public static OkHttpClient buildClient(SSApplication application, boolean useCache) {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(message -> Timber.tag("OkHttp").d(message));
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        Interceptor cacheInterceptor = chain -> {
            Response response = chain.proceed(chain.request());

            // re-write response header to force use of cache
            return response.newBuilder()
                    .header("Cache-Control", "max-age=31536000")
                    .build();
        };

        // Only logging is attached here; unlike ApiClient.buildClient there is no authenticator,
        // so a 401 is passed to the Single as an error.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor);

        if (useCache) {
            builder.addInterceptor(cacheInterceptor)
                    .cache(new Cache(application.getCacheDir(), Integer.MAX_VALUE));
        }

        return builder.build();
    }
}
