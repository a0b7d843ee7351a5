/*
 * Shows a dialog for an expired task; when the intent marks it as the current task, the title
 * changes to an expired-current-task message and the task details block is hidden.
 */
package ru.draralor.automap.driver.popups.activities.taskChanges;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.draralor.automap.driver.R;

/**
 * Окно просроченной задачи
 *
 */
public class TaskFailedPopup extends TaskDialog {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_task_failed);
        create(getIntent());
    }

    @Override
    public void create(Intent intent) {
        super.create(intent);
        if (isTaskCurrent) {
            title.setText(getString(R.string.current_task_is_expired));
            taskDescriptionContainer.setVisibility(View.GONE);
        }
    }
}
