/*
 * Builds and posts task notifications that open LoginActivity_ with the task id as an extra. It
 * also cancels all notifications and plays the default notification sound. The overloads lead into
 * the four-argument sendNotification. It uses the task id both as the PendingIntent request code
 * and as the notification id, so a newer notification for the same task replaces the older one.
 */
package ru.draralor.automap.driver.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.activities.LoginActivity_;
import ru.draralor.automap.driver.mapswithme.maps.MwmApplication;

public class NotificationUtil {

    private static final String LOG_TAG = NotificationUtil.class.getSimpleName();

    /**
     * Posts a one-line notification; with no big text the expanded style is skipped.
     */
    public static void sendNotification(String contentTitle, Long taskId) {
        sendNotification(contentTitle, null, null, taskId);
    }

    public static void sendNotification(String contentTitle, String bigTextPart1, String bigTextPart2, String summaryText, Long taskId) {
        // Joins the parts as "part1: part2", e.g. "Route" and "changed" give "Route: changed"; a
        // null or empty second part leaves the first unchanged.
        String bigText = bigTextPart1;
        if (bigTextPart2 != null && !bigTextPart2.equals("")) {
            bigText += ": " + bigTextPart2;
        }
        sendNotification(contentTitle, bigText, summaryText, taskId);
    }

    /**
     * taskId must not be null, since intValue is called on it; ids outside the int range are
     * truncated by intValue, so two tasks can share one notification slot.
     */
    public static void sendNotification(String contentTitle, String bigText, String summaryText, Long taskId) {
        Log.d(LOG_TAG, "sendNotification: taskId = " + taskId);

        Intent intent = new Intent(MwmApplication.get(), LoginActivity_.class);
        intent.putExtra("intent_start_app_from_notification", taskId);
        // If LoginActivity_ is already in the task, the activities above it are closed and it
        // receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The task id as request code gives each task its own PendingIntent, so a newer
        // notification does not replace the extras of another task's one.
        PendingIntent pendingIntent = PendingIntent.getActivity(MwmApplication.get(), taskId.intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification.Builder notificationBuilder = new Notification.Builder(MwmApplication.get())
                .setTicker(MwmApplication.get().getString(R.string.tasks_updating))
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(MwmApplication.getApplicationName(MwmApplication.get()))
                .setContentText(contentTitle)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // The expanded text style needs both the big text and the summary; with either missing,
        // only the collapsed title line is shown.
        if (bigText != null && summaryText != null) {
            notificationBuilder.setStyle(new Notification.BigTextStyle()
                            .setBigContentTitle(contentTitle)
                            .bigText(bigText)
                            .setSummaryText(summaryText)
            );
        }

        // setColor exists only from Lollipop, so older versions skip the accent color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(Color.parseColor("#1DA9E5"));
        }


        NotificationManager notificationManager = (NotificationManager) MwmApplication.get()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // build() exists only from Jelly Bean; older versions fall back to getNotification().
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationManager.notify(taskId.intValue(), notificationBuilder.build());
        } else {
            notificationManager.notify(taskId.intValue(), notificationBuilder.getNotification());
        }
    }

    public static int getNotificationIcon() {
        // From Lollipop the small icon is the silhouette drawable; earlier versions use the
        // launcher icon.
        boolean whiteIcon = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return whiteIcon ? R.drawable.ic_silhouette : R.mipmap.ic_launcher;
    }

    /**
     * Removes every notification this app has posted, whatever its task id.
     */
    public static void cancelAll() {
        NotificationManager nMgr = (NotificationManager) MwmApplication.get().getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();
    }

    /**
     * Plays the default notification sound once, outside any notification. Any exception,
     * including one from a null ringtone, is printed and ignored.
     */
    public static void ringring() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(MwmApplication.get(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
