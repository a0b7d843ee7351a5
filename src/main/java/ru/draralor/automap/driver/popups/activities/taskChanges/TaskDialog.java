/*
 * Shared base for the task-change dialogs: it reads a task id and a current-task flag from the
 * launching intent, looks the task up in the task manager and fills the title, name, time and
 * description views. Subclasses must set their layout before calling create, since every view here
 * is found by id in that layout. The fields stay open to subclasses for adjusting, and buttonOk,
 * which by default closes the dialog, may be overridden.
 */
package ru.draralor.automap.driver.popups.activities.taskChanges;

import android.content.Intent;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.managers.TaskManager;
import ru.draralor.automap.driver.models.Task;
import ru.draralor.automap.driver.popups.activities.SuicidableDialog;

public class TaskDialog extends SuicidableDialog {

    protected Task task;
    protected boolean isTaskCurrent;

    protected TextView title;
    protected LinearLayout taskDescriptionContainer;
    protected TextView taskField;
    protected TextView timeField;
    protected TextView descriptionField;
    protected Button mButtonOk;

    @Override
    public void create(Intent intent) {
        super.create(intent);

        // The intent must carry extras or this dereference fails; a missing "task" entry reads as
        // 0, and the lookup is then left to decide whether such a task exists.
        Long taskId = intent.getExtras().getLong("task");
        task = TaskManager.INSTANCE.getTask(taskId);

        isTaskCurrent = intent.getExtras().getBoolean("isCurrentTask", false);

        title = (TextView) findViewById(R.id.title);
        taskDescriptionContainer =
                (LinearLayout) findViewById(R.id.task_description_container);
        taskField = (TextView) findViewById(R.id.taskField);
        timeField = (TextView) findViewById(R.id.timeField);
        descriptionField = (TextView) findViewById(R.id.description);
        mButtonOk = (Button) findViewById(R.id.buttonOk);

        if (task != null) {
            taskField.setText(task.getTaskName());
            timeField.setText(task.getTime());
            descriptionField.setText(createTypeAndComment(task));
        } else
            taskDescriptionContainer.setVisibility(View.GONE);
        taskField.setMovementMethod(new ScrollingMovementMethod());

        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonOk();
            }
        });
    }

    /**
     * Gives the type name alone when the description is empty, else "type: description"; for
     * example type Delivery with description gate 3 gives Delivery: gate 3.
     */
    private String createTypeAndComment(Task task) {
        StringBuilder fullDescription = new StringBuilder();
        fullDescription.append(task.getTypeName());
        if (!task.getDescription().isEmpty()) {
            fullDescription.append(": ");
            fullDescription.append(task.getDescription());
        }
        return fullDescription.toString();
    }

    protected void buttonOk() {
        finish();
    }

}
