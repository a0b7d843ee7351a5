/*
 * Shows a dialog for a deleted watched task; for the current task it uses the done-current-task
 * title and hides only the name and time views, so the type and description line stays visible.
 */
package ru.draralor.automap.driver.popups.activities.taskChanges;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.draralor.automap.driver.R;

/**
 * Окно удаления задачи
 *
 */
public class WatchingTaskDeletedPopup extends TaskDialog {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_watching_task_deleted);
        create(getIntent());
    }

    @Override
    public void create(Intent intent) {
        super.create(intent);
        if (isTaskCurrent) {
            title.setText(getString(R.string.current_task_is_done));
            taskField.setVisibility(View.GONE);
            timeField.setVisibility(View.GONE);
        }
    }
}
