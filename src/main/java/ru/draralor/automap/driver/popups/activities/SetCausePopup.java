/*
 * A dialog activity showing the dialog_set_cause layout, whose single OK button just closes it and
 * returns to the screen beneath.
 */
package ru.draralor.automap.driver.popups.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ru.draralor.automap.driver.R;

/**
 * Tells the driver to choose or type a cancel reason first.
 */
public class SetCausePopup extends BaseActivityDialog {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_set_cause);
        // create looks up buttonOk in the inflated layout, so it must run after setContentView;
        // before it findViewById would return null.
        create(getIntent());
    }

    @Override
    protected void create(Intent intent) {
        Button acceptButton = (Button) findViewById(R.id.buttonOk);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set, so a caller that started this for a result gets the default
                // canceled result.
                finish();
            }
        });
    }
}
