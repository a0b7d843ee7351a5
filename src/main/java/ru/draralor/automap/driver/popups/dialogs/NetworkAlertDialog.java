package ru.draralor.automap.driver.popups.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.provider.Settings;

import ru.draralor.automap.driver.R;

/**
 * Tells that the network is off and offers the wireless settings.
 */
public class NetworkAlertDialog {

    public AlertDialog create(Context context) {
        return SettingsAlertDialog.create(context, R.string.network_disabled_title, R.string.network_disabled_message,
                Settings.ACTION_WIRELESS_SETTINGS);
    }
}
