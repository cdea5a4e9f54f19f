/*
 * Checks the notifier against Robolectric's notification manager shadow. The two channels are
 * created first. Then one notifier posts progress and completion under the same id, 42, so the
 * completion replaces the progress entry instead of adding a second one.
 */
package com.syvetix.bulkdownload;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DownloadNotifierTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void progressThenCompletionUnderOneId() {
        DownloadNotifier.createOrUpdateNotificationChannels(context, "Downloads", "Finished downloads");
        // The channel ids are sorted before comparing, so the test does not depend on the order in
        // which the shadow returns the channels.
        assertEquals("[DownloadNotifier.Completion, DownloadNotifier.Progress]", notifications.getNotificationChannels().stream()
                .map(NotificationChannel::getId).sorted().collect(Collectors.toList()).toString());

        DownloadNotifier notifier = new DownloadNotifier(context, 42);
        notifier.showOrUpdateProgress("Pack", "downloading", 0.4567f);
        Notification progress = notifications.getNotification(42);
        // Progress is scaled to a maximum of 1000: 0.4567 × 1000 = 456.7, and the expected 457
        // shows it is rounded rather than truncated.
        assertEquals(457, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(1000, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("DownloadNotifier.Progress", progress.getChannelId());

        notifier.notifyCompleted("Pack", "done", 0);
        // Only one notification exists after completion, so the completed one took over id 42.
        assertEquals(1, notifications.size());
        Notification done = notifications.getNotification(42);
        assertEquals("DownloadNotifier.Completion", done.getChannelId());
        assertEquals("done", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With 0 passed to notifyCompleted, the completed notification's progress maximum is 0,
        // while the progress one had 1000.
        assertEquals(0, done.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }
}
