/*
 * Shows a dialog for a changed task whose show button opens the map screen on that task and closes
 * the dialog, while OK, handled by the parent, only closes it.
 */
package ru.draralor.automap.driver.popups.activities.taskChanges;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.mapswithme.maps.MwmActivity_;

/**
 * Окно изменения задачи
 *
 */
public class TaskChangedPopup extends TaskDialog {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_task_changed);
        create(getIntent());
    }

    @Override
    public void create(Intent intent) {
        super.create(intent);
        Button buttonShow = ((Button) findViewById(R.id.buttonShow));
        buttonShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mapIntent = new Intent(TaskChangedPopup.this, MwmActivity_.class);
                // Key must match what the map screen reads; with no such task held, the map opens
                // as it is.
                if (task != null) {
                    mapIntent.putExtra("intent_key_task_id", task.getId());
                }
                // If the map screen is already in the task, the activities above it, this dialog
                // among them, are closed and the intent goes to that screen instead of a second
                // copy being stacked on top.
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mapIntent);
                TaskChangedPopup.this.finish();
            }
        });
    }
}
