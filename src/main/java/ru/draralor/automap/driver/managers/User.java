/*
 * Holds the signed-in user's profile and the ways of ending a session. getProfile fetches the
 * profile once using the current token from TokenManager and keeps it in a static field. The
 * logout paths clear that field, notifications, the task, cache and store singletons, the common
 * Prefs data and the GPS database, and they stop GPS tracking. Some of them then open the login
 * screen as a fresh task.
 */
package ru.draralor.automap.driver.managers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.draralor.automap.gpsservice.GpsManager;

import java.io.IOException;

import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.activities.LoginActivity_;
import ru.draralor.automap.driver.asyncTasks.LogoutAsyncTask;
import ru.draralor.automap.driver.asyncTasks.LogoutWithProgressDialogAsyncTask;
import ru.draralor.automap.driver.mapswithme.maps.MwmApplication;
import ru.draralor.automap.driver.models.Profile;
import ru.draralor.automap.driver.models.PushData;
import ru.draralor.automap.driver.models.Token;
import ru.draralor.automap.driver.network.Api;
import ru.draralor.automap.driver.preferences.Prefs;
import ru.draralor.automap.driver.stores.DataCached;
import ru.draralor.automap.driver.utils.NotificationUtil;

public class User {

    public final static String INTENT_KEY_MESSAGE = "message";
    private static final String LOG_TAG = "User";
    private static Profile profile;


    /**
     * The profile is cached after the first successful fetch. If there is no token or the request
     * fails, null is returned and the fetch is tried again on the next call.
     */
    public static Profile getProfile() {
        if (profile == null) {
            Token token = TokenManager.getToken();
            if (token != null) {
                try {
                    profile = Api.getService().getProfile(token.getValue());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return profile;
    }

    /**
     * Deleting the InstanceID invalidates the app's push identity, so tokens issued for it are no
     * longer valid.
     */
    public static void changeGCMToken(Context context) {
        InstanceID instanceID = InstanceID.getInstance(context);
        try {
            instanceID.deleteInstanceID();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    private static void clearAll() {
        profile = null;
        NotificationUtil.cancelAll();
        TaskManager.INSTANCE.clear();
        DataCached.INSTANCE.clear();
        StoreManager.INSTANCE.clearStores();
        Prefs.clearCommonData();
        GpsManager.clearDB(MwmApplication.get());
        GpsManager.stop(MwmApplication.get());
    }

    /**
     * NEW_TASK together with CLEAR_TASK starts the login screen as the root of a new task and
     * drops the existing back stack. NEW_TASK is also needed because the activity is started from
     * the application context.
     */
    public static void clearProfileAndOpenLoginActivity(Context context, boolean isNeedOpenLoginActivity) {

        Log.d("SERVICE", "stoped in logout");
        clearAll();
        if (isNeedOpenLoginActivity) {
            Intent authActivityIntent = new Intent(context, LoginActivity_.class);
            authActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            MwmApplication.get().startActivity(authActivityIntent);
        }

    }

    public static void logout1(final Context context) {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context.getString(R.string.exit_app));
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Token token = TokenManager.getToken();
                    String gcmToken = Prefs.getGcmToken();
                    Long carId = Prefs.getCarId();
                    if (carId != 0) {
                        PushData pushData = new PushData(gcmToken, "android://ru.draralor.automap.driver", carId);
                        Api.getService().unregisterPush(pushData, token.getValue());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // If unregistering fails for any reason, the push identity is deleted so that
                    // it cannot keep receiving messages.
                    changeGCMToken(context);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void res) {
                profile = null;
                NotificationUtil.cancelAll();
                TaskManager.INSTANCE.clear();
                DataCached.INSTANCE.clear();
                StoreManager.INSTANCE.clearStores();
                Intent authActivityIntent = new Intent(context, LoginActivity_.class);
                authActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Prefs.clearCommonData();
                Log.d("SERVICE", "stoped in logout");

                GpsManager.clearDB(MwmApplication.get());
                GpsManager.stop(MwmApplication.get());
                // Each logout has its own dialog; it is only dismissed while still showing.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }


                MwmApplication.get().startActivity(authActivityIntent);
            }
        };


        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void logout(Context context) {
        logout(context, false);
    }

    /**
     * A quiet logout uses LogoutAsyncTask, and otherwise LogoutWithProgressDialogAsyncTask. Both
     * run on the shared thread pool, so they do not queue behind other AsyncTasks.
     */
    public static void logout(Context context, boolean isQuietLogout) {
        if (isQuietLogout) {
            LogoutAsyncTask asyncTask = new LogoutAsyncTask(context);
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            LogoutWithProgressDialogAsyncTask asyncTask = new LogoutWithProgressDialogAsyncTask(context);
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

    }


}
