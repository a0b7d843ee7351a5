/*
 * Runs a login on a background thread from three string params (login, password, server URL), with
 * a non-cancelable progress dialog shown meanwhile. The login posts the credentials, checks that
 * the reply came from the requested server and is JSON, and stores the returned token in
 * TokenManager. Any failure becomes a localized message sent through publishProgress;
 * onProgressUpdate then shows it, marks the task failed and calls onFailed. Otherwise
 * onPostExecute saves the credentials and server, starts a profile fetch and calls onSuccess.
 */
package ru.draralor.automap.driver.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.exceptions.NoConnectionException;
import ru.draralor.automap.driver.exceptions.NoHttpResponseException;
import ru.draralor.automap.driver.exceptions.NotJsonException;
import ru.draralor.automap.driver.exceptions.RedirectServerException;
import ru.draralor.automap.driver.exceptions.UnauthorizedException;
import ru.draralor.automap.driver.exceptions.UnknownServerException;
import ru.draralor.automap.driver.managers.TokenManager;
import ru.draralor.automap.driver.managers.User;
import ru.draralor.automap.driver.models.Car;
import ru.draralor.automap.driver.models.LoginData;
import ru.draralor.automap.driver.models.Profile;
import ru.draralor.automap.driver.models.Token;
import ru.draralor.automap.driver.preferences.Prefs;
import ru.draralor.automap.driver.utils.NetworkUtil;
import ru.draralor.automap.driver.utils.io.IOUtil;

public class LoginTask extends AsyncTask<String, String, String[]> {

    private static final String LOG_TAG = LoginTask.class.getSimpleName();
    private ProgressDialog progress;
    private String login = "";
    private String password = "";
    private String server = "";

    private Activity activity;
    private LoginListener mListener;
    /**
     * Set on the UI thread by onProgressUpdate. Progress updates reach the UI thread ahead of the
     * result, so onPostExecute sees the flag and skips the success path.
     */
    private boolean isCanceled;

    public LoginTask(Activity activity, LoginListener listener) {
        this.activity = activity;
        this.mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        showPreloader();
    }

    @Override
    protected String[] doInBackground(String... params) {
        // params must hold at least three entries; the server string is normalized by NetworkUtil
        // before use.
        isCanceled = false;
        login = params[0];
        password = params[1];
        server = NetworkUtil.prepareServerUrl(params[2]);
        try {
            login(server, login, password);
        } catch (UnknownServerException e) {
            publishProgress(activity.getString(R.string.wrong_server));
        } catch (NoHttpResponseException e) {
            publishProgress(activity.getString(R.string.server_is_not_available));
        } catch (NoConnectionException e) {
            publishProgress(activity.getString(R.string.no_connection));
        } catch (UnauthorizedException e) {
            // AutomapErrorHandler wraps the RetrofitError as the cause, so the server's own error
            // body becomes the message shown to the user.
            RetrofitError cause = (RetrofitError) e.getCause();
            Response response = cause.getResponse();
            publishProgress(NetworkUtil.getBodyFromResponse(response));
        } catch (RedirectServerException e) {
            publishProgress(activity.getString(R.string.check_connection));
        } catch (Exception e) {
            publishProgress(activity.getString(R.string.something_was_wrong));
        }
        return params;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Every publishProgress call in this class carries an error text, so any update counts as
        // a failure.
        isCanceled = true;
        dismissPreloader();
        String error = values[0];
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
        mListener.onFailed();
    }

    @Override
    protected void onPostExecute(String[] strings) {
        if (!isCanceled) {
            progress.setMessage(activity.getString(R.string.wait_data_load));
            // The profile's fio is fetched separately, so it may be stored after onSuccess has
            // already run.
            setUserFio();
            Prefs.saveLoginData(login, password);
            Prefs.setServer(server);
            dismissPreloader();
            if (mListener != null) {
                mListener.onSuccess(activity);
            }
        }
    }

    /**
     * Accepts only the car whose number equals the login, saving the login, car id and glonass id,
     * then returning true. If none matches, it publishes car_not_found, which ends in onFailed.
     * Exceptions are printed, and the result stays false.
     */
    private boolean checkCar(String server, String login) {
        boolean result = false;
        Token token = TokenManager.getToken();
        try {
            List<Car> cars = Api.getService(server).getCarByCarNo(login, token.getValue());
            for (Car car : cars) {
                if (car.getCarNo().equals(login)) {
                    Prefs.saveUserData(login, car.getId(), car.getGlonassId());
                    return true;
                }
            }
            publishProgress(activity.getString(R.string.car_not_found));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dismissPreloader();
        }

        return result;
    }

    private void login(String server, String login, String pass) throws Exception {
        // Clears the cached service, so the one built next uses this server rather than an earlier
        // endpoint.
        Api.deleteService();
        LoginData loginData = new LoginData(login, pass);
        // The device language, for example "ru", is sent as the lang query parameter.
        Response response = Api.getService(server).login(loginData, Locale.getDefault().getLanguage());
        // The origin check runs before the body is read, so a reply from another host is rejected
        // without being parsed.
        if (!isValidLoginUrl(server, response)) {
            throw new RedirectServerException();
        } else if (!NetworkUtil.isResponseContainJson(response)) {
            throw new NotJsonException();
        }
        String json = IOUtil.convertStreamToString(response.getBody().in());
        JSONObject jsonToken = new JSONObject(json);
        // Expects token, refreshToken and ttl keys; a missing key throws JSONException, which
        // doInBackground reports as something_was_wrong.
        Token token = new Token(jsonToken.getString("token")
                , jsonToken.getString("refreshToken")
                , jsonToken.getInt("ttl"));

        TokenManager.setToken(token);
    }

    private boolean isValidLoginUrl(String server, Response response) {
        // A plain substring test: the reply URL must contain the prepared server string.
        return response.getUrl().contains(server);
    }

    private void setUserFio() {
        // Runs on the parallel pool instead of the default serial executor. A null profile leaves
        // the stored fio unchanged.
        new AsyncTask<Void, String, Profile>() {
            @Override
            protected Profile doInBackground(Void... params) {
                return User.getProfile();
            }

            @Override
            protected void onPostExecute(Profile profile) {
                if (profile != null) {
                    Prefs.setFio(profile.getFio());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Must run before dismissPreloader, which reads progress; onPreExecute guarantees this order.
     */
    public void showPreloader() {
        progress = new ProgressDialog(activity);
        progress.setMessage(activity.getString(R.string.wait_auth));
        progress.setCancelable(false);
        progress.show();
    }

    public void dismissPreloader() {
        if (progress.isShowing()) {
            progress.dismiss();
        }
    }

}
