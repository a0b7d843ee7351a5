/*
 * Static store for app settings, split between two back ends. Plain values such as car data,
 * tokens, daemon address and sync counters go to shared preferences fetched from the application
 * on each call, with every write applied asynchronously. Server address, host, login and password
 * go to a SecurePreferences instance held in a static field, so initPreferences has to run before
 * any of those methods or they fail on a null field. The two clear methods differ in reach:
 * clearCommonData keeps server and host, clearAuthPrefs empties the whole secure store.
 */
package ru.draralor.automap.driver.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.draralor.automap.gpsservice.Period;

import ru.draralor.automap.driver.mapswithme.maps.MwmApplication;
import ru.draralor.automap.driver.utils.NetworkUtil;

public class Prefs {

    public static final String PREFS_FILE = "mysettings";
    public static final String SECURE_PREFS_FILE = "mySecurePrefs";
    public static final String SECURE_KEY = "SECURE_KEY_PLACEHOLDER";

    private static final String HOST = "host";

    public static final String SERVER = "server";

    public static final String LOGIN = "login";
    public static final String PASSWORD = "password";
    public static final String CARNO = "carno";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    private static final String IS_SEND_DATA = "senddata";
    private static final String PROTOBUF_PERIOD = "periodsenddata";
    private static final String GLONASS_ID = "glonassId";
    private static final String TOKEN = "token";
    private static final String DAEMON_HOST = "daemonhost";
    private static final String DAEMON_PORT = "daemonport";
    private static final String GCM_TOKEN = "gcm_token";
    private static final String LAST_TASKS_CHANGES_ID = "last_tasks_changes_id";

    private static final String CARID = "carid";
    private static final String FIO = "fio";

    private static final String MOBILE_VERSION_OF_TASK_MODULE =
            "mobile_version_of_task_module";


    /**
     * Null until initPreferences runs; every secure-store method below reads it without a check.
     */
    private static SecurePreferences securePrefs;

    public static void initPreferences() {
        securePrefs = new SecurePreferences(MwmApplication.get(), SECURE_PREFS_FILE, SECURE_KEY, true);
    }

    public static SharedPreferences getPrefs() {
        // MODE_MULTI_PROCESS lets the platform reload the file on fetch when it changed on disk,
        // so values written by another process of the app can be seen.
        return MwmApplication.get().getSharedPreferences(PREFS_FILE, Context.MODE_MULTI_PROCESS);
    }

    public static void setGCMTokenSent(Boolean sent) {
        // apply updates memory at once and disk in the background, so a read right after sees the
        // new value, but a crash before the write may lose it.
        getPrefs().edit().putBoolean(SENT_TOKEN_TO_SERVER, sent).apply();
    }

    public static Boolean getIsSendData() {
        return getPrefs().getBoolean(IS_SEND_DATA, false);
    }

    public static void setIsSendData(Boolean isSend) {
        getPrefs().edit().putBoolean(IS_SEND_DATA, isSend).apply();
    }

    public static int getProtobufSavePeriod() {
        // With nothing stored, the index of Period.OFTEN is returned.
        return getPrefs().getInt(PROTOBUF_PERIOD, Period.OFTEN.getIndex());
    }

    public static void setProtobufSavePeriod(int period) {
        getPrefs().edit().putInt(PROTOBUF_PERIOD, period).apply();
    }

    public static void setGlonassId(Long value) {
        getPrefs().edit().putLong(GLONASS_ID, value).apply();
    }

    public static Long getGlonassId() {
        // 0 stands for no stored id; the car id and the last changes id use the same default.
        return getPrefs().getLong(GLONASS_ID, 0L);
    }

    public static void setToken(String value) {
        getPrefs().edit().putString(TOKEN, value).apply();
    }

    public static String getToken() {
        // Unlike the other strings here, a missing token reads as null, not empty, so callers can
        // tell it was never set or was removed.
        return getPrefs().getString(TOKEN, null);
    }

    public static void removeToken() {
        getPrefs().edit().remove(TOKEN).apply();
    }

    public static void setDaemonHost(String value) {
        getPrefs().edit().putString(DAEMON_HOST, value).apply();
    }

    public static String getDaemonHost() {
        return getPrefs().getString(DAEMON_HOST, "");
    }

    public static void setDaemonPort(int value) {
        getPrefs().edit().putInt(DAEMON_PORT, value).apply();
    }

    public static int getDaemonPort() {
        return getPrefs().getInt(DAEMON_PORT, 0);
    }

    public static String getGcmToken() {
        return getPrefs().getString(GCM_TOKEN, "");
    }

    public static void setGcmToken(String value) {
        getPrefs().edit().putString(GCM_TOKEN, value).apply();
    }

    public static Long getLastTasksChangesId() {
        return getPrefs().getLong(LAST_TASKS_CHANGES_ID, 0L);
    }

    public static void setLastTasksChangesId(Long value) {
        getPrefs().edit().putLong(LAST_TASKS_CHANGES_ID, value).apply();
    }

    public static Long getCarId() {
        return getPrefs().getLong(CARID, 0L);
    }

    public static void setCarId(Long value) {
        getPrefs().edit().putLong(CARID, value).apply();
    }

    public static String getFio() {
        return getPrefs().getString(FIO, "");
    }

    public static void setFio(String value) {
        getPrefs().edit().putString(FIO, value).apply();
    }

    public static String getCarNo() {
        return getPrefs().getString(CARNO, "");
    }

    public static void setCarNo(String value) {
        getPrefs().edit().putString(CARNO, value).apply();
    }

    public static int getMobileVersionOfTaskModule() {
        return getPrefs().getInt(MOBILE_VERSION_OF_TASK_MODULE, 0);
    }

    public static void setMobileVersionOfTaskModule(int value) {
        getPrefs().edit().putInt(MOBILE_VERSION_OF_TASK_MODULE, value).apply();
    }

    public static void setServer(String url) {
        securePrefs.put(SERVER, NetworkUtil.prepareServerUrl(url));
        securePrefs.put(HOST, url.replaceFirst("^[^/]*://", "").replaceFirst("/.*", ""));
    }

    public static String getServer() {
        return securePrefs.getString(SERVER);
    }

    public static String getHost() {
        return securePrefs.getString(HOST);
    }

    /**
     * The three values are written by separate applies, not in one commit.
     */
    public static void saveUserData(String carNo, Long carId, Long glonassId) {

        setCarNo(carNo);
        setCarId(carId);
        setGlonassId(glonassId);
    }

    public static void saveLoginData(String login, String pass) {
        securePrefs.put(LOGIN, login);
        securePrefs.put(PASSWORD, pass);
    }

    public static String getLogin() {
        return securePrefs.getString(LOGIN);
    }
    public static String getPassword() {
        return securePrefs.getString(PASSWORD);
    }

    /**
     * Clears every plain preference, tokens and car data included, but only login and password
     * from the secure store, so the server address and host survive.
     */
    public static void clearCommonData() {
        clearSharedPrefs();
        securePrefs.removeValue(PASSWORD);
        securePrefs.removeValue(LOGIN);
    }

    private static void clearSharedPrefs() {
        getPrefs().edit().clear().apply();
    }

    /**
     * Empties the whole secure store, server and host as well as login and password; plain
     * preferences are left as they are.
     */
    public static void clearAuthPrefs() {
        securePrefs.clear();
    }
}
