package ru.draralor.automap.driver.popups.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.provider.Settings;

import ru.draralor.automap.driver.R;

/**
 * Tells that GPS is off and offers the location settings.
 */
public class GPSAlertDialog {

    public AlertDialog create(Context context) {
        return SettingsAlertDialog.create(context, R.string.gps_disabled_title, R.string.gps_disabled_message,
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }
}
