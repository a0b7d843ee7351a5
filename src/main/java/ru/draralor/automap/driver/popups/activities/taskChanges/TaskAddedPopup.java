package ru.draralor.automap.driver.popups.activities.taskChanges;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.mapswithme.maps.MwmActivity_;

/**
 * Окно добавления задачи
 *
 */
public class TaskAddedPopup extends TaskDialog {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before create(), because create() looks up the title, fields and
        // buttons by id in the inflated content.
        setContentView(R.layout.dialog_task_added);
        create(getIntent());
    }

    @Override
    public void create(Intent intent) {
        super.create(intent);
        Button buttonShow = ((Button) findViewById(R.id.buttonShow));
        buttonShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mapIntent = new Intent(TaskAddedPopup.this, MwmActivity_.class);
                // The map screen reads this id under "intent_key_task_id"; the key must match
                // there. With no such task held, the map opens as it is.
                if (task != null) {
                    mapIntent.putExtra("intent_key_task_id", task.getId());
                }
                // CLEAR_TOP brings an existing map screen forward and drops activities above it
                // instead of stacking a new copy.
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mapIntent);
                TaskAddedPopup.this.finish();
            }
        });

    }
}
