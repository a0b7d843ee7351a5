/*
 * Builds, without showing, an alert that can't be dismissed by Back or an outside tap. Its
 * positive button starts the activity for the given settings action string, and its negative
 * button cancels the dialog.
 */
package ru.draralor.automap.driver.popups.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import ru.draralor.automap.driver.R;

/**
 * The dialog GPSAlertDialog and NetworkAlertDialog show: a title and a message, a button that opens
 * the given settings screen, and a cancel button.
 */
class SettingsAlertDialog {

    static AlertDialog create(final Context context, int title, int message, final String settingsAction) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Builder buttons dismiss the dialog after their click, so this only has
                        // to open the settings screen.
                        context.startActivity(new Intent(settingsAction));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();
    }
}
