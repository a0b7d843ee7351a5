/*
 * Shows a dialog for a canceled task and, when a cancel reason is recorded, reveals it and tells
 * the map screen by broadcast that a reason was shown. The reason is looked up first on the car
 * task that the task manager links to the task, then on the task itself. For the current task, the
 * title is replaced and the task details are hidden.
 */
package ru.draralor.automap.driver.popups.activities.taskChanges;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.enums.TaskStatus;
import ru.draralor.automap.driver.managers.TaskManager;
import ru.draralor.automap.driver.mapswithme.maps.MwmActivity;
import ru.draralor.automap.driver.models.CarTask;

/**
 * Окно отмены задачи
 *
 */
public class TaskCanceledPopup extends TaskDialog {

    private static final String LOG_TAG = TaskCanceledPopup.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before create, because create and the parent's create find their
        // views by id in it.
        setContentView(R.layout.dialog_task_canceled);
        create(getIntent());
    }

    @Override
    public void create(Intent intent) {
        super.create(intent);
        if (isTaskCurrent) {
            title.setText(getString(R.string.current_task_is_canceled));
            taskDescriptionContainer.setVisibility(View.GONE);
        }
        showCancelReason();
    }

    /**
     * With no task found for the passed id, nothing is looked up and the reason view stays as the
     * layout leaves it. The task's own reason is read only when the car task lookup reports
     * nothing found.
     */
    private void showCancelReason() {
        if (task != null) {
            if (!findReasonInCarTask())
                findReasonInTask();
        }
    }

    private boolean findReasonInTask() {

        boolean isFound = false;

        if (task.getStatus().equals(TaskStatus.CANCELED.ordinal())) {
            String reason = task.getStatusReason();

            if (reason != null && !reason.isEmpty()) {
                setCancelReasonToField(reason);
                sendBroadcastChangeStatus();
                isFound = true;
            }
        }

        return isFound;
    }

    private boolean findReasonInCarTask() {
        boolean isFound = false;
        CarTask carTask = TaskManager.INSTANCE.getCarTask(task);

        // A canceled car task counts as found even with a null or empty reason, so in that case
        // the task's own reason is not read and no broadcast is sent.
        if (carTask != null && carTask.getStatus().equals(TaskStatus.CANCELED.ordinal())) {
            String reason = carTask.getStatusReason();
            if (reason != null && !reason.isEmpty()) {
                setCancelReasonToField(reason);
                sendBroadcastChangeStatus();
            }
            isFound = true;
        }

        return isFound;
    }

    private void setCancelReasonToField(String reason) {
        View reasonView = findViewById(R.id.cancel_reason);
        reasonView.setVisibility(View.VISIBLE);

        TextView reasonField = (TextView) reasonView.findViewById(R.id.reason);
        reasonField.setText(reason);
        reasonField.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Sent only after a non-empty reason has been put on screen, as an implicit broadcast whose
     * action is the map activity's class name and whose status extra marks the cancel reason as
     * shown.
     */
    private void sendBroadcastChangeStatus() {
        Intent intentToMap = new Intent(
                "ru.draralor.automap.driver.mapswithme.maps.MwmActivity"
        );

        intentToMap.putExtra(
                "intent_key_status",
                MwmActivity.BROADCAST_STATUS_CANCEL_REASON_SHOWN
        );

        sendBroadcast(intentToMap);
    }
}
