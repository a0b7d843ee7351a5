/*
 * Shows one watched task and markers for the active tasks on the map, with its state held in
 * static fields. The watched task id is set from the launching intent, from onNewIntent and from
 * the task list's result, and is cleared by cancel broadcasts; showWatchedTask reads it back
 * through TaskManager to fill the panel and draw the geometry. After the views bind, startUp runs
 * on a background thread: it fetches tasks and posts a redraw, stores the daemon address, starts
 * GPS when AutomapService allows, starts push registration and checks the server's mobile version.
 * A receiver held from onCreate to onDestroy turns status broadcasts into task updates, clearing
 * of the watched task or marker redraws.
 */
package ru.draralor.automap.driver.mapswithme.maps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draralor.automap.gpsservice.GpsManager;
import com.google.gson.JsonObject;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;
import java.util.List;

import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.activities.BaseActivity;
import ru.draralor.automap.driver.activities.LoginActivity;
import ru.draralor.automap.driver.activities.ProfileActivity;
import ru.draralor.automap.driver.activities.TasksActivity;
import ru.draralor.automap.driver.enums.Tabs;
import ru.draralor.automap.driver.enums.TaskStatus;
import ru.draralor.automap.driver.gcm.RegistrationIntentService;
import ru.draralor.automap.driver.managers.AutomapService;
import ru.draralor.automap.driver.managers.TaskHelper;
import ru.draralor.automap.driver.managers.TaskManager;
import ru.draralor.automap.driver.managers.TokenManager;
import ru.draralor.automap.driver.models.CarTask;
import ru.draralor.automap.driver.models.DaemonAddress;
import ru.draralor.automap.driver.models.Geometry;
import ru.draralor.automap.driver.models.Task;
import ru.draralor.automap.driver.models.Versions;
import ru.draralor.automap.driver.network.Api;
import ru.draralor.automap.driver.osmdroid.GeoJSON;
import ru.draralor.automap.driver.popups.activities.BaseActivityDialog;
import ru.draralor.automap.driver.popups.activities.CancelCausesPopup;
import ru.draralor.automap.driver.popups.activities.IndicatorsDataPopup;
import ru.draralor.automap.driver.popups.activities.ServerNotSupportPopup;
import ru.draralor.automap.driver.popups.activities.TaskRouteReadyPopup;
import ru.draralor.automap.driver.preferences.Prefs;

/**
 * The map screen: the watched task with its geometry, markers of the active tasks, and the way to
 * the task list, the profile, the GPS indicators and cancelling the watched task.
 */
@EActivity(R.layout.activity_map)
public class MwmActivity extends BaseActivity {

    /**
     * Broadcasts to this action reach every live instance; the status goes in INTENT_KEY_STATUS.
     */
    public static final String BROADCAST_ACTION = "ru.draralor.automap.driver.mapswithme.maps.MwmActivity";
    public static final String INTENT_KEY_STATUS = "intent_key_status";
    public static final String INTENT_KEY_TASK_ID = "intent_key_task_id";

    /**
     * Values carried in INTENT_KEY_STATUS.
     */
    public static final int BROADCAST_STATUS_CONNECTION_BACK = 4;
    /**
     * Handled like 8: the watched task is dropped if it is gone or canceled, and the markers are
     * redrawn.
     */
    public static final int BROADCAST_STATUS_TASK_CANCELED = 7;
    public static final int BROADCAST_STATUS_CANCEL_REASON_SHOWN = 8;
    public static final int BROADCAST_STATUS_UPDATE_MARKERS = 9;

    /**
     * Request code that routes TasksActivity's result to onTaskPicked.
     */
    static final int REQUEST_TASKS = 1;

    /**
     * Static, so it outlives a recreated activity, is shared by all instances and is read by
     * getCurrentTaskId.
     */
    private static Long currentTaskId;
    /**
     * Instances created but not yet destroyed: onCreate adds one and onDestroy takes one away.
     */
    private static int liveInstances = 0;

    @ViewById
    MapView mapView;
    @ViewById
    View taskPanel, btnCancelTask;
    @ViewById
    TextView taskName, taskTime, taskDescription;

    private final GeoJSON geoJSON = new GeoJSON();
    private BroadcastReceiver broadcastReceiver;

    /**
     * The watched task, null when none.
     */
    public static Long getCurrentTaskId() {
        return currentTaskId;
    }

    public static boolean isRunning() {
        // True from onCreate to onDestroy, also while the screen is stopped, not only while it is
        // visible.
        return liveInstances > 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        liveInstances++;
        // A recreated screen keeps the task it watched.
        if (savedInstanceState == null) {
            // On a fresh start, a null from the intent still overwrites any id left by an earlier
            // instance.
            currentTaskId = taskIdFrom(getIntent());
        }
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a status yields 0, which matches no case in onStatus.
                onStatus(intent.getIntExtra(INTENT_KEY_STATUS, 0));
            }
        };
        // Registered for the whole lifetime up to onDestroy, so broadcasts arrive while the screen
        // is in the background too.
        registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_ACTION));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        liveInstances--;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept so that later getIntent calls see this intent.
        setIntent(intent);
        Long taskId = taskIdFrom(intent);
        // An intent with no task id leaves the watched task unchanged.
        if (taskId != null) {
            currentTaskId = taskId;
            showWatchedTask();
        }
    }

    /**
     * From a popup (intent_key_task_id) or from the login screen when the app was opened from a
     * notification; 0 or absent means none.
     */
    private Long taskIdFrom(Intent intent) {
        // The popup's id wins: with 42 under INTENT_KEY_TASK_ID the result is 42; with only 17
        // under the notification key it is 17; with neither, null.
        long taskId = intent.getLongExtra(INTENT_KEY_TASK_ID, 0);
        if (taskId == 0) {
            taskId = intent.getLongExtra(LoginActivity.INTENT_START_APP_FROM_NOTIFICATION, 0);
        }
        return taskId != 0 ? taskId : null;
    }

    @AfterViews
    void main() {
        // Drawn before the fetch so that a task TaskManager already holds shows at once;
        // onTasksLoaded redraws it after the fetch.
        showWatchedTask();
        startUp();
    }

    @Background
    void startUp() {
        Context context = getApplicationContext();
        // A blocking fetch on the background thread; onTasksLoaded is then posted to the UI
        // thread.
        TaskManager.INSTANCE.fetch(context);
        onTasksLoaded();

        // A failure here is only printed; the host and port in Prefs keep their earlier values.
        try {
            DaemonAddress address = Api.getService().getDaemonAddress(TokenManager.getToken().getValue());
            Prefs.setDaemonHost(address.getHost());
            Prefs.setDaemonPort(address.getPort());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // GPS starts only when initialization returns true, and only after the daemon host and
        // port step.
        if (AutomapService.initialization()) {
            GpsManager.start(context);
        }

        startService(new Intent(context, RegistrationIntentService.class));

        try {
            Versions versions = Api.getService().getVersions(TokenManager.getToken().getValue());
            // A null mobile version opens ServerNotSupportPopup; a failed request opens nothing
            // and leaves the stored version.
            if (versions.getMobileVersion() == null) {
                openServerNotSupportPopup();
            } else {
                Prefs.setMobileVersionOfTaskModule(versions.getMobileVersion());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UiThread
    void onTasksLoaded() {
        showWatchedTask();
        drawMarkers();
    }

    @UiThread
    void openServerNotSupportPopup() {
        startActivity(new Intent(this, ServerNotSupportPopup.class));
    }

    @OnActivityResult(REQUEST_TASKS)
    void onTaskPicked(int resultCode, Intent data) {
        // A cancelled pick, missing data or a 0 id leaves the watched task unchanged.
        if (resultCode == Activity.RESULT_OK && data != null) {
            long taskId = data.getLongExtra(TasksActivity.KEY_TASK_ID, 0);
            if (taskId != 0) {
                currentTaskId = taskId;
                showWatchedTask();
            }
        }
    }

    void onStatus(int status) {
        switch (status) {
            case BROADCAST_STATUS_CONNECTION_BACK:
                TaskManager.INSTANCE.updateTasks(this);
                break;
            case BROADCAST_STATUS_TASK_CANCELED:
            case BROADCAST_STATUS_CANCEL_REASON_SHOWN:
                // Status 8 comes for any canceled task, so the watched one is checked.
                Task task = currentTaskId == null ? null : TaskManager.INSTANCE.getTask(currentTaskId);
                if (task == null || isCanceled(task)) {
                    currentTaskId = null;
                    showWatchedTask();
                }
                drawMarkers();
                break;
            case BROADCAST_STATUS_UPDATE_MARKERS:
                drawMarkers();
                break;
        }
    }

    private boolean isCanceled(Task task) {
        CarTask carTask = TaskManager.INSTANCE.getCarTask(task);
        // Canceled when either the task's own status or its car task's status holds the CANCELED
        // ordinal.
        return TaskStatus.CANCELED.ordinal() == task.getStatus()
                || (carTask != null && TaskStatus.CANCELED.ordinal() == carTask.getStatus());
    }

    /**
     * Shows the watched task's name, time and description and draws its geometry: a route's line
     * or a zone's outline and centre. A drawn route opens TaskRouteReadyPopup.
     */
    void showWatchedTask() {
        Task task = currentTaskId == null ? null : TaskManager.INSTANCE.getTask(currentTaskId);
        if (task == null) {
            // No watched task, or one that TaskManager no longer holds, hides the panel and clears
            // the geometry.
            taskPanel.setVisibility(View.GONE);
            mapView.setTaskGeometry(null, null);
            return;
        }
        taskPanel.setVisibility(View.VISIBLE);
        taskName.setText(task.getTaskName());
        taskTime.setText(task.getTime());
        taskDescription.setText(task.getDescription());
        CarTask carTask = TaskManager.INSTANCE.getCarTask(task);
        // The cancel button needs a car task whose isActive is TRUE (null counts as false) and no
        // canceled status.
        boolean active = carTask != null && Boolean.TRUE.equals(carTask.getIsActive()) && !isCanceled(task);
        btnCancelTask.setVisibility(active ? View.VISIBLE : View.GONE);

        Geometry geometry = TaskHelper.INSTANCE.getTaskGeometry(this, task.getId());
        // A task without stored geometry keeps its panel but draws nothing on the map.
        if (geometry == null || geometry.getGeom() == null) {
            mapView.setTaskGeometry(null, null);
            return;
        }
        JsonObject geom = geometry.getGeom();
        try {
            // A route draws only its line, with no centre point; each call that reaches here
            // starts TaskRouteReadyPopup, including redraws from onTasksLoaded or onNewIntent.
            if (task.getRouteId() != null) {
                mapView.setTaskGeometry(geoJSON.geometryToArray(geom), null);
                startActivity(new Intent(this, TaskRouteReadyPopup.class));
            } else {
                mapView.setTaskGeometry(geoJSON.geometryToArray(geom), geoJSON.getTaskPoint(geom));
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mapView.setTaskGeometry(null, null);
        }
    }

    /**
     * A marker at the point of each active task.
     */
    void drawMarkers() {
        List<GeoJSON.GeoPoint> points = new ArrayList<>();
        TaskManager.INSTANCE.prepareTasks();
        for (Task task : TaskManager.INSTANCE.getTasksTyped(Tabs.ACTIVE)) {
            Geometry geometry = TaskHelper.INSTANCE.getTaskGeometry(this, task.getId());
            // Tasks with no geometry or no point are skipped, so 5 active tasks with 2 lacking a
            // point give 3 markers.
            if (geometry != null && geometry.getGeom() != null) {
                GeoJSON.GeoPoint point = geoJSON.getTaskPoint(geometry.getGeom());
                if (point != null) {
                    points.add(point);
                }
            }
        }
        // An empty list is passed when no active task has a point.
        mapView.setMarkers(points);
    }

    @Click
    void btnTasks() {
        // The picked task comes back through onTaskPicked under REQUEST_TASKS.
        startActivityForResult(new Intent(this, TasksActivity.class), REQUEST_TASKS);
    }

    @Click
    void btnProfile() {
        startActivity(new Intent(this, ProfileActivity.class));
    }

    @Click
    void btnIndicators() {
        startActivity(new Intent(this, IndicatorsDataPopup.class));
    }

    @Click
    void btnCancelTask() {
        // Nothing opens without a watched task or its car task; the car task's id travels under
        // INTENT_KEY_CAR_ID.
        CarTask carTask = currentTaskId == null ? null : TaskManager.INSTANCE.getCarTaskByTaskId(currentTaskId);
        if (carTask != null) {
            Intent intent = new Intent(this, CancelCausesPopup.class);
            intent.putExtra(BaseActivityDialog.INTENT_KEY_CAR_ID, carTask.getId().longValue());
            startActivity(intent);
        }
    }
}
