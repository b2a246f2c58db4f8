/*
 * Exposes the app's main backend calls as Rx types by wrapping a Retrofit-generated ApiService.
 * Each method forwards to that proxy and adds subscribeOn(Schedulers.io()), so the HTTP work runs
 * off the caller's thread and subscribers pick their own observe thread. The constructor fixes the
 * JSON rules: only @Expose fields are sent or read, and Dates go through GsonUTCDateAdapter.
 * buildClient adds request logging and a TokenAuthenticator, and can also add a disk cache.
 */
package gov.weltevel.startsimple.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.AnalyticsEvent;
import gov.weltevel.startsimple.models.Device;
import gov.weltevel.startsimple.models.Goal;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.services.adapters.GsonUTCDateAdapter;
import gov.weltevel.startsimple.services.authenticators.TokenAuthenticator;
import gov.weltevel.startsimple.services.requests.BatchAnalyticsRequest;
import gov.weltevel.startsimple.services.requests.SyncPullRequest;
import gov.weltevel.startsimple.services.requests.SyncPushRequest;
import gov.weltevel.startsimple.services.requests.SyncRequest;
import gov.weltevel.startsimple.services.responses.AnalyticsResponse;
import gov.weltevel.startsimple.services.responses.ContentResponse;
import gov.weltevel.startsimple.services.responses.SyncPullResponse;
import gov.weltevel.startsimple.services.responses.SyncPushResponse;
import gov.weltevel.startsimple.services.responses.SyncResponse;
import gov.weltevel.startsimple.services.responses.SyncStaticResponse;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.List;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public class ApiClient implements ApiService {
    /**
     * Retrofit proxy that performs the actual requests; every method below delegates to it.
     */
    private final ApiService service;
    public ApiClient(final SSApplication application, final String endpoint) {
        // Caching is off, so API responses keep their server headers and are not stored.
        OkHttpClient okHttpClient = buildClient(application, false);
        // A model field without @Expose is left out of request bodies and ignored in responses.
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

        this.service = retrofit.create(ApiService.class);
    }

    @Override
    public Single<List<Goal>> listGoals() {
        // The request starts only on subscription and then runs on the IO pool; errors reach the
        // subscriber's onError.
        return service.listGoals()
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<AnalyticsResponse> trackAnalytics(AnalyticsEvent event) {
        return service.trackAnalytics(event)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<AnalyticsResponse> batchUploadAnalytics(BatchAnalyticsRequest req) {
        return service.batchUploadAnalytics(req)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<ContentResponse> content() {
        return service.content()
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<Device> createDevice(Device device) {
        return service.createDevice(device)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<User> getUser() {
        return service.getUser()
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<SyncResponse> sync(SyncRequest request) {
        return service.sync(request)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<SyncStaticResponse> syncStatic(SyncPullRequest request) {
        return service.syncStatic(request)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<SyncPullResponse> syncPull(SyncPullRequest request) {
        return service.syncPull(request)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<SyncPushResponse> syncPush(SyncPushRequest request) {
        // Reads request.user before sending, so a request with a null user throws here instead of
        // going out.
        Timber.d("sync push api user quizCode=%s hasAppliedQuizCode=%s", request.user.quizCode, request.user.hasAppliedQuizCode);
        return service.syncPush(request)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Completable deleteUser() {
        return service.deleteUser()
                .subscribeOn(Schedulers.io());
    }


    /**
     * Shared builder; with useCache true it adds an interceptor that rewrites Cache-Control to
     * max-age=31536000 (31,536,000 s = 365 days) and a disk cache in the app cache directory.
     */
    public static OkHttpClient buildClient(SSApplication application, boolean useCache) {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(message -> Timber.tag("OkHttp").d(message));
        // BASIC logs the request line and the response code, time and size, but no headers or
        // bodies.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        Interceptor cacheInterceptor = chain -> {
            Response response = chain.proceed(chain.request());

            // re-write response header to force use of cache
            return response.newBuilder()
                    .header("Cache-Control", "max-age=31536000")
                    .build();
        };

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .authenticator(new TokenAuthenticator(application));

        if (useCache) {
            builder.addInterceptor(cacheInterceptor)
                    .cache(new Cache(application.getCacheDir(), Integer.MAX_VALUE));
        }

        return builder.build();
    }
}
