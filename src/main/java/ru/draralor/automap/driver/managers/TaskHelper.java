/*
 * Builds display text for tasks and looks up their route or zone geometry, with DataCached as the
 * shared cache in front of the network API. getTaskName and extendTask fill a task's name and time
 * range, fetching a missing Way or Zone synchronously by blocking on a one-thread executor.
 * getTaskGeometry instead starts asynchronous Retrofit requests that only fill the cache, so a
 * first call returns null and a later one finds the data. updateTaskStatus changes a task taken
 * from the TASKS store.
 */
package ru.draralor.automap.driver.managers;

import android.app.Activity;
import android.widget.Toast;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.enums.Stores;
import ru.draralor.automap.driver.exceptions.AccessDeniedException;
import ru.draralor.automap.driver.exceptions.ConnectionException;
import ru.draralor.automap.driver.exceptions.NoConnectionException;
import ru.draralor.automap.driver.exceptions.NoHttpResponseException;
import ru.draralor.automap.driver.exceptions.ResourcesNotFoundedException;
import ru.draralor.automap.driver.exceptions.StoreNotFoundException;
import ru.draralor.automap.driver.exceptions.UnknownServerException;
import ru.draralor.automap.driver.mapswithme.maps.MwmApplication;
import ru.draralor.automap.driver.models.Cacheable;
import ru.draralor.automap.driver.models.Geometry;
import ru.draralor.automap.driver.models.Task;
import ru.draralor.automap.driver.models.Token;
import ru.draralor.automap.driver.models.Way;
import ru.draralor.automap.driver.models.Zone;
import ru.draralor.automap.driver.network.Api;
import ru.draralor.automap.driver.stores.DataCached;
import ru.draralor.automap.driver.utils.date.DateUtil;

public enum TaskHelper {
    INSTANCE;


    public String getTaskName(Task task) {
        String taskName;
        // A route id takes precedence; the zone branch is used whenever the route id is null.
        if (task.getRouteId() != null) {
            Way way;
            Long routeId = task.getRouteId();
            way = getGeometryEntity(routeId, Way.class);
            if (way == null) {
                // If the lookup returned nothing only the prefix is used, e.g. the route prefix
                // with no name after it.
                taskName = MwmApplication.get().getString(R.string.route_prefix);
            } else {
                taskName = MwmApplication.get().getString(R.string.route_prefix).concat(way.getName());
            }
        } else {
            Zone zone;
            Long zoneId = task.getZoneId();
            zone = getGeometryEntity(zoneId, Zone.class);
            if (zone == null) {
                taskName = MwmApplication.get().getString(R.string.zone_prefix);
            } else {
                taskName = MwmApplication.get().getString(R.string.zone_prefix).concat(zone.getName());
            }
        }
        return taskName;
    }

    /**
     * Loading the TASKS store may fetch it on this thread; a missing task or any store error
     * changes nothing, and the error is only printed.
     */
    public static void updateTaskStatus(Long taskId, Integer status) {
        if (taskId != null) {
            Task task = null;
            try {
                task = (Task) StoreManager.INSTANCE.getStore(Stores.TASKS).getById(taskId);
                if(task != null) {
                    // equals on the boxed Integer compares values, not references, and the status
                    // is set only when it differs.
                    if (!task.getStatus().equals(status)) {
                        task.setStatus(status);
                    }
                }
            } catch (StoreNotFoundException | NoHttpResponseException | UnknownServerException | AccessDeniedException | ResourcesNotFoundedException | NoConnectionException | ConnectionException e) {
                e.printStackTrace();
            }
        }
    }

    private <T extends Cacheable> T getGeometryEntity(Long id,  Class<T> clazz) {
        // On a miss the query blocks this thread and its result is cached, so the next call for
        // the same id and class hits the cache.
        T item = DataCached.INSTANCE.get(id, clazz);
        if (item == null) {
            item = executeGeometryQuery(id, clazz);
            DataCached.INSTANCE.put(item);
        }
        return item;
    }

    @SuppressWarnings("unchecked")
    private <T extends Cacheable> T executeGeometryQuery(final Long id, final Class<T> clazz) {
        final FutureTask<T> geom;
        // The token is read on the worker thread, together with the request.
        final Callable<T> callable = new Callable<T>() {
            @Override
            public T call() throws Exception {
                final Token token = TokenManager.getToken();
                // Any class other than Way is fetched as a Zone.
                if (clazz.equals(Way.class)) {
                    return (T) Api.getService().getWay(id, token.getValue());
                }
                return (T) Api.getService().getZone(id, token.getValue());
            }
        };
        geom = new FutureTask<>(callable);
        // A new one-thread pool per query; shutdown right after execute lets the queued task
        // finish and then ends the thread.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(geom);
        executor.shutdown();
        T m = null;
        try {
            // get blocks until the request ends; a request failure arrives as ExecutionException,
            // is printed, and null is returned.
            m = geom.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return m;
    }

    public Task extendTask(Task task) {
        // Mutates and returns the same task, so it can be used inline.
        task.setTaskName(getTaskName(task));
        String timeFrom = DateUtil.getHoursMinFromMilliseconds(task.getFrom());
        String till = DateUtil.getHoursMinFromMilliseconds(task.getTill());
        // The from and till times are formatted by DateUtil and joined with " - " between them.
        task.setTime(timeFrom.concat(" - ").concat(till));
        return task;
    }

    public Geometry getTaskGeometry(final Activity activity, Long taskId) {
        // Returns null when the task is unknown or has neither a route nor a zone id; a route wins
        // over a zone.
        final Task task = TaskManager.INSTANCE.getTask(taskId);
        Geometry geometry = null;
        if (task != null) {
            if (task.getRouteId() != null) {
                geometry = getRoute(activity, task);
            } else if (task.getZoneId() != null)  {
                geometry = getZone(activity, task);
            }
        }
        return geometry;
    }

    /**
     * On a cache miss the asynchronous response is only cached. Null is returned now, and the
     * geometry is served from the cache on a later call.
     */
    private Geometry getZone(final Activity activity, Task task) {
        Token token = TokenManager.getToken();
        Geometry taskGeometry = null;
        if (!DataCached.INSTANCE.has(task.getZoneId(), Zone.class)) {
            try {
                Api.getService().getZone(task.getZoneId(), token.getValue(), new Callback<Zone>() {
                    @Override
                    public void success(Zone zone, Response response) {
                        DataCached.INSTANCE.put(zone);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Toast.makeText(activity, "ошибка запроса", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            taskGeometry = DataCached.INSTANCE.get(task.getZoneId(), Zone.class);
        }
        return taskGeometry;
    }

    private Geometry getRoute(final Activity activity, Task task) {
        Geometry taskGeometry = null;
        if (!DataCached.INSTANCE.has(task.getRouteId(), Way.class)) {
            // Unlike getZone, the token is read only on a cache miss.
            Token token = TokenManager.getToken();
            try {
                Api.getService().getWay(task.getRouteId(), token.getValue(), new Callback<Way>() {
                    @Override
                    public void success(Way way, Response response) {
                        // Caching is the only effect; this call has already returned null to its
                        // caller.
                        DataCached.INSTANCE.put(way);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Toast.makeText(activity, "ошибка запроса", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            taskGeometry = DataCached.INSTANCE.get(task.getRouteId(), Way.class);
        }
        return taskGeometry;
    }
}
