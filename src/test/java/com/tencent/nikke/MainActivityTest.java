/*
 * Exercises the activity's public bridge methods under Robolectric, checking their effects through
 * shadows. The shadows show log lines by tag, started intents, broadcasts, MediaStore rows and
 * notification state. Each test gets an activity built and set up from an intent. The areas
 * covered are surface and lifecycle forwarding, deep links, screenshot detection from MediaStore
 * change notifications, saving and scanning media files, settings pages, string lookup by name and
 * the permission callback fan-out.
 */
package com.tencent.nikke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // Every test starts from a main-launcher intent; a test needing another intent calls
        // launch again, which replaces the controller and activity.
        launch(new Intent(Intent.ACTION_MAIN));
    }

    private void launch(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so
        // tests begin with it resumed.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private static boolean logged(String tag, String text) {
        // Matches a substring in any message logged under the tag, so one matching line is enough.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    private Intent nextStarted() {
        // Takes the next started intent from the shadow's queue, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void surfaceChangeReachesUnityAndLifecycleReachesGCloud() {
        // The surface view is looked up by its id name through the resources.
        SurfaceView surface = activity.findViewById(activity.getResources().getIdentifier("unitySurfaceView", "id", activity.getPackageName()));
        // Calling every callback registered on the shadow's fake holder simulates a 1920×1080
        // surface change.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(surface.getHolder(), 0, 1920, 1080);
        }
        // The new size shows up in a log line, width first.
        assertTrue(logged("Unity", "ResolutionManager.OnSurfaceChanged(1920,1080)"));
        assertFalse(logged("GCloudAppLifecycle", "onPause"));
        controller.pause();
        // The pause log line appears only after the controller pauses the activity.
        assertTrue(logged("GCloudAppLifecycle", "onPause"));
    }

    @Test
    public void launchLinkKeptByLoadGCloudSDKIsDeliveredOnceAndLaterLinksAtOnce() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("nikke://open/event?id=7")));
        // The SDK loading call runs after the launch, and its lifecycle onCreate log line shows up
        // then.
        activity.LoadGCloudSDK();
        assertTrue(logged("GCloudAppLifecycle", "onCreate"));
        List<String> links = new ArrayList<>();
        activity.RequestOrOpenListenDeepLinkPermission(links::add);
        // Registering a second time does not deliver the kept launch link again.
        activity.RequestOrOpenListenDeepLinkPermission(links::add);
        // Only the query part of the link, "id=7", is passed on.
        assertEquals(Collections.singletonList("id=7"), links);
        // CheckInScheme is empty once the kept link has been delivered.
        assertEquals("", activity.CheckInScheme);

        // A link arriving after a listener is registered goes straight to it.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nikke://open/shop?item=3")));
        assertEquals(Arrays.asList("id=7", "item=3"), links);
    }

    private String newImage(String folder, String name) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        ContentResolver resolver = activity.getContentResolver();
        // Inserts a row with the name and folder and sends a change notification for the new row's
        // uri. It then idles the main looper so the observer runs.
        resolver.notifyChange(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row), null);
        shadowOf(Looper.getMainLooper()).idle();
        return name;
    }

    @Test
    public void screenCapturesReachTheCallbackOnlyWhileResumed() {
        List<String> shots = new ArrayList<>();
        activity.RequestOrOpenListenScreenShotPermission(shots::add);
        // The second registration does not double the deliveries: one screenshot later gives
        // exactly one entry.
        activity.RequestOrOpenListenScreenShotPermission(shots::add);
        newImage("Pictures/Screenshots", "Screenshot_1.png");
        // A notification for the whole collection, rather than a new row, adds nothing.
        activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        // An image in the camera folder is not taken as a screenshot.
        newImage("DCIM/Camera", "IMG_2.jpg");
        assertEquals(shots.toString(), 1, shots.size());
        // The delivered string holds the folder and the file name without its extension.
        assertTrue(shots.get(0), shots.get(0).contains("/Pictures/Screenshots/Screenshot_1"));

        controller.pause();
        newImage("Pictures/Screenshots", "Screenshot_3.png");
        // While paused, a new screenshot does not reach the callback.
        assertEquals(1, shots.size());
        controller.resume();
        newImage("Pictures/Screenshots", "Screenshot_4.png");
        // After resuming, the next screenshot arrives, while the one taken during the pause is not
        // delivered later, so the count is 2 rather than 3.
        assertEquals(2, shots.size());
    }

    @Test
    public void savedPictureLandsInPicturesWithItsBytes() throws Exception {
        File picture = new File(activity.getCacheDir(), "shot.png");
        Files.write(picture.toPath(), new byte[] {1, 2, 3});
        CountDownLatch done = new CountDownLatch(1);
        boolean[] success = new boolean[1];
        // Called with media type 0 and a folder name that ends up under Pictures. The listener may
        // run later, so the latch waits for it for up to five seconds.
        assertTrue(activity.SaveToMediaAndShow(0, picture.getPath(), "Nikke", false, (ok, src, message) -> {
            success[0] = ok;
            done.countDown();
        }));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(success[0]);
        ContentResolver resolver = activity.getContentResolver();
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING};
        try (Cursor row = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The row's relative path is Pictures plus the folder name given to the save call.
            assertEquals("Pictures/Nikke", row.getString(1));
            // IS_PENDING is 0, so the row was published after its bytes were written.
            assertEquals(0, row.getInt(2));
            try (InputStream copy = resolver.openInputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0)))) {
                assertArrayEquals(new byte[] {1, 2, 3}, copy.readAllBytes());
            }
        }
    }

    @Test
    public void saveRefusesAMissingFileOrAnUnknownMediaType() throws Exception {
        File picture = new File(activity.getCacheDir(), "shot.png");
        Files.write(picture.toPath(), new byte[] {1});
        MediaFileHandler.MediaSaveStateListener fail = (ok, src, message) -> { throw new AssertionError(message); };
        // A missing source and media type 3 both return false without calling the listener, which
        // would throw.
        assertFalse(activity.SaveToMediaAndShow(0, picture.getPath() + ".missing", "Nikke", false, fail));
        assertFalse(activity.SaveToMediaAndShow(3, picture.getPath(), "Nikke", false, fail));
    }

    @Test
    public void refreshScansOnlyAFileThatExists() throws Exception {
        File video = new File(activity.getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[] {1});
        // An existing file is sent to the media scanner as a broadcast whose data is the file's
        // uri; a missing one returns false with no scan.
        assertTrue(activity.RefreshMediaToShow(video.getPath()));
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(video), scan.getData());
        assertFalse(activity.RefreshMediaToShow(video.getPath() + ".missing"));
    }

    @Test
    public void permissionsAndSettingsPages() {
        assertTrue(activity.IsSaveToMediaEnabled());

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(activity.IsNotificationEnabled());
        shadowOf(notifications).setNotificationsEnabled(false);
        // The result follows the notification manager's enabled flag set on the shadow.
        assertFalse(activity.IsNotificationEnabled());

        // The request opens the app's notification settings page, with the app's own package as
        // the extra.
        activity.RequestOrOpenNotificationPermission();
        Intent notificationSettings = nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notificationSettings.getAction());
        assertEquals("com.tencent.nikke", notificationSettings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        activity.OpenAppSettings();
        // Opening app settings starts the details page for the app's package.
        assertDetailsPage(nextStarted());
    }

    private static void assertDetailsPage(Intent intent) {
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.parse("package:com.tencent.nikke"), intent.getData());
    }

    @Test
    public void permissionSettingsPagePerManufacturer() {
        ShadowBuild.setManufacturer("HUAWEI");
        activity.OpenPermissionSettings();
        // The first manufacturer gets its own settings package.
        assertEquals("com.huawei.systemmanager", nextStarted().getComponent().getPackageName());

        ShadowBuild.setManufacturer("xiaomi");
        activity.OpenPermissionSettings();
        // The second manufacturer gets a specific permissions editor class.
        assertEquals("com.miui.permcenter.permissions.PermissionsEditorActivity", nextStarted().getComponent().getClassName());

        for (String maker : new String[] {"vivo", "coolpad", "unknownmaker"}) {
            ShadowBuild.setManufacturer(maker);
            activity.OpenPermissionSettings();
            // Each of these manufacturers falls back to the app details page.
            assertDetailsPage(nextStarted());
        }
        // Every call above started exactly one activity, so the queue is now empty.
        assertNull(nextStarted());
    }

    @Test
    public void resourceStringsByName() {
        assertEquals("OK", MainActivity.GetResStringByIdName("rationale_ask_ok"));
        // A name with no matching string resource throws NotFoundException.
        assertThrows(Resources.NotFoundException.class, () -> MainActivity.GetResStringByIdName("no_such_string"));
    }

    @Test
    public void permissionManagerDispatchesToEachRegisteredCallbackOnce() {
        List<String> calls = new ArrayList<>();
        class Recorder extends APermissionCallbacks {
            final String name;
            Recorder(String name) { this.name = name; }
            public void onPermissionsGranted(int requestCode, List<String> perms) { calls.add(name + " granted " + requestCode); }
            public void onPermissionsDenied(int requestCode, List<String> perms) { calls.add(name + " denied " + requestCode); }
            public void onRationaleAccepted(int requestCode) { calls.add(name + " accepted " + requestCode); }
            public void onRationaleDenied(int requestCode) { calls.add(name + " refused " + requestCode); }
            public void onAppSettingsResult(int requestCode, int resultCode, Intent data) { calls.add(name + " settings " + requestCode); }
        }
        PermissionManager manager = new PermissionManager();
        Recorder a = new Recorder("a");
        manager.RegisterCallback(a);
        // Registering the same callback twice still gives one call per event, as the sorted list
        // below shows.
        manager.RegisterCallback(a);
        manager.RegisterCallback(new Recorder("b"));
        manager.onPermissionsGranted(202, Collections.emptyList());
        manager.onPermissionsDenied(202, Collections.emptyList());
        manager.onRationaleAccepted(202);
        manager.onRationaleDenied(202);
        manager.onAppSettingsResult(203, 0, null);
        // Sorted so the assertion does not depend on the order in which the callbacks are called.
        Collections.sort(calls);
        assertEquals(Arrays.asList("a accepted 202", "a denied 202", "a granted 202", "a refused 202", "a settings 203",
                "b accepted 202", "b denied 202", "b granted 202", "b refused 202", "b settings 203"), calls);

        calls.clear();
        manager.UnregisterCallback(a);
        manager.onPermissionsGranted(202, Collections.emptyList());
        // After unregistering, only b is left to receive the event.
        assertEquals(Collections.singletonList("b granted 202"), calls);
    }
}
