/*
 * Sends custom analytics events through Crashlytics Answers and attaches the current login and
 * server to crash reports through CrashlyticsCore. Both sendMetric overloads read the server from
 * Prefs on every call and tag each event with it.
 */
package ru.draralor.automap.driver;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

import ru.draralor.automap.driver.preferences.Prefs;

/**
 * Класс для отправки метрик в Crashlytics Answers
 */
public class Metrics {
    public static void sendMetric(String eventName, String extraKay, String extraValue) {
        String endpoint = Prefs.getServer();
        if (endpoint == null || endpoint.isEmpty()) endpoint = "empty";
        endpoint = endpoint.replace("http://", "").replace("https://", "");

        Answers.getInstance().logCustom(new CustomEvent(eventName)
                .putCustomAttribute(extraKay, extraValue)
                .putCustomAttribute("server", endpoint));
    }

    public static void sendMetric(String eventName) {
        String endpoint = Prefs.getServer();
        if (endpoint == null || endpoint.isEmpty()) endpoint = "empty";
        endpoint = endpoint.replace("http://", "").replace("https://", "");

        Answers.getInstance().logCustom(new CustomEvent(eventName)
                .putCustomAttribute("server", endpoint));
    }

    public static void updateUserData(){
        String login = Prefs.getLogin();
        // Nothing is set until a login is stored. The server URL is passed as read, without the
        // "empty" substitution or scheme stripping that sendMetric applies.
        if (login != null) {
            String endpoint = Prefs.getServer();

            CrashlyticsCore core = Fabric.getKit(Crashlytics.class).core;
            core.setString("login", login);
            core.setString("server_url", endpoint);
        }
    }
}
