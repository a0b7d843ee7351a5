/*
 * Base activity that reports to MwmApplication each time a subclassed screen is resumed or paused.
 */
package ru.draralor.automap.driver.activities;

import android.support.v7.app.AppCompatActivity;

import ru.draralor.automap.driver.mapswithme.maps.MwmApplication;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        MwmApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        // The pause is reported before super.onPause, while the resume is reported after
        // super.onResume.
        MwmApplication.activityPaused();
        super.onPause();
    }
}
