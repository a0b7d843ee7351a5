/*
 * Opens task popups as new activities from the application context and plays a notification sound.
 * showAlert chooses a popup by TaskPopups kind and passes a task id, which for four of the five
 * kinds comes from the changedTaskId field set by the three-argument overload.
 * showAlertTaskStatusChanged chooses by TaskStatus and also tells the popup whether the task is
 * the one currently watched. Both end in show, which does nothing unless the application is
 * running, while hideAllTaskAlerts closes open popups by broadcast instead.
 */
package ru.draralor.automap.driver.managers;

import android.content.Context;
import android.content.Intent;

import ru.draralor.automap.driver.enums.TaskPopups;
import ru.draralor.automap.driver.enums.TaskStatus;
import ru.draralor.automap.driver.mapswithme.maps.MwmActivity;
import ru.draralor.automap.driver.mapswithme.maps.MwmApplication;
import ru.draralor.automap.driver.popups.activities.taskChanges.TaskAddedPopup;
import ru.draralor.automap.driver.popups.activities.taskChanges.TaskCanceledPopup;
import ru.draralor.automap.driver.popups.activities.taskChanges.TaskChangedPopup;
import ru.draralor.automap.driver.popups.activities.taskChanges.TaskDeletedPopup;
import ru.draralor.automap.driver.popups.activities.taskChanges.TaskDialog;
import ru.draralor.automap.driver.popups.activities.taskChanges.TaskDonePopup;
import ru.draralor.automap.driver.popups.activities.taskChanges.TaskFailedPopup;
import ru.draralor.automap.driver.popups.activities.taskChanges.WatchingTaskChangedPopup;
import ru.draralor.automap.driver.popups.activities.taskChanges.WatchingTaskDeletedPopup;
import ru.draralor.automap.driver.utils.NotificationUtil;

/**
 * CustomAlerts - the class responsible for displaying alerts
 */
public enum CustomAlerts {
    INSTANCE;
    /**
     * Holds the last id passed to the three-argument showAlert; the two-argument overload reuses
     * it, so calling that one alone passes the previous task's id.
     */
    public long changedTaskId;

    public void hideAllTaskAlerts(Context context) {
        // Sent as a broadcast so any popup registered for TaskDialog.BROADCAST_ACTION can react to
        // STATUS_CLOSE without a reference to it.
        Intent i = new Intent(TaskDialog.BROADCAST_ACTION);
        i.putExtra("status", TaskDialog.STATUS_CLOSE);
        context.sendBroadcast(i);
    }

    public void showAlert(Long changedTaskId, TaskPopups taskPopup, Context context) {
        // Stored before dispatch because the overload below reads the field, not a parameter.
        this.changedTaskId = changedTaskId;
        showAlert(taskPopup, context);
    }

    public void showAlert(TaskPopups taskPopup, Context context) {
        Intent intent = null;
        if (taskPopup == TaskPopups.TASK_CHANGED) {
            intent = new Intent(MwmApplication.get(), TaskChangedPopup.class);
            intent.putExtra("task", changedTaskId);
        } else if (taskPopup == TaskPopups.TASK_DELETED) {
            intent = new Intent(MwmApplication.get(), TaskDeletedPopup.class);
            intent.putExtra("task", changedTaskId);
        } else if (taskPopup == TaskPopups.WATCHING_TASK_DELETED) {
            intent = new Intent(MwmApplication.get(), WatchingTaskDeletedPopup.class);
            intent.putExtra("task", changedTaskId);
        } else if (taskPopup == TaskPopups.WATCHING_TASK_CHANGED) {
            // This kind shows the task the map is currently watching rather than changedTaskId,
            // and that id can be null.
            Long taskId = MwmActivity.getCurrentTaskId();
            intent = new Intent(MwmApplication.get(), WatchingTaskChangedPopup.class);
            intent.putExtra("task", taskId);
        } else if (taskPopup == TaskPopups.TASK_ADDED) {
            intent = new Intent(MwmApplication.get(), TaskAddedPopup.class);
            intent.putExtra("task", changedTaskId);
        }

        show(intent);
    }

    public void showAlertTaskStatusChanged(Long changedTaskId, TaskStatus taskStatus) {
        Class alertClass = getAlertClassByTaskStatus(taskStatus);
        if (alertClass != null) {
            Intent intent = new Intent(MwmApplication.get(), alertClass);
            // True only when a current task exists and its id equals the changed one; a null
            // changedTaskId gives false.
            boolean isWatchingTask = MwmActivity.getCurrentTaskId() != null &&
                    MwmActivity.getCurrentTaskId().equals(changedTaskId);
            intent.putExtra("task", changedTaskId);
            intent.putExtra("isCurrentTask", isWatchingTask);

            show(intent);
        }
    }

    private void show(Intent intent) {
        // Required when starting an activity from a non-activity context such as the Application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When the app is not running the alert is dropped, not queued, and no sound plays.
        if (MwmApplication.isAppRunning()) {
            MwmApplication.get().startActivity(intent);
            NotificationUtil.ringring();
        }
    }

    /**
     * Only DONE, FAILED and CANCELED have popups; any other status returns null and
     * showAlertTaskStatusChanged shows nothing.
     */
    private Class getAlertClassByTaskStatus(TaskStatus taskStatus) {
        Class alert;
        switch (taskStatus) {
            case DONE:
                alert = TaskDonePopup.class;
                break;
            case FAILED:
                alert = TaskFailedPopup.class;
                break;
            case CANCELED:
                alert = TaskCanceledPopup.class;
                break;
            default:
                alert = null;
        }
        return alert;
    }
}
