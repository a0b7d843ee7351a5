/*
 * Checks the tags attached to metric events and the crash-report keys by reading back, in log
 * order, the messages logged under the Answers and CrashlyticsCore tags.
 */
package ru.draralor.automap.driver;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import ru.draralor.automap.driver.preferences.Prefs;

/**
 * Metrics go to the Answers kit and crash-report keys to the Crashlytics core that the
 * application set up with Fabric; their stand-ins log what they get.
 */
@RunWith(RobolectricTestRunner.class)
public class MetricsTest {

    @Test
    public void eventsAreTaggedWithTheServerWithoutScheme() {
        // Sent before any server is set, so the event is tagged server=empty.
        Metrics.sendMetric("Help label click");
        Prefs.setServer("http://127.0.0.1:8089");
        Metrics.sendMetric("Car click", "car", "А123ВС77");
        // No login has been saved yet, and the expected key list shows that this call logs
        // nothing; the second call logs login and then server_url.
        Metrics.updateUserData();
        Prefs.saveLoginData("demo", "demo");
        Metrics.updateUserData();

        assertEquals(asList("Help label click {server=empty}", "Car click {car=А123ВС77, server=127.0.0.1:8089}"),
                messages("Answers"));
        assertEquals(asList("login=demo", "server_url=http://127.0.0.1:8089"), messages("CrashlyticsCore"));
    }

    private static List<String> messages(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
