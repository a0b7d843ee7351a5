package ru.draralor.automap.driver.popups.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import ru.draralor.automap.driver.R;

/**
 * Tells that the network is off and offers the wireless settings.
 */
public class NetworkAlertDialog {

    public AlertDialog create(final Context context) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.network_disabled_title)
                .setMessage(R.string.network_disabled_message)
                .setCancelable(false)
                .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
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
