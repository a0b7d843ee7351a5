package ru.draralor.automap.driver.popups.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.managers.User;

/**
 * Tells the driver the server no longer accepts the session; OK logs out to the login screen.
 */
public class AuthFailedPopup extends BaseActivityDialog {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_auth_failed);
        create(getIntent());
    }

    @Override
    protected void create(final Intent intent) {
        Button acceptButton = (Button) findViewById(R.id.buttonOk);

        // The login screen is opened with CLEAR_TASK, which also closes this popup.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                User.logout(AuthFailedPopup.this);
            }
        });
    }

    @Override
    public void onBackPressed() {
    }
}
