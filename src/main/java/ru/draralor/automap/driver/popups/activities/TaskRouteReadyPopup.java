/*
 * Notice that a task route is ready; super.create runs first, then OK simply closes the activity.
 */
package ru.draralor.automap.driver.popups.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ru.draralor.automap.driver.R;

public class TaskRouteReadyPopup extends SuicidableDialog {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_task_ready);
        create(getIntent());
    }

    public void create(final Intent intent) {
        // Calling create again only rebinds the same listener, so a repeated intent is harmless.
        super.create(intent);

        Button acceptButton = (Button) findViewById(R.id.buttonOk);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
