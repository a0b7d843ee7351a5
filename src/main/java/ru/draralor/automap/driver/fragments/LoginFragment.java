/*
 * Login screen that collects server, login and password, checks them along with GPS and network
 * availability, and runs a LoginTask; on success it moves the hosting LoginActivity to the car
 * list page. After its views are bound it fills the fields from saved prefs, hiding server and
 * login when both are saved unless the login is the demo one. It then reads the notification task
 * id and starts the permission check. In afterPermissionCheck, autoLogin skips the form and opens
 * the map activity directly when credentials and a car number are all available. Each resume
 * attaches a keyboard listener and an Enter handler on the password field; pause removes the
 * layout listener and dismisses the alerts and the login preloader.
 */
package ru.draralor.automap.driver.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.releasenotesdownloader.ReleaseNotesActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import ru.draralor.automap.driver.Metrics;
import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.activities.NewHelpActivity;
import ru.draralor.automap.driver.activities.LoginActivity;
import ru.draralor.automap.driver.mapswithme.maps.MwmActivity_;
import ru.draralor.automap.driver.mapswithme.maps.MwmApplication;
import ru.draralor.automap.driver.network.LoginListener;
import ru.draralor.automap.driver.network.LoginTask;
import ru.draralor.automap.driver.popups.dialogs.GPSAlertDialog;
import ru.draralor.automap.driver.popups.dialogs.NetworkAlertDialog;
import ru.draralor.automap.driver.preferences.Prefs;
import ru.draralor.automap.driver.utils.NetworkUtil;

@EFragment(R.layout.fragment_login)
public class LoginFragment extends PermissionedFragment {

    private static final String LOG_TAG = LoginFragment.class.getSimpleName();

    /**
     * Extra keys used when handing credentials and the car number to the map activity in
     * startMainActivityWithAuth.
     */
    private static final String INTENT_KEY_LOGIN = "login";
    private static final String INTENT_KEY_PASSWORD = "password";
    private static final String INTENT_KEY_SERVER = "server";
    private static final String INTENT_KEY_CARNO = "carNo";
    /**
     * Argument key for the notification task id; newInstance writes it and main reads it.
     */
    private static final String TASK_ID = "task_id";

    /**
     * Empty until main loads them from resources. main runs before onStart, so StartDemo and the
     * saved-login comparison see the loaded values.
     */
    public static String LOGIN_DEMO = "";
    public static String PASSWORD_DEMO = "";
    public static String SERVER_DEMO = "";


    @ViewById
    RelativeLayout mAuthForm;
    @ViewById
    EditText mLoginField, mPassField, mServerField;
    @ViewById
    ImageButton mMakeVisiblePasswordBtn;
    @ViewById
    TextView mHelpLabel, mTvClear, mTvSettings;
    @ViewById
    Button mLoginBtn;
    @ViewById
    ScrollView mScrollView;
    @ViewById
    RelativeLayout mRlSettings;

    private AlertDialog mAlertGPS;
    private AlertDialog mAlertNetWork;
    /**
     * Makes the form scroll only once per keyboard opening rather than on every layout pass.
     */
    private boolean mIsKeyboardOpened = false;
    /**
     * Set to 0 when the argument is absent, which is the default passed to getLong.
     */
    private long taskIdFromNotification;
    /**
     * Kept so that onPause can dismiss the preloader of the login currently running.
     */
    private LoginTask mAuthTask;
    /**
     * The same instance must be passed to removeOnGlobalLayoutListener in onPause, so it is stored
     * here.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardListener;

    public LoginFragment(){
        super();
    }

    public static LoginFragment newInstance(long taskId)
    {
        // main reads getArguments() without a null check, so the fragment must be created through
        // this method rather than with the plain constructor.
        LoginFragment loginFragment = new LoginFragment_();
        Bundle arg = new Bundle();
        arg.putLong(TASK_ID, taskId);
        loginFragment.setArguments(arg);
        return loginFragment;
    }

    @AfterViews
    public void main() {
        LOGIN_DEMO = getString(R.string.demo_login);
        PASSWORD_DEMO = getString(R.string.demo_password);
        SERVER_DEMO = getString(R.string.demo_server);
        // Must run after the demo strings are loaded, because it compares the saved login with
        // LOGIN_DEMO.
        setSavedFieldsValue();
        taskIdFromNotification = getArguments().getLong(TASK_ID,0);
        checkPermissionsGranted();

        ReleaseNotesActivity.init(getActivity(), "asudstasksandroid");
    }


    @Override
    public void onStart() {
        super.onStart();
        if (LoginActivity.IsDemo) {
            // The flag is reset before starting, so the demo login runs once per request and not
            // on every later onStart.
            LoginActivity.IsDemo = false;
            StartDemo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are added on every resume; the global layout listener is removed again on pause.
        dismissAlerts();
        // Listeners are added on each resume; onPause removes only the global layout listener.
        setSoftKeyboardListener();
        setOnKeyListenerLogin();
    }

    @Override
    public void onPause() {
        dismissAlerts();
        // Matches the add in onResume; without this removal each resume would stack another
        // listener.
        mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardListener);
        if(mAuthTask != null){
            mAuthTask.dismissPreloader();
        }
        super.onPause();
    }

    private void setSavedFieldsValue() {
        String server = Prefs.getServer();
        String login = Prefs.getLogin();

        // A saved demo login is not reused: the fields are cleared and the form is treated like a
        // first login.
        if (login != null && login.equals(LOGIN_DEMO)) {
            clearDemo();
            server = "";
            login = "";
        }

        // If the server or login is missing, the full form is shown and the settings link hidden.
        // Otherwise both are filled in but hidden, only the password is asked for, and the margins
        // are tightened.
        if (server == null || server.isEmpty() || login == null || login.isEmpty()) {
            clearDemo();
            mTvSettings.setVisibility(View.GONE);
        }
        else
        {
            mServerField.setText(server);
            mServerField.setVisibility(View.GONE);
            mLoginField.setText(login);
            mLoginField.setVisibility(View.GONE);
            // The password is always left empty here; autoLogin later falls back to the saved
            // password.
            mPassField.setText("");
            mPassField.requestFocus();
            RelativeLayout.LayoutParams loginFieldParams = (RelativeLayout.LayoutParams)mLoginField.getLayoutParams();
            loginFieldParams.setMargins(0,20,0,0);
            mLoginField.setLayoutParams(loginFieldParams);
            RelativeLayout.LayoutParams passFieldParams = (RelativeLayout.LayoutParams)mPassField.getLayoutParams();
            passFieldParams.setMargins(0,20,0,20);
            mPassField.setLayoutParams(passFieldParams);
        }
    }

    void clearDemo() {
        mLoginField.setText("");
        mPassField.setText("");
        mServerField.setText("");
    }

    @Click
    void mLoginBtn() {

        // Checks are short-circuited in this order: fields, then GPS, then network. Each failing
        // check shows its own toast or popup, and the checks after it are skipped.
        if (isFieldsValid() &&
                isGpsEnabled() &&
                isNetWorkEnabled()) {
            mAuthTask = new LoginTask(getActivity(), new LoginListener() {
                @Override
                public void onSuccess(Context context) {
                    // Metrics are sent only on a successful login.
                    Metrics.sendMetric("Log in button click");
                    Metrics.updateUserData();
                    // The next page is opened only after a successful login; a failed login does
                    // nothing here. The screen may have been closed while the login ran.
                    if (getActivity() == null) return;
                    ReleaseNotesActivity.showWhatsNew(getActivity());
                    ((LoginActivity) getActivity()).setPage(LoginActivity.FR_CAR_LIST_POSITION);
                }

                @Override
                public void onFailed() {
                }
            });
            // The thread pool executor keeps the login from queuing behind other AsyncTasks on the
            // default serial executor. Arguments are passed as login, password, server, the same
            // order StartDemo uses.
            mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    mLoginField.getText().toString(),
                    mPassField.getText().toString(),
                    mServerField.getText().toString());
        }
    }

    /**
     * The demo login skips field validation and the GPS and network checks.
     */
    void StartDemo() {
        mAuthTask = new LoginTask(getActivity(), new LoginListener() {
            @Override
            public void onSuccess(Context context) {
                if (getActivity() == null) return;
                ((LoginActivity) getActivity()).setPage(LoginActivity.FR_CAR_LIST_POSITION);
            }

            @Override
            public void onFailed() {
            }
        });
        mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, LOGIN_DEMO, PASSWORD_DEMO, SERVER_DEMO);
    }

    private boolean isNetWorkEnabled() {
        boolean isEnabled = true;
        if (!NetworkUtil.isNetWorkEnabled()) {
            isEnabled = false;
            showNetWorkDisabledPopup();
        }
        return isEnabled;
    }

    private boolean isGpsEnabled() {
        boolean isEnabled = true;
        if (!NetworkUtil.isGPSEnabled()) {
            showGPSDDisabledPopup();
            isEnabled = false;
        }
        return isEnabled;
    }

    @Click
    void mMakeVisiblePasswordBtn() {
        // A null transformation means the password is currently visible, so this toggles it back
        // to masked and swaps the icon.
        if (mPassField.getTransformationMethod() == null) {
            mMakeVisiblePasswordBtn.setImageResource(R.drawable.password_make_invisible);
            mPassField.setTransformationMethod(new PasswordTransformationMethod());
        } else {
            mMakeVisiblePasswordBtn.setImageResource(R.drawable.password_make_visible);
            mPassField.setTransformationMethod(null);
        }
        // Keeps the cursor at the end of the password after switching.
        mPassField.setSelection(mPassField.length());
    }

    @Click
    void mHelpLabel() {
        Metrics.sendMetric("Help label click");
        Intent intent = new Intent(getActivity(), NewHelpActivity.class);
        startActivity(intent);
    }

    @Click
    void mTvClear(){
        mLoginField.setText("");
        mPassField.setText("");
        mServerField.setText("");
        // Also clears the saved auth prefs, so autoLogin and setSavedFieldsValue no longer pick
        // them up.
        Prefs.clearAuthPrefs();
        mTvClear.setVisibility(View.GONE);
    }

    @Click
    void mTvSettings(){
        // Reveals the hidden server and login fields for editing and offers the clear action in
        // place of settings.
        mServerField.setVisibility(View.VISIBLE);
        mLoginField.setVisibility(View.VISIBLE);
        mTvSettings.setVisibility(View.GONE);
        mTvClear.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams loginFieldParams = (RelativeLayout.LayoutParams)mLoginField.getLayoutParams();
        loginFieldParams.setMargins(0,10,0,0);
        mLoginField.setLayoutParams(loginFieldParams);

        RelativeLayout.LayoutParams passFieldParams = (RelativeLayout.LayoutParams)mPassField.getLayoutParams();
        passFieldParams.setMargins(0,10,0,0);
        mPassField.setLayoutParams(passFieldParams);

    }

    @Override
    public void afterPermissionCheck() {
        // The app's root folder is created before any login attempt.
        MwmApplication.get().createRootFolder();
        autoLogin();
    }

    private void autoLogin() {
        String login = mLoginField.getText().toString();
        String password = mPassField.getText().toString();
        String server = mServerField.getText().toString();

        // Each empty field falls back to its saved value on its own. For example, with the server
        // and login fields filled from prefs and an empty password, the password comes from
        // Prefs.getPassword().
        if (login.isEmpty()) {
            login = Prefs.getLogin();
        }
        if (password.isEmpty()) {
            password = Prefs.getPassword();
        }
        if (server.isEmpty()) {
            server = Prefs.getServer();
        }

        // Validation runs with isToast false, so a failed auto login does nothing visible. A saved
        // car number is also required, so a user who never picked a car stays on the form.
        if (isValid(login, password, server, false) &&
                !Prefs.getCarNo().isEmpty()) {
            Metrics.sendMetric("Auto login");
            Metrics.updateUserData();
            // Goes straight to the map with the credentials as extras, bypassing the car list.
            startMainActivityWithAuth(login, password, server, Prefs.getCarNo(), taskIdFromNotification);
        }
    }

    private void setSoftKeyboardListener() {
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A height gap above 100 px between the root view and the scroll view is taken to
                // mean the keyboard is open. For example, a root of 1920 and a scroll view of 1100
                // give 820, which is over 100.
                if (mScrollView.getRootView().getHeight() - mScrollView.getHeight() > 100) {
                    // keyboard виден
                    if (!mIsKeyboardOpened) {
                        mScrollView.scrollTo(0, mAuthForm.getTop());
                        mIsKeyboardOpened = true;
                    }
                } else {
                    // клавиатура скрыта
                    if (mIsKeyboardOpened) {
                        mIsKeyboardOpened = false;
                    }
                }
            }
        });
    }

    public void startMainActivityWithAuth(String login, String password, String domainUrl, String carNo, Long taskId) {
        // The fragment may already be detached when this is reached, and the intent below needs
        // the activity.
        if(getActivity() == null) return;
        Intent intentTasks = new Intent(getActivity(), MwmActivity_.class);

        intentTasks.putExtra(INTENT_KEY_LOGIN, login);
        intentTasks.putExtra(INTENT_KEY_PASSWORD, password);
        intentTasks.putExtra(INTENT_KEY_SERVER, domainUrl);
        intentTasks.putExtra(INTENT_KEY_CARNO, carNo);
        intentTasks.putExtra(LoginActivity.INTENT_START_APP_FROM_NOTIFICATION, taskId);
        // Together with finish(), clearing the task means Back does not return to the login
        // screen.
        intentTasks.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intentTasks);
        getActivity().finish();
    }

    private void setOnKeyListenerLogin() {
        mPassField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one Enter press triggers a single login rather
                // than one for the press and one for the release; returning true consumes it.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    mLoginBtn();
                    return true;
                }
                return false;
            }
        });
    }

    private boolean isFieldsValid() {
        return isValid(mLoginField.getText().toString(), mPassField.getText().toString(), mServerField.getText().toString(), true);
    }

    private boolean isValid(String login, String password, String server, boolean isToast) {
        String errorMessage = null;

        // Checks run in the order server, login, password, and only the first missing one is
        // reported; with all three empty the address message is shown.
        if (server == null || TextUtils.isEmpty(server)) {
            errorMessage = getString(R.string.not_recognized_address);
        } else if (login == null || TextUtils.isEmpty(login)) {
            errorMessage = getString(R.string.not_recognized_login);
        } else if (password == null || TextUtils.isEmpty(password)) {
            errorMessage = getString(R.string.not_recognized_password);
        }

        if (errorMessage != null) {
            if (isToast) {
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            }
            return false;
        } else return true;
    }

    private void showNetWorkDisabledPopup() {
        // Each call replaces the stored dialog, so dismissAlerts can cancel only the most recent
        // one of each kind.
        mAlertNetWork = new NetworkAlertDialog().create(getActivity());
        mAlertNetWork.show();
    }

    private void showGPSDDisabledPopup() {
        mAlertGPS = new GPSAlertDialog().create(getActivity());
        mAlertGPS.show();
    }

    /**
     * Called from both onResume and onPause, so popups from an earlier check do not stay on
     * screen.
     */
    private void dismissAlerts(){
        if(mAlertGPS!=null && mAlertGPS.isShowing()){
            mAlertGPS.cancel();
        }

        if(mAlertNetWork!=null && mAlertNetWork.isShowing()){
            mAlertNetWork.cancel();
        }
    }
}
