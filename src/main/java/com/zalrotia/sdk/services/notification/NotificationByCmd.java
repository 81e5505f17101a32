/*
 * Wraps the Notification builder in four upload-status messages: start, progress, finish and
 * failure. All four post under one fixed id, so each call replaces whatever upload notification is
 * showing, and cancelNotify removes it. The title and messages come from string resources. The
 * start and progress messages format the upload count into their resource string.
 */
package com.zalrotia.sdk.services.notification;

import android.app.NotificationManager;
import android.content.Context;

import com.zalrotia.sdk.R;

public class NotificationByCmd {
    /**
     * Because of this single shared id, a start → progress → finish sequence updates one entry
     * instead of stacking three.
     */
    private static final int notificationUID = 100410;

    public static void notifyStartUpload(Context context, int count) {
        // The upload icon marks the start and progress states, and the done icon is used for both
        // finish and failure.
        Notification.getInstance().build()
                .setNotifyId(notificationUID)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setTitle(context.getString(R.string.sdk_notify_title))
                .setMessage(String.format(context.getString(R.string.sdk_notify_message_upload_progress), count))
                .showNotify(context);
    }

    public static void notifyFinishUpload(Context context) {
        Notification.getInstance().build()
                .setNotifyId(notificationUID)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setTitle(context.getString(R.string.sdk_notify_title))
                .setMessage(context.getString(R.string.sdk_notify_message_upload_finish))
                .showNotify(context);
    }

    /**
     * count only feeds the message text, while max and progress drive the bar.
     */
    public static void notifyProgressUpload(Context context, int count, int max, int progress) {
        Notification.getInstance().build()
                .setNotifyId(notificationUID)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setTitle(context.getString(R.string.sdk_notify_title))
                .setMessage(String.format(context.getString(R.string.sdk_notify_message_upload_progress), count))
                .setProgressBar(max, progress, false)
                .showNotify(context);
    }

    /**
     * Failure looks the same as finish apart from the message, since it shares the done icon and
     * the id.
     */
    public static void notifyFailureUpload(Context context) {
        Notification.getInstance().build()
                .setNotifyId(notificationUID)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setTitle(context.getString(R.string.sdk_notify_title))
                .setMessage(context.getString(R.string.sdk_notify_message_upload_failure))
                .showNotify(context);
    }

    public static void cancelNotify(Context context) {
        // This cancels directly by the shared id, which has the same effect as Notification.cancel
        // with that id.
        NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.cancel(notificationUID);
    }
}
