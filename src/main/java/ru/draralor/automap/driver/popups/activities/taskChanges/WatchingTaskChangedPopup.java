package ru.draralor.automap.driver.popups.activities.taskChanges;

import android.content.Intent;
import android.os.Bundle;

import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.mapswithme.maps.MwmActivity_;

/**
 * Окно изменения задачи
 *
 */
public class WatchingTaskChangedPopup extends TaskDialog {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_watching_task_changed);
        create(getIntent());
    }

    @Override
    protected void buttonOk() {
        // OK opens the map on the changed task instead of just closing; with no such task held,
        // the map opens as it is.
        Intent mapIntent = new Intent(WatchingTaskChangedPopup.this, MwmActivity_.class);
        if (task != null) {
            mapIntent.putExtra("intent_key_task_id", task.getId());
        }
        mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mapIntent);
        finish();
    }
}
