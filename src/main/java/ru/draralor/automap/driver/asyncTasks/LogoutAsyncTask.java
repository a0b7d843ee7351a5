package ru.draralor.automap.driver.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import ru.draralor.automap.driver.managers.TokenManager;
import ru.draralor.automap.driver.managers.User;
import ru.draralor.automap.driver.models.PushData;
import ru.draralor.automap.driver.models.Token;
import ru.draralor.automap.driver.network.Api;
import ru.draralor.automap.driver.preferences.Prefs;

/**
 * Quiet logout: unregisters push on the server (or resets the instance id when that fails), then
 * clears tasks, caches, stores, preferences and the GPS database and stops GPS. The login screen
 * is left to the caller.
 */
public class LogoutAsyncTask extends AsyncTask<Void, Void, Void> {

    protected final Context context;

    public LogoutAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Token token = TokenManager.getToken();
            Long carId = Prefs.getCarId();
            if (carId != 0) {
                PushData pushData = new PushData(Prefs.getGcmToken(), "android://ru.draralor.automap.driver", carId);
                Api.getService().unregisterPush(pushData, token.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
            User.changeGCMToken(context);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        User.clearProfileAndOpenLoginActivity(context, false);
    }
}
