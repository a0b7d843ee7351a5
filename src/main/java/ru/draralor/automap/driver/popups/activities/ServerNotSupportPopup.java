/*
 * Blocking notice that the server is not supported: back is ignored, and OK logs out through
 * User.logout. The OK handler does not call finish itself.
 */
package ru.draralor.automap.driver.popups.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.managers.User;

public class ServerNotSupportPopup extends BaseActivityDialog {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_server_not_support);
        create(getIntent());
    }

    protected void create(final Intent intent) {
        // Touches outside the window pass to whatever lies behind it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        Button acceptButton = (Button) findViewById(R.id.buttonOk);

        acceptButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Uses the one-argument logout, unlike the two-argument call in ChangeDevicePopup.
                User.logout(ServerNotSupportPopup.this);
            }
        });
    }

    @Override
    public void onBackPressed() {
    }
}
