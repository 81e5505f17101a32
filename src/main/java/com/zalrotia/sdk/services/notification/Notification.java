/*
 * Posts and cancels Android status-bar notifications through the system NotificationManager,
 * either with direct one-shot methods or through the inner fluent Build object. The class is used
 * as a lazily created singleton. Its only shared state is the global small-icon id, which
 * Build.showNotify reads from the singleton as a fallback. Build setters only record fields, and
 * nothing is posted until showNotify is given a Context. The notify id decides whether a post adds
 * a new entry or replaces an existing one.
 */
package com.zalrotia.sdk.services.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

public class Notification {
    /**
     * volatile is what makes the double-checked locking below correct: other threads never see a
     * half-constructed instance.
     */
    private static volatile Notification instance;
    /**
     * 0 means no global icon is set, so showNotify falls through to the app icon.
     */
    private int iconGlobalId = 0;

    public static Notification getInstance() {
        // Copying the volatile field into a local means the common already-created path reads it
        // only once.
        Notification localInstance = instance;
        if (localInstance == null) {
            synchronized (Notification.class) {
                // This check is repeated inside the lock because another thread may have created
                // the instance between the first check and acquiring the lock.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new Notification();
                }
            }
        }
        return localInstance;
    }

    /**
     * Unlike Build.showNotify, there is no fallback here, so iconResID must be a real drawable id.
     * Posting again with the same notifyID replaces the earlier notification.
     */
    public void notify(Context context, int notifyID, int iconResID, String title, String message) {
        NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat
                .Builder(context);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setSmallIcon(iconResID);
        mNotifyManager.notify(notifyID, mBuilder.build());
    }

    public void notifyProgress(Context context, int notifyID, int iconResID, String title, String message, int maxProgress, int progress) {

        // 显示进度条

        NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat
                .Builder(context);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setSmallIcon(iconResID);
        // The bar is always determinate here, so with maxProgress 100 and progress 30 it shows 30%
        // filled. Re-posting with the same id updates the bar in place.
        mBuilder.setProgress(maxProgress, progress, false);
        mNotifyManager.notify(notifyID, mBuilder.build());
    }

    public void cancel(Context context, int notifyID) {
        NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This removes only this app's notification with that id.
        mNotifyManager.cancel(notifyID);
    }

    public void cancelAll(Context context) {
        NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.cancelAll();
    }

    public void setGlobalSmallIcon(int iconResId) {
        this.iconGlobalId = iconResId;
    }

    public void resetGlobalSmallIcon() {
        // Setting the id back to 0 restores the "no global icon" sentinel that showNotify checks.
        iconGlobalId = 0;
    }

    public Notification.Build build() {
        // Every call returns a fresh Build with default fields, so settings never carry over
        // between notifications.
        return new Build();
    }

    class Build {
        /**
         * If setNotifyId is never called, every such builder posts under -1, and each one replaces
         * the previous one.
         */
        private int notifyId = -1;

        private String title;
        private String message;
        private int smallIcon = 0;

        private boolean isPlay;

        /**
         * Actions are kept in the order they were added. Adding the same action twice shows two
         * buttons.
         */
        private List<NotificationCompat.Action> actions = new ArrayList<>();

        /**
         * The progress bar is applied only after setProgressBar has been called, so plain
         * notifications get no bar.
         */
        private boolean isHasProgress = false;
        private int max;
        private int progress;
        private boolean indeterminate;

        public Build setNotifyId(int notifyId) {
            this.notifyId = notifyId;
            return this;
        }

        public Build setSmallIcon(int smallIcon) {
            this.smallIcon = smallIcon;
            return this;
        }

        public Build setTitle(String title) {
            this.title = title;
            return this;
        }

        public Build setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * When indeterminate is true the bar animates and max and progress are not shown.
         */
        public Build setProgressBar(int max, int progress, boolean indeterminate) {
            isHasProgress = true;
            this.max = max;
            this.progress = progress;
            this.indeterminate = indeterminate;
            return this;
        }

        public Build setPlaySound(boolean isPlay) {
            this.isPlay = isPlay;
            return this;
        }

        public Build addAction(int icon, String title, PendingIntent intent) {
            actions.add(new NotificationCompat.Action(icon, title, intent));
            return this;
        }

        public void showNotify(Context context) {
            NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(message);
            // The per-builder icon takes priority over the global one. If both are 0, the app's
            // icon is used, because the platform refuses a notification without a small icon.
            if (smallIcon != 0) {
                mBuilder.setSmallIcon(smallIcon);
            } else if (getInstance().iconGlobalId != 0) {
                mBuilder.setSmallIcon(getInstance().iconGlobalId);
            } else {
                mBuilder.setSmallIcon(context.getApplicationInfo().icon);
            }
            // When isPlay is false, no sound is set on the builder at all.
            if (isPlay) {
                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mBuilder.setSound(alarmSound);
            }
            if (isHasProgress) {
                mBuilder.setProgress(max, progress, indeterminate);
            }
            // Action buttons appear in the order addAction was called.
            if (actions.size() > 0) {
                for (NotificationCompat.Action action : actions) {
                    mBuilder.addAction(action);
                }
            }
            mNotifyManager.notify(notifyId, mBuilder.build());
        }
    }
}
