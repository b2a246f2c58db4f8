/*
 * Declares the backend's REST endpoints for Retrofit: each method maps to one HTTP verb and a path
 * relative to the base URL. POST arguments are serialized as JSON bodies by the converter set up
 * in ApiClient. Each Single emits one parsed response or an error. ApiClient implements this
 * interface and forwards to the generated proxy.
 */
package gov.weltevel.startsimple.services;

import gov.weltevel.startsimple.models.AnalyticsEvent;
import gov.weltevel.startsimple.models.Device;
import gov.weltevel.startsimple.models.Goal;
import gov.weltevel.startsimple.models.User;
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

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface ApiService {
    @GET("goals")
    Single<List<Goal>> listGoals();

    @GET("content")
    Single<ContentResponse> content();

    @POST("analytics/track")
    Single<AnalyticsResponse> trackAnalytics(@Body AnalyticsEvent event);

    @POST("analytics/batch")
    Single<AnalyticsResponse> batchUploadAnalytics(@Body BatchAnalyticsRequest req);

    @POST("devices")
    Single<Device> createDevice(@Body Device device);

    @GET("user")
    Single<User> getUser();

    @POST("sync")
    Single<SyncResponse> sync(@Body SyncRequest request);

    /**
     * Takes the same SyncPullRequest as syncPull but calls a different path and parses a different
     * response type.
     */
    @POST("sync/static")
    Single<SyncStaticResponse> syncStatic(@Body SyncPullRequest request);

    @POST("sync/pull")
    Single<SyncPullResponse> syncPull(@Body SyncPullRequest request);

    @POST("sync/push")
    Single<SyncPushResponse> syncPush(@Body SyncPushRequest request);

    /**
     * Completable completes on a successful status and does not parse any response body.
     */
    @DELETE("user")
    Completable deleteUser();
}
