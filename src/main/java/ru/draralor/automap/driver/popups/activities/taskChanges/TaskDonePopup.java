/*
 * Shows a dialog for a finished task; when the intent marks it as the current task, the title
 * changes to a done-current-task message and the task details block is hidden.
 */
package ru.draralor.automap.driver.popups.activities.taskChanges;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.draralor.automap.driver.R;

/**
 * Окно завершения текущей задачи
 *
 */
public class TaskDonePopup extends TaskDialog {

    private static final String LOG_TAG = TaskDonePopup.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_task_done);
        create(getIntent());
    }

    @Override
    public void create(Intent intent) {
        super.create(intent);
        if (isTaskCurrent) {
            title.setText(getString(R.string.current_task_is_done));
            taskDescriptionContainer.setVisibility(View.GONE);
        }
    }

}
