/*
 * Retrofit 1 description of the server's REST API; Api turns it into the live service. Every
 * method except login and refreshToken sends the access token as the "token" query parameter. That
 * is the parameter CustomInterceptor replaces when it retries a 403 after refreshing the token.
 * Methods returning Response hand back the raw reply for the caller to read, as LoginTask does
 * with the login token JSON. The other methods return model objects decoded from the reply.
 */
package ru.draralor.automap.driver.network;

import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

import ru.draralor.automap.driver.exceptions.AccessDeniedException;
import ru.draralor.automap.driver.exceptions.BadRequestException;
import ru.draralor.automap.driver.exceptions.ConnectionException;
import ru.draralor.automap.driver.exceptions.NoConnectionException;
import ru.draralor.automap.driver.exceptions.NoHttpResponseException;
import ru.draralor.automap.driver.exceptions.ResourcesNotFoundedException;
import ru.draralor.automap.driver.exceptions.UnauthorizedException;
import ru.draralor.automap.driver.exceptions.UnknownServerException;
import ru.draralor.automap.driver.models.Car;
import ru.draralor.automap.driver.models.Config;
import ru.draralor.automap.driver.models.DaemonAddress;
import ru.draralor.automap.driver.models.EventType;
import ru.draralor.automap.driver.models.LoginData;
import ru.draralor.automap.driver.models.Profile;
import ru.draralor.automap.driver.models.PushData;
import ru.draralor.automap.driver.models.Reason;
import ru.draralor.automap.driver.models.Task;
import ru.draralor.automap.driver.models.TaskHistory;
import ru.draralor.automap.driver.models.Versions;
import ru.draralor.automap.driver.models.Way;
import ru.draralor.automap.driver.models.Zone;

/**
 * Retrofit interface. Methods with a return type are blocking calls; the Callback variants of
 * getZone, getWay and getCarTaskHistory return void and run asynchronously. The throws clauses
 * only list what AutomapErrorHandler can produce.
 */
public interface AutomapService {

    /**
     * Query parameter name for the device language; only login uses it.
     */
    String LOCALE = "lang";

    /**
     * Credentials travel in the request body and no token is sent. CustomInterceptor never retries
     * this path on 403. LoginTask reads token, refreshToken and ttl from the raw reply.
     */
    @POST("/token/auth")
    Response login(@Body LoginData loginData, @Query(LOCALE) String locale) throws ConnectionException, NoConnectionException,
            UnauthorizedException, NoHttpResponseException, UnknownServerException, ResourcesNotFoundedException;

    /**
     * Sends the refresh token under its own parameter name, so the interceptor's "token" rewrite
     * leaves this URL unchanged.
     */
    @GET("/token/refresh")
    Response refreshToken(@Query("refreshToken") String refreshToken) throws ConnectionException, UnknownServerException,
            NoConnectionException, NoHttpResponseException, ResourcesNotFoundedException;

    /**
     * Passes the current access token to end its session on the server.
     */
    @GET("/token/logout")
    Response logout(@Query("token") String token) throws ConnectionException, UnknownServerException,
            NoConnectionException, NoHttpResponseException, ResourcesNotFoundedException;

    /**
     * Returns the profile of the user the given token belongs to.
     */
    @GET("/users/current")
    Profile getProfile(@Query("token") String token) throws ConnectionException, UnknownServerException,
            NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Same path as getCarByCarNo, but without the carNo filter, so it lists every car the server
     * returns for this token.
     */
    @GET("/cars")
    List<Car> getCars(@Query("token") String token) throws ConnectionException, UnknownServerException,
            NoConnectionException, NoHttpResponseException, ResourcesNotFoundedException;

    /**
     * The carNo filter is applied by the server, yet a list comes back. LoginTask.checkCar still
     * compares each car number exactly before accepting one.
     */
    @GET("/cars")
    List<Car> getCarByCarNo(@Query("carNo") String carNo, @Query("token") String token) throws ConnectionException, UnknownServerException,
            NoConnectionException, NoHttpResponseException, ResourcesNotFoundedException;

    /**
     * Blocking fetch of the server-side Config object.
     */
    @GET("/config")
    Config getConfig(@Query("token") String token) throws ConnectionException, UnknownServerException,
            NoConnectionException, NoHttpResponseException, ResourcesNotFoundedException;

    /**
     * Blocking fetch of all zones visible to the token.
     */
    @GET("/zones")
    List<Zone> getZones(@Query("token") String token) throws ConnectionException, UnknownServerException,
            NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Blocking lookup of one zone; the id is inserted into the path, and the token goes in the
     * query.
     */
    @GET("/zones/{id}")
    Zone getZone(@Path("id") Long zoneId, @Query("token") String token) throws ConnectionException, UnknownServerException,
            NoConnectionException, NoHttpResponseException, ResourcesNotFoundedException;

    /**
     * Asynchronous: Retrofit runs a method so only when the Callback is its last parameter and it
     * returns void.
     */
    @GET("/zones/{id}")
    void getZone(@Path("id") Long zoneId, @Query("token") String token, Callback<Zone> cb) throws ConnectionException, UnknownServerException,
            NoConnectionException, NoHttpResponseException, ResourcesNotFoundedException;

    /**
     * Blocking fetch of all ways visible to the token.
     */
    @GET("/ways")
    List<Way> getWays(@Query("token") String token) throws ConnectionException, UnknownServerException,
            NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Blocking lookup of one way by id, placed in the path.
     */
    @GET("/ways/{id}")
    Way getWay(@Path("id") Long id, @Query("token") String token) throws ConnectionException, UnknownServerException,
            NoConnectionException, NoHttpResponseException, ResourcesNotFoundedException;

    /**
     * Asynchronous, like the Callback variant of getZone above.
     */
    @GET("/ways/{id}")
    void getWay(@Path("id") Long id, @Query("token") String token, Callback<Way> cb) throws ConnectionException, UnknownServerException,
            NoConnectionException, NoHttpResponseException, ResourcesNotFoundedException;

    /**
     * Blocking fetch of the list of event types.
     */
    @GET("/events/types")
    List<EventType> getEventTypes(@Query("token") String token) throws ConnectionException, UnknownServerException,
            NoConnectionException, NoHttpResponseException, ResourcesNotFoundedException;

    /**
     * Registers the PushData body for this token and returns the raw reply. unregisterPush below
     * uses the same body type and exception set.
     */
    @POST("/modules/carroutes/mobile/register")
    Response registerPush(@Body PushData data, @Query("token") String token) throws ConnectionException, NoConnectionException,
            UnknownServerException, NoHttpResponseException, ResourcesNotFoundedException, BadRequestException, AccessDeniedException;

    @POST("/modules/carroutes/mobile/unregister")
    Response unregisterPush(@Body PushData data, @Query("token") String token) throws ConnectionException, NoConnectionException,
            UnknownServerException, NoHttpResponseException, ResourcesNotFoundedException, BadRequestException, AccessDeniedException;

    /**
     * Blocking fetch of the daemon address object.
     */
    @GET("/modules/carroutes/daemon")
    DaemonAddress getDaemonAddress(@Query("token") String token) throws ConnectionException, UnknownServerException,
            NoConnectionException, NoHttpResponseException, ResourcesNotFoundedException, AccessDeniedException;

    /**
     * Blocking fetch of the task list for the token's user.
     */
    @GET("/modules/carroutes/tasks")
    List<Task> getTasks(@Query("token") String token) throws ConnectionException, NoConnectionException, UnknownServerException,
            NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Blocking lookup of one task; the id goes in the path.
     */
    @GET("/modules/carroutes/tasks/{id}")
    Task getTask(@Path("id") Long taskId, @Query("token") String token) throws ConnectionException, UnknownServerException,
            NoConnectionException, NoHttpResponseException, ResourcesNotFoundedException;

    /**
     * History for one car: the car id goes in the path, and the from value goes in the query as a
     * plain Long.
     */
    @GET("/modules/carroutes/tasks/car/{id}/history")
    TaskHistory getTaskHistory(@Path("id") Long carId, @Query("from") Long from, @Query("token") String token)
            throws ConnectionException, NoConnectionException, NoHttpResponseException,
            ResourcesNotFoundedException, AccessDeniedException, UnknownServerException;

    /**
     * Blocking fetch of the Versions object; it can also fail with bad-request or access-denied
     * exceptions.
     */
    @GET("/modules/carroutes/versions")
    Versions getVersions(@Query("token") String token) throws ConnectionException, NoConnectionException,
            UnknownServerException, NoHttpResponseException, ResourcesNotFoundedException, BadRequestException, AccessDeniedException;

    /**
     * Asynchronous: the Callback comes last and it returns void.
     */
    @GET("/modules/carroutes/cartasks/history")
    void getCarTaskHistory(@Query("from") Long from, @Query("token") String token, Callback<TaskHistory> cb)
            throws ConnectionException, UnknownServerException, NoConnectionException,
            NoHttpResponseException, ResourcesNotFoundedException;

    /**
     * PUT whose body is the Reason. The task id goes in the path, not in the body.
     */
    @PUT("/modules/carroutes/cartasks/cancel/{taskId}")
    Response cancelTask(@Body Reason reason, @Path("taskId") Long taskId, @Query("token") String token)
            throws ConnectionException, UnknownServerException, NoConnectionException,
            NoHttpResponseException, ResourcesNotFoundedException;

    /**
     * PUT without a body; only the task id in the path and the token identify the task to start.
     */
    @PUT("/modules/carroutes/cartasks/start/{taskId}")
    Response startTask(@Path("taskId") Long taskId,@Query("token") String token)
            throws ConnectionException, UnknownServerException, NoConnectionException,
            NoHttpResponseException, ResourcesNotFoundedException;
}
