/*
 * Feeds pushes to ListenerService the way FleetServer sends them and checks what each raises. Task
 * changes become popups while a screen of the app is open and notifications when none is. A
 * dropped push connection logs the driver out through a popup, and a history change without an id
 * still lets the rest of its batch apply. changeTasks drives one fixed sequence of changes through
 * pushChanges, which sends the push with push. It then collects the started popups and posted
 * notifications into a sorted list and clears the notifications, so each push's list holds only
 * what that push raised. Popup intents are also kept in the popups field for the first test to
 * open.
 */
package ru.draralor.automap.driver.gcm;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.draralor.automap.gpsservice.GpsService;
import com.draralor.automap.gpsservice.db.PacketsLevelDB;
import com.draralor.automap.gpsservice.protobuf.AutomapGS;
import com.draralor.automap.gpsservice.utils.Preferences;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.draralor.automap.driver.FleetSignedIn;
import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.activities.LoginActivity_;
import ru.draralor.automap.driver.activities.TasksActivity;
import ru.draralor.automap.driver.enums.PushTypes;
import ru.draralor.automap.driver.enums.TaskStatus;
import ru.draralor.automap.driver.managers.TaskManager;
import ru.draralor.automap.driver.mapswithme.maps.MwmActivity_;
import ru.draralor.automap.driver.models.TaskHistory;
import ru.draralor.automap.driver.popups.activities.ChangeDevicePopup;
import ru.draralor.automap.driver.popups.activities.taskChanges.TaskAddedPopup;
import ru.draralor.automap.driver.popups.activities.taskChanges.TaskChangedPopup;
import ru.draralor.automap.driver.popups.activities.taskChanges.TaskDialog;
import ru.draralor.automap.driver.popups.activities.taskChanges.WatchingTaskChangedPopup;
import ru.draralor.automap.driver.preferences.Prefs;
import standin.FleetServer;

/**
 * Pushes as the fleet server sends them: task changes recorded by the server, then a dropped push
 * connection.
 */
@RunWith(RobolectricTestRunner.class)
public class ListenerServiceTest extends FleetSignedIn {

    /**
     * Every popup intent started during the test, in order; the first test builds each one to read
     * its title.
     */
    private final List<Intent> popups = new ArrayList<>();

    @Test
    public void taskChangesRaisePopupsWhileTheAppRuns() {
        // the driver looks at the task list
        Robolectric.buildActivity(TasksActivity.class).setup();

        // One inner list per push; with the task list open, each change raises popups, and the
        // sixth to eighth pushes raise nothing. For example, the first push creates 50, 51 and 52
        // and raises three TaskAddedPopups.
        assertEquals(asList(
                asList("TaskAddedPopup 50", "TaskAddedPopup 51", "TaskAddedPopup 52"),
                asList("TaskDonePopup 50"), asList("TaskFailedPopup 51"), asList("TaskCanceledPopup 52"),
                asList("TaskDeletedPopup 50"), asList(), asList(), asList()), changeTasks(50));

        // Seven titles for the seven popups, in the order they were started: three created, then
        // done, failed, canceled and deleted.
        String[] titles = {"Новое задание", "Новое задание", "Новое задание", "Задание выполнено",
                "Задание просрочено", "Задание отменено", "Задание удалено"};
        for (int i = 0; i < popups.size(); i++) {
            Intent intent = popups.get(i);
            // Each captured intent is built into its own activity to read the title it shows.
            Activity popup = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
            assertEquals(titles[i], ((TextView) popup.findViewById(R.id.title)).getText().toString());
        }
    }

    @Test
    public void taskChangesBecomeNotificationsWhileTheAppDoesNotRun() {
        // The trailing space is part of the expected notification text.
        String created = "Прибыть в геозону ";
        // With no screen open each change becomes a notification whose id is the task id; unlike
        // the popup case, the sixth push, task 62's description edit, does raise one.
        assertEquals(asList(
                asList("60 " + created, "61 " + created, "62 " + created),
                asList("60 Задание выполнено"), asList("61 Задание просрочено"), asList("62 Задание отменено"),
                asList("60 Задание удалено"), asList("62 Задание изменено"), asList(), asList()), changeTasks(60));
    }

    @Test
    public void droppedPushConnectionLogsOutThroughChangeDevicePopup() {
        registerPush();
        // After registration FleetServer holds a push id for car 1, which the logout is expected
        // to remove.
        assertNotNull(FleetServer.pushId(1));
        // a point the GPS service saved and has not sent yet
        PacketsLevelDB store = packets();
        // One unsent point is stored so the logout can be shown to clear it.
        store.savePointPacket(1000, AutomapGS.Packet.getDefaultInstance());
        assertEquals(1, store.count());
        store.close();
        // The drop push carries an empty data array.
        push(PushTypes.DROP_PUSH_CONNECTION, new JsonArray());

        Intent intent = nextStarted(ChangeDevicePopup.class);
        ActivityController<ChangeDevicePopup> popup = Robolectric.buildActivity(ChangeDevicePopup.class, intent).setup();
        // idle lets the logout the push started finish before the popup and the stores are
        // checked.
        idle();
        assertEquals(app.getString(R.string.open_change_device),
                ((TextView) popup.get().findViewById(R.id.messageField)).getText().toString());
        // logged out quietly at once: push unregistered, car and track forgotten, GPS stopped, login left to OK
        assertNull(FleetServer.pushId(1));
        assertEquals(0L, (long) Prefs.getCarId());
        store = packets();
        assertEquals(0, store.count());
        store.close();
        // The service stop is recorded on the application's shadow, and it is GpsService that
        // stopped.
        assertEquals(GpsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The login screen is not opened until OK is pressed on the popup.
        assertNull(nextStarted(LoginActivity_.class));

        popup.get().findViewById(R.id.buttonOk).performClick();
        Intent login = nextStarted(LoginActivity_.class);
        // FLAG_ACTIVITY_CLEAR_TASK keeps back from returning to the logged-out screens.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(popup.get().isFinishing());
    }

    @Test
    public void eachNotificationOpensTheLoginScreenOnItsOwnTask() {
        // Two task creations with no screen open give two separate notifications.
        push(PushTypes.ENTITY_CHANGE, addZoneTask(70, 1, "Разгрузка"));
        push(PushTypes.ENTITY_CHANGE, addZoneTask(71, 1, "Разгрузка"));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] posted = notifications.getActiveNotifications();
        assertEquals(2, posted.length);
        for (StatusBarNotification notification : posted) {
            Intent tapped = shadowOf(notification.getNotification().contentIntent).getSavedIntent();
            // Each notification's pending intent carries that notification's own id, so taps on
            // the two are told apart.
            assertEquals(notification.getId(), tapped.getLongExtra("intent_start_app_from_notification", 0));
        }
    }

    @Test
    public void changePopupsForATaskNotHeldOpenTheMap() {
        // Task 99 is not held by TaskManager; WatchingTaskChangedPopup has only OK, while the
        // other two show the task through Show.
        for (Class<? extends TaskDialog> type : asList(TaskAddedPopup.class, TaskChangedPopup.class, WatchingTaskChangedPopup.class)) {
            TaskDialog popup = Robolectric.buildActivity(type, new Intent(app, type).putExtra("task", 99L)).setup().get();
            popup.findViewById(type == WatchingTaskChangedPopup.class ? R.id.buttonOk : R.id.buttonShow).performClick();

            // The map is still started, but without a task id extra, since there is no task to
            // show.
            assertFalse(nextStarted(MwmActivity_.class).hasExtra("intent_key_task_id"));
            assertTrue(popup.isFinishing());
        }
    }

    @Test
    public void historyChangeWithoutIdDoesNotStopTheRestOfItsBatch() {
        // Loads the tasks first, so tasks 1 and 2 exist for the changes to apply to.
        TaskManager.INSTANCE.fetch(app);
        JsonObject withoutId = FleetServer.editTask(1, "description", "Новое описание");
        // The id is set to JSON null; the asserts show that this change still applies and so does
        // the next one in the batch.
        withoutId.add("id", JsonNull.INSTANCE);
        JsonArray changes = new JsonArray();
        changes.add(withoutId);
        changes.add(FleetServer.editCarTask(102, "status", TaskStatus.DONE.ordinal()));
        JsonObject history = new JsonObject();
        history.addProperty("currentTime", System.currentTimeMillis());
        history.add("changes", changes);

        // The history is parsed with Gson and applied directly, without a push.
        TaskManager.INSTANCE.applyTaskHistory(app, new Gson().fromJson(history, TaskHistory.class));
        assertEquals("Новое описание", TaskManager.INSTANCE.getTask(1L).getDescription());
        assertEquals(Integer.valueOf(TaskStatus.DONE.ordinal()), TaskManager.INSTANCE.getTask(2L).getStatus());
    }

    /**
     * Three tasks are created in one batch; the first is done, the second failed and the third
     * canceled (the car's part of the task), the first deleted. Then a change older than one
     * already applied, and the creation batch once more, which change nothing. Returns what each
     * push raised: popups as "class task", notifications as "task text".
     */
    private List<List<String>> changeTasks(long first) {
        // Three consecutive ids, e.g. first 50 gives 50, 51, 52; the car's part of each task is id
        // + 100, so 151 and 152.
        long second = first + 1;
        long third = first + 2;
        List<List<String>> raised = new ArrayList<>();
        JsonArray created = new JsonArray();
        for (long id = first; id <= third; id++) {
            // All three are zone tasks of car 1 with "Разгрузка" as the text that the later
            // description check expects.
            created.addAll(addZoneTask(id, 1, "Разгрузка"));
        }
        raised.add(pushChanges(created));
        raised.add(pushChanges(FleetServer.editTask(first, "status", TaskStatus.DONE.ordinal())));
        raised.add(pushChanges(FleetServer.editCarTask(second + 100, "status", TaskStatus.FAILED.ordinal())));
        raised.add(pushChanges(FleetServer.editCarTask(third + 100, "status", TaskStatus.CANCELED.ordinal())));
        raised.add(pushChanges(FleetServer.editTask(first, "deleted", true)));
        // older is built before the third task's edit, so it is the older change; pushed
        // afterwards it is ignored, and the second task keeps "Разгрузка".
        JsonObject older = FleetServer.editTask(second, "description", "Старое описание");
        raised.add(pushChanges(FleetServer.editTask(third, "description", "Новое описание")));
        raised.add(pushChanges(older));
        raised.add(pushChanges(created));

        // The deleted first task is gone, the second is untouched, and the third took its newer
        // description.
        assertNull(TaskManager.INSTANCE.getTask(first));
        assertEquals("Разгрузка", TaskManager.INSTANCE.getTask(second).getDescription());
        assertEquals("Новое описание", TaskManager.INSTANCE.getTask(third).getDescription());
        return raised;
    }

    private List<String> pushChanges(JsonElement changes) {
        JsonArray data = new JsonArray();
        // A single change is wrapped into a one-element array, so every push carries an array.
        if (changes.isJsonArray()) {
            data.addAll(changes.getAsJsonArray());
        } else {
            data.add(changes);
        }
        push(PushTypes.ENTITY_CHANGE, data);

        List<String> raised = new ArrayList<>();
        Intent intent;
        // Drains every started activity; each one is recorded as "ClassName taskId" and kept for
        // later.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            popups.add(intent);
            raised.add(activityClass(intent).getSimpleName() + " " + intent.getLongExtra("task", 0));
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are recorded as "id text"; cancelAll afterwards keeps them out of the next
        // push's list.
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            raised.add(posted.getId() + " " + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        notifications.cancelAll();
        // Sorted, so the order in which one push raises its outputs does not matter.
        Collections.sort(raised);
        return raised;
    }

    private PacketsLevelDB packets() {
        // Opens the GPS service's packet database at the path from its preferences; the caller
        // must close it.
        return new PacketsLevelDB(new File(Preferences.getDatabasePath(app)));
    }

    private void push(PushTypes type, JsonArray data) {
        JsonObject meta = new JsonObject();
        meta.addProperty("messageType", type.getType());
        meta.add("data", data);
        // Shaped like a received message: the sender id plus a meta JSON holding messageType and
        // data.
        Intent message = new Intent(app, ListenerService.class)
                .putExtra("from", RegistrationIntentService.SENDER_ID)
                .putExtra("meta", meta.toString());
        // A fresh service handles each push, with flags 0 and start id 1; idle then runs what it
        // posted.
        Robolectric.buildService(ListenerService.class, message).create().startCommand(0, 1);
        idle();
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> activityClass(Intent intent) {
        try {
            // An unknown class turns into an AssertionError, so the test fails instead of passing
            // over it.
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
