package ru.draralor.automap.driver.asyncTasks;

import android.app.ProgressDialog;
import android.content.Context;

import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.managers.User;

/**
 * Logout shown to the driver: a progress dialog while push is unregistered, then everything is
 * cleared and the login screen opened.
 */
public class LogoutWithProgressDialogAsyncTask extends LogoutAsyncTask {

    private ProgressDialog progressDialog;

    public LogoutWithProgressDialogAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.exit_app));
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Void result) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        User.clearProfileAndOpenLoginActivity(context, true);
    }
}
