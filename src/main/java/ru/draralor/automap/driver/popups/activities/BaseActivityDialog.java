/*
 * Base for popup activities. It sends both a re-delivered intent and, in subclasses, the first one
 * to create, so an open popup redraws itself from the newest intent. On destroy it cancels the
 * app's notifications, and it reports resume and pause to MwmApplication.
 */
package ru.draralor.automap.driver.popups.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;

import ru.draralor.automap.driver.mapswithme.maps.MwmApplication;

public abstract class BaseActivityDialog extends Activity {

    /**
     * Intent extra keys shared by the popups; CancelCausesPopup reads INTENT_KEY_CAR_ID as a long.
     */
    public static final String INTENT_KEY_CURRENT_TASK = "currentTask";
    public static final String INTENT_KEY_TASK_ID = "task";
    public static final String INTENT_KEY_CAR_ID = "carTaskId";
    public static final String INTENT_IS_CURRENT_TASK = "isCurrentTask";

    /**
     * getIntent() is not updated here, so create receives the new intent directly.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        create(intent);
    }

    protected abstract void create(Intent intent);

    protected void clearNotifications() {
        NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only ones tied to this
        // popup.
        nMgr.cancelAll();
    }

    @Override
    protected void onDestroy() {
        clearNotifications();
        super.onDestroy();
    }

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
