/*
 * Receives push messages, decodes the JSON in the "meta" field into a PushMessage and acts on its
 * type. Entity change messages carry a JSON list of Change objects, which are always applied to
 * TaskManager. When the app is not running, those changes also become system notifications, route
 * task changes first and car task changes second. A connection-drop message opens a popup telling
 * the user about a device change. Notification status text is built from the changed fields alone,
 * by applying a change to an empty model.
 */
package ru.draralor.automap.driver.gcm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.enums.PushTypes;
import ru.draralor.automap.driver.enums.TaskChanges;
import ru.draralor.automap.driver.enums.TaskStatus;
import ru.draralor.automap.driver.managers.TaskManager;
import ru.draralor.automap.driver.mapswithme.maps.MwmApplication;
import ru.draralor.automap.driver.models.ActiveModel;
import ru.draralor.automap.driver.models.CarTask;
import ru.draralor.automap.driver.models.Change;
import ru.draralor.automap.driver.models.PushMessage;
import ru.draralor.automap.driver.models.Task;
import ru.draralor.automap.driver.popups.activities.ChangeDevicePopup;
import ru.draralor.automap.driver.utils.NotificationUtil;
import ru.draralor.automap.driver.utils.TaskChangesUtil;

/**
 * Сервис приема push-уведомлений
 */
public class ListenerService extends GcmListenerService {

    private static final String TAG = "ListenerService";

    private static final String LOG_TAG = ListenerService.class.getSimpleName();
    /**
     * Extra key under which the popup activity receives its text.
     */
    public static final String INTENT_KEY_MESSAGE = "message";
    private static final String FIELD_META = "meta";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Null when the meta field is missing or is not valid JSON, in which case the message is
        // ignored.
        PushMessage pushMessage = convertToPushMessage(data);
        if (pushMessage != null) {
            if (pushMessage.getMessageType().equals(PushTypes.ENTITY_CHANGE.getType())) {
                List<Change> changes = new Gson().fromJson(pushMessage.getData(), new TypeToken<List<Change>>(){}.getType());
                // Notifications are raised only while the app is not running, but the changes are
                // applied to TaskManager in both cases.
                if(!MwmApplication.isAppRunning()){
                    parseChangesForNotify(changes);
                }
                TaskManager.INSTANCE.applyPushChanges(this, changes);
            } else if (pushMessage.getMessageType().equals(PushTypes.DROP_PUSH_CONNECTION.getType())) {
                openChangeDevicePopup();
            }
        }
    }

    private PushMessage convertToPushMessage(Bundle data) {
        PushMessage message = null;
        // Any parse failure is caught and logged, which leaves message null.
        try {
             Log.d(TAG, "Message: " + data.getString(FIELD_META));
             String jsonString = data.getString(FIELD_META);
             message = (new Gson()).fromJson(jsonString, new TypeToken<PushMessage>(){}.getType());
        } catch (Exception e){
             Log.d(TAG, "IllegalStateException: " + e);
        }
        return message;
    }

    private void openChangeDevicePopup() {
        NotificationUtil.ringring();
        Intent intent = new Intent(this, ChangeDevicePopup.class);
        // NEW_TASK is needed because the activity is started from a service context rather than
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_KEY_MESSAGE, getString(R.string.open_change_device));
        startActivity(intent);
    }

    private void cancelAllNotifications(Context context) {
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();
    }

    /**
     * Synchronized on the service so that two messages cannot interleave their notifications. A
     * batch whose latest change is not newer than TaskManager's last update time is skipped.
     * RouteTask changes are handled in a first pass so that their notifications come before the
     * CarTask ones.
     */
    private synchronized void parseChangesForNotify(List<Change> changes) {
        //проверяем по времени
        if (TaskChangesUtil.getLastChangeTime(changes) > TaskManager.INSTANCE.getLastUpdateTime()) {
            for (Change change : changes) {// сначала ищем Route_Task
                if (change.getEntityName().equals("RouteTask")) {
                    parseRouteTask(change);
                }
            }
            for (Change change : changes) {//а потом Car_Task
                if (change.getEntityName().equals("CarTask")) {// если нашли
                    parseCarTask(change);
                }
            }
        } else {
            Log.d(TAG, "время не подходит");
        }
    }

    public static boolean isSameDay(final Date date1, final Date date2) {
        if (date1 == null || date2 == null) {
            throw new IllegalArgumentException("The date must not be null");
        }
        final Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        final Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return isSameDay(cal1, cal2);
    }

    /**
     * Two calendars fall on the same day when era, year and day of year all match, each in its own
     * time zone. For example, 23:00 and 01:00 the next morning differ in day of year and give
     * false. A null argument throws IllegalArgumentException.
     */
    public static boolean isSameDay(final Calendar cal1, final Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The date must not be null");
        }
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }


    private void parseRouteTask(Change change) {
        Log.d(TAG, "парсим RouteTask");
        // The change type is used as an ordinal into TaskChanges; a value outside its range throws
        // ArrayIndexOutOfBoundsException.
        TaskChanges taskChanges = TaskChanges.values()[change.getType()];
        switch (taskChanges) {
            case CREATED:
                StringBuilder textBuilder = new StringBuilder();
                //ПРОВЕРИТЬ ЗОНЫ И МАРШРУТЫ
                change.getChanges();
                // The heading lists the task's goals; with both a zone id and a route id it reads
                // "Прибыть в геозону Проехать по маршруту ".
                if (change.isContainsZoneId()) {
                    textBuilder.append("Прибыть в геозону ");
                }
                if (change.isContainsRouteId()) {
                    textBuilder.append("Проехать по маршруту ");
                }
                String actionText = change.getTypeName();
                String message = change.getDescription();
                Date from = change.getTimeFrom();
                Date till = change.getTimeTill();
                // From and till must be non-null, because isSameDay throws on null.
                String timeText = createTextTime(from,till);

                NotificationUtil.sendNotification(textBuilder.toString(),actionText, message, timeText, change.getEntityId());
                break;
            case EDITED:
                Long taskId = change.getEntityId();
                // Applying the change to a new Task leaves only the changed fields set, so notify
                // sees the new status, deletion flag and active flag from this change alone.
                Task fakeTask = new Task();
                TaskManager.INSTANCE.updateModel(fakeTask, change);
                notify(fakeTask, fakeTask.getDeleted(), taskId);
                break;

            default:
                break;

        }
    }

    private String createTextTime(Date from, Date till){
        final SimpleDateFormat mFormaterStart = new SimpleDateFormat(getString(R.string.task_datetime_format_start), Locale.getDefault());
        final SimpleDateFormat mFormaterEnd = new SimpleDateFormat(getString(R.string.task_datetime_format_end), Locale.getDefault());
        final SimpleDateFormat mFormaterSameDayStart = new SimpleDateFormat(getString(R.string.task_datetime_format_same_day_start), Locale.getDefault());
        final SimpleDateFormat mFormaterSameDayEnd = new SimpleDateFormat(getString(R.string.task_datetime_format_same_day_end), Locale.getDefault());

        // Same-day intervals use the shorter same-day formats, and other intervals use the full
        // formats. The two parts are simply concatenated, so any separator must come from the
        // format strings.
        String timeText;
        if(isSameDay(from,till))
            timeText = mFormaterSameDayStart.format(from) + mFormaterSameDayEnd.format(till);
        else
            timeText = mFormaterStart.format(from) + mFormaterEnd.format(till);
        return timeText;
    }

    private void parseCarTask(Change change) {
        Log.d(TAG, "парсим CarTask");
        // getType returns a boxed Integer, which is compared with the EDITED ordinal by equals.
        // Only edits of car tasks that TaskManager already knows produce a notification, and that
        // notification carries the parent task id rather than the car task id.
        if (change.getType().equals(TaskChanges.EDITED.ordinal())) {
            //при редактировании - обновляем статус
            CarTask carTask = TaskManager.INSTANCE.getCarTask(change.getEntityId());
            if (carTask != null) {
                CarTask fakeCarTask = new CarTask();
                TaskManager.INSTANCE.updateModel(fakeCarTask, change);
                notify(fakeCarTask, fakeCarTask.getDeleted(), carTask.getTaskId());
            }
        }
    }

    private void notify(ActiveModel activeModel, boolean deleted, Long taskId) {
        String message = "";
        Integer newStatus = activeModel.getStatus();
        // Status text is chosen only when the change carries a status, is not a deletion and
        // explicitly sets the model inactive. An active flag that is null or true falls through to
        // the generic changes text. A status other than DONE, FAILED or CANCELED leaves the
        // message empty.
        if (newStatus != null && !deleted && activeModel.getIsActive() != null && !activeModel.getIsActive()) {// определяем новый статус
            TaskStatus status = TaskStatus.values()[newStatus];
            switch (status) {
                case DONE:
                    message = getString(R.string.task_done);
                    break;
                case FAILED:
                    message = getString(R.string.task_failed);
                    break;
                case CANCELED:
                    message = getString(R.string.task_canceled);
                    break;
            }
        } else if (deleted) {// удаление
            message = getString(R.string.task_removed);
        } else {// прочие изменения
            message = getString(R.string.task_changes);
        }
        NotificationUtil.sendNotification(message, taskId);
    }
}
