/*
 * Notice shown when the account is taken over by another device. It logs the user out as soon as
 * it is shown, displays the message from the intent, and on OK clears the profile, opens login and
 * closes. Back is ignored, so OK is the only way out.
 */
package ru.draralor.automap.driver.popups.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.managers.User;

public class ChangeDevicePopup extends BaseActivityDialog {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_device_change);
        create(getIntent());
    }

    protected void create(final Intent intent) {
        // setFlags with the same value and mask changes only that flag, so the two calls add up:
        // touches outside pass to windows behind, and this window is told about them.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        TextView messageField = (TextView) findViewById(R.id.messageField);
        Button acceptButton = (Button) findViewById(R.id.buttonOk);

        // getExtras() must be non-null; with no "message" string the layout's own text is kept.
        String message = intent.getExtras().getString("message");

        if(message != null) {
            messageField.setText(message);
        }


        // Logout happens as soon as the popup shows, before the user taps anything.
        User.logout(this, true);

        acceptButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                User.clearProfileAndOpenLoginActivity(ChangeDevicePopup.this, true);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
    }
}
