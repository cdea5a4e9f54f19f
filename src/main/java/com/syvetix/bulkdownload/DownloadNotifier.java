package com.syvetix.bulkdownload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

/**
 * Progress and completion notifications share one notification id, so posting one replaces the
 * other.
 */
public class DownloadNotifier {
    private final NotificationManager notificationManager;
    private final int notificationId;
    private final Notification.Builder onProgressNotificationBuilder;
    private final Notification.Builder completionNotificationBuilder;

    /**
     * These ids identify the channels. Changing them creates new channels rather than updating the
     * existing ones.
     */
    private static final String PROGRESS_CHANNEL_ID = "DownloadNotifier.Progress";
    private static final String COMPLETION_CHANNEL_ID = "DownloadNotifier.Completion";

    public int getNotificationId() {
        return this.notificationId;
    }

    /**
     * It's necessary to create at least one notification channel.
     *
     * Before you can deliver the notification on Android 8.0 and higher,
     * you must register your app's notification channel with the system.
     * You can use the same channel ID for all versions of the platform.
     *
     * Creates or updates all the notification channels of the app.
     * If the SDK version is not 26 or higher, this call will not have any effect.
     *
     * The names of the notification channels are visible to the user
     * in the device's Settings app.
     */
    public static void createOrUpdateNotificationChannels(
        Context context,
        String newProgressChannelName,
        String newCompletionChannelName) {

        // Channels do not exist before O. The pre-O builders set a priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel newProgressChannel = new NotificationChannel(
                PROGRESS_CHANNEL_ID,
                newProgressChannelName,
                NotificationManager.IMPORTANCE_DEFAULT);
            // The progress channel has no sound and no badge, so frequent updates do not alert the
            // user.
            newProgressChannel.setSound(null, null);
            newProgressChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(newProgressChannel);

            NotificationChannel newCompletionChannel = new NotificationChannel(
                COMPLETION_CHANNEL_ID,
                newCompletionChannelName,
                NotificationManager.IMPORTANCE_HIGH);
            // The completion channel plays the default notification sound, shows on the lock
            // screen, and asks to bypass Do Not Disturb.
            newCompletionChannel.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            newCompletionChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            newCompletionChannel.setShowBadge(true);
            newCompletionChannel.setBypassDnd(true);
            notificationManager.createNotificationChannel(newCompletionChannel);
        }
    }

    public DownloadNotifier(Context context, int notificationId) {
        this.notificationId = notificationId;
        this.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping either notification launches the class of the given context. SINGLE_TOP reuses
        // that instance if it is already on top.
        Intent contentIntent = new Intent(context, context.getClass());
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Newer Android requires an explicit mutability flag on a PendingIntent. Request code 0
        // means every notifier shares one PendingIntent, which FLAG_UPDATE_CURRENT refreshes.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            0,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Each builder is reused for every build, so settings made in one build carry over to the
        // next.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            onProgressNotificationBuilder = new Notification.Builder(context, PROGRESS_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true);

            completionNotificationBuilder = new Notification.Builder(context, COMPLETION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(pendingIntent)
                .setOngoing(false)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setBadgeIconType(Notification.BADGE_ICON_SMALL);
        }
        else {
            onProgressNotificationBuilder = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true);

            completionNotificationBuilder = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_HIGH)
                .setOngoing(false)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false);
        }
    }

    /**
     * Creates a progress notification.
     * The progress of the download is a value between 0 to 1 inclusive.
     */
    public Notification buildProgressNotification(String title, String contentText, float progress) {
        // Progress is scaled onto 0..1000. For example, 0.4567 gives 457. Values outside 0..1 are
        // not clamped.
        int maxProgress = 1000;
        int intProgress = Math.round(progress*maxProgress);
        return onProgressNotificationBuilder
            .setContentTitle(title)
            .setContentText(contentText)
            .setProgress(maxProgress, intProgress, false)
            .build();
    }

    /**
     * Creates a one-shot completion notification.
     */
    public Notification buildCompletionNotification(String title, String contentText, long timeoutMillis) {
        // The system dismisses the notification once timeoutMillis has passed; there is no such
        // timeout before O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            completionNotificationBuilder.setTimeoutAfter(timeoutMillis);
        }
        // setProgress(0, 0, false) clears any bar left over from earlier use, and setShowWhen(false)
        // hides the "when" time.
        return completionNotificationBuilder
            .setContentTitle(title)
            .setContentText(contentText)
            .setProgress(0, 0, false)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(false)
            .build();
    }

    /**
     * Shows or updates the progress notification.
     */
    public void showOrUpdateProgress(String title, String contentText, float progress) {
        Log.v(String.format("showOrUpdateProgress: %s, %s, %f", title, contentText, progress));
        Notification notification = buildProgressNotification(title, contentText, progress);
        sendNotification(notification);
    }

    /**
     * Removes the current notification to indicate that the operation is completed or
     * stopped. A new completion notification will be notified to the user.
     */
    public void notifyCompleted(String title, String contentText, long timeoutMillis) {
        Log.v(String.format("notifyCompleted: %s, %s", title, contentText));
        // Cancelling first posts the completion as a new notification, so it can alert, instead of
        // quietly updating the ongoing progress one.
        cancelCurrentNotification();
        Notification notification = buildCompletionNotification(title, contentText, timeoutMillis);
        sendNotification(notification);
    }

    public void sendNotification(Notification notification) {
        notificationManager.notify(this.notificationId, notification);
    }

    /**
     * Cancels the notifications with the same notification id.
     */
    public void cancelCurrentNotification() {
        notificationManager.cancel(this.notificationId);
    }
}
