/*
 * Shows a dialog for a deleted task, using only the parent's shared setup of task details and an
 * OK button that closes it.
 */
package ru.draralor.automap.driver.popups.activities.taskChanges;

import android.os.Bundle;

import ru.draralor.automap.driver.R;

/**
 * Окно удаления задачи
 *
 */
public class TaskDeletedPopup extends TaskDialog {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_task_deleted);
        create(getIntent());
    }

}
