/*
 * Preference-screen counterpart of BaseActivity. It reports each resume and pause of the screen to
 * MwmApplication.
 */
package ru.draralor.automap.driver.activities;

import android.preference.PreferenceActivity;

import ru.draralor.automap.driver.mapswithme.maps.MwmApplication;

public class BasePreferenceActivity extends PreferenceActivity {

    @Override
    protected void onResume() {
        super.onResume();
        MwmApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        MwmApplication.activityPaused();
        super.onPause();
    }
}
