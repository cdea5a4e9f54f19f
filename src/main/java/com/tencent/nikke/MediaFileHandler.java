/*
 * Copies a local file into the shared picture, video or audio collection on one background thread
 * and reports each result through MediaSaveStateListener. SaveToMedia checks the source path and
 * the media type on the caller's thread and returns false if either check fails. Otherwise it
 * queues the copy and returns true at once. On API 29 and up the copy goes through
 * InsertToMediaBeyondQ, which writes into a pending MediaStore row. Below that,
 * InsertToMediaLegacy inserts a row with an absolute path, creates the folder, copies the bytes
 * and then calls RefreshMediaFile to rescan. After Close, further SaveToMedia calls make submit
 * throw RejectedExecutionException.
 */
package com.tencent.nikke;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class MediaFileHandler
{
    /**
     * The ordinal maps the int the caller passes: 0 is PICTURES, 1 is MOVIES and 2 is MUSIC, so
     * reordering the constants changes what existing callers' ints mean.
     */
    private enum MediaType { PICTURES, MOVIES, MUSIC }
    /**
     * Invoked on the executor thread, not on the thread that called SaveToMedia; message holds the
     * success text from the insert method or the formatted error text.
     */
    public interface MediaSaveStateListener
    {
        void OnFinishSavedToMedia(boolean success, String srcPath, String message);
    }

    /**
     * A single worker thread, so queued saves run one at a time in submission order; the executor
     * is shared by every call until Close shuts it down.
     */
    private ExecutorService mExecutorService = Executors.newFixedThreadPool(1);

    /**
     * A true result means only that the copy was queued; the real outcome reaches the listener
     * later. destDir names a subfolder under the standard media folder, and deleteSrc removes the
     * source only after a copy completes.
     */
    public boolean SaveToMedia(int mediaType, String srcPath, String destDir, boolean deleteSrc, MediaSaveStateListener listener)
    {
        MainActivity currentActivity = (MainActivity) UnityPlayer.currentActivity;
        Log.i("Nikke", "SaveToMedia RequestOrOpenSaveToMediaPermission");
        currentActivity.RequestOrOpenSaveToMediaPermission();
        try
        {
            // Both a missing file and a SecurityException from exists() end in the catch, which
            // returns false before anything is queued.
            if (!new File(srcPath).exists())
                throw new FileNotFoundException("Not find the file " + srcPath);
        }
        catch (Exception e)
        {
            Log.e("Nikke", String.format("[MediaFileHandler] SaveToMedia src file %s not exist or permission denied! \n%s", srcPath, e.getMessage()));
            return false;
        }

        Uri mediaCollection;
        String mediaDir;
        try
        {
            // The condition above API 28 means API 29 and later use the primary external volume
            // name; older releases use the generic external volume.
            String volumeName = Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? MediaStore.VOLUME_EXTERNAL_PRIMARY : MediaStore.VOLUME_EXTERNAL;
            // An out-of-range int such as 3 or -1 throws ArrayIndexOutOfBoundsException here; the
            // catch below logs it and SaveToMedia returns false.
            MediaType type = MediaType.values()[mediaType];
            switch (type)
            {
                case PICTURES:
                    mediaCollection = MediaStore.Images.Media.getContentUri(volumeName);
                    mediaDir = Environment.DIRECTORY_PICTURES;
                    break;
                case MOVIES:
                    mediaCollection = MediaStore.Video.Media.getContentUri(volumeName);
                    mediaDir = Environment.DIRECTORY_MOVIES;
                    break;
                case MUSIC:
                    mediaCollection = MediaStore.Audio.Media.getContentUri(volumeName);
                    mediaDir = Environment.DIRECTORY_MUSIC;
                    break;
                default:
                    throw new IllegalArgumentException("Not supported media type! " + type.toString());
            }
            if (mediaCollection == null)
                throw new RuntimeException("Can not get media collection!");
            else
                Log.i("Nikke", String.format("[MediaFileHandler] SaveToMedia get media method succeed: type is %s", type.toString()));
        }
        catch (Exception e)
        {
            Log.e("Nikke", String.format("[MediaFileHandler] SaveToMedia has wrong args! \n%s \nmedia type is %s", e.getMessage(), mediaType));
            return false;
        }

        // The anonymous Runnable below reads these final copies after SaveToMedia has already
        // returned.
        final String finalMediaDir = mediaDir;
        final Uri finalMediaCollection = mediaCollection;
        mExecutorService.submit(new Runnable()
        {
            @Override
            public void run()
            {
                boolean isSuccess = true;
                String message;
                try
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    {
                        // For example, MOVIES with destDir "Nikke" gives the relative path
                        // "Movies/Nikke", which the provider stores as RELATIVE_PATH.
                        String finalDestDir = finalMediaDir + File.separator + destDir;
                        message = InsertToMediaBeyondQ(finalMediaCollection, srcPath, finalDestDir, deleteSrc);
                    }
                    else
                    {
                        // The legacy path takes the media folder and the subfolder separately
                        // because it resolves the media folder to an absolute public directory
                        // first.
                        message = InsertToMediaLegacy(finalMediaCollection, srcPath, finalMediaDir, destDir, deleteSrc);
                    }
                }
                catch (Exception e)
                {
                    // Any exception from either insert method, checked or runtime, ends up here,
                    // so the listener always receives a callback with isSuccess false instead of
                    // the task dying silently.
                    message = String.format("[MediaFileHandler] Failed save src %s to media!\n%s", srcPath, e.getMessage());
                    Log.e("Nikke", message);
                    isSuccess = false;
                }

                // A null listener is allowed; the save still runs and its result is only logged.
                if (listener != null)
                    listener.OnFinishSavedToMedia(isSuccess, srcPath, message);
            }
        });
        return true;
    }

    /**
     * Returns true once both scan requests have been issued; whether the scan indexed the file is
     * known only later, in the log from the scan callback.
     */
    public boolean RefreshMediaFile(String absolutePath)
    {
        File file;
        try
        {
            file = new File(absolutePath);
            if (!file.exists())
                throw new FileNotFoundException("Not find the file " + absolutePath);
        }
        catch (Exception e)
        {
            Log.e("Nikke", String.format("[MediaFileHandler] RefreshMediaFile target file %s not exist or permission denied! \n%s", absolutePath, e.getMessage()));
            return false;
        }

        try
        {
            String[] files = new String[]{absolutePath};
            // Passing null MIME types lets the scanner infer the type; the callback receives a
            // null Uri when the file was not added to the media index.
            MediaScannerConnection.scanFile(UnityPlayer.currentActivity, files, null,
                    (String path, Uri uri) ->
                    {
                        if (uri == null)
                            Log.e("Nikke", String.format("[MediaFileHandler] RefreshMediaFile failed, maybe because it's not ind any media path! path: %s.", path));
                        else
                            Log.i("Nikke", String.format("[MediaFileHandler] RefreshMediaFile succeed, path: %s.", path));
                    });
            // The scan broadcast is sent as well as the scanFile request, so the same file is
            // requested twice through two different mechanisms.
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanIntent.setData(Uri.fromFile(file));
            UnityPlayer.currentActivity.sendBroadcast(scanIntent);
            return true;
        }
        catch (Exception e)
        {
            Log.e("Nikke", String.format("[MediaFileHandler] RefreshMediaFile failed! path: %s.\n%s", absolutePath, e.getMessage()));
            return false;
        }
    }

    /**
     * shutdown lets any save already queued finish, but rejects new submissions.
     */
    public void Close()
    {
        if (!mExecutorService.isShutdown())
            mExecutorService.shutdown();
    }

    /**
     * Builds the absolute destination under the public media directory and inserts a row whose
     * DATA column points there. It then creates the folder and streams the source into the row's
     * output stream. Any failure is thrown to the Runnable in SaveToMedia.
     */
    private String InsertToMediaLegacy(Uri mediaCollection, String srcPath, String mediaDirPath, String destDirPath, boolean deleteSrc) throws IllegalAccessException, IOException
    {
        ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();
        File srcFile = new File(srcPath);
        // The MIME type is guessed from the file-name extension, lowercased so that "SHOT.PNG" and
        // "shot.png" match; an extension the map does not know yields null for MIME_TYPE.
        String fileMimeType = URLConnection.getFileNameMap().getContentTypeFor(srcFile.getName().toLowerCase());
        File outParentDir = Environment.getExternalStoragePublicDirectory(mediaDirPath);
        // For example, Pictures with subfolder "Nikke" and source "shot.png" gives destPath
        // "<public Pictures>/Nikke/shot.png".
        String destDir = outParentDir.getAbsolutePath() + File.separator + destDirPath;
        String destPath = destDir + File.separator + srcFile.getName();
        ContentValues values = new ContentValues();
        // DATE_ADDED is stored in seconds, hence the millisecond clock divided by 1000.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, srcFile.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, fileMimeType);
        values.put(MediaStore.MediaColumns.DATA, destPath);
        Uri targetUri = resolver.insert(mediaCollection, values);
        if (targetUri == null)
            throw new IllegalAccessException(String.format("InsertToMediaLegacy failed when insert %s into media path %s!", srcPath, destPath));
        else
            Log.i("Nikke", String.format("[MediaFileHandler] InsertToMediaLegacy succeed when insert %s into media path %s, and the Uri path is %s.", srcPath, destPath, targetUri.toString()));

        // The folder has to exist before the resolver can open the DATA path for writing in the
        // copy below.
        File outParentDirectory = new File(destDir);
        if (!outParentDirectory.exists())
        {
            if (!outParentDirectory.mkdirs())
                throw new IllegalAccessException(String.format("InsertToMediaLegacy failed as cannot create dest parent dirs %s!", destDir));
        }

        // Mode "w" opens the target for writing; try-with-resources closes the input stream first
        // and then the output stream, even when the copy throws.
        try (OutputStream outputStream = resolver.openOutputStream(targetUri, "w"))
        {
            try (InputStream inputStream = resolver.openInputStream(Uri.fromFile(srcFile)))
            {
                // Copied in chunks, so memory use stays the same whatever the file size.
                byte[] buffer = new byte[8192];
                int readLength;
                while ((readLength = inputStream.read(buffer)) != -1)
                    outputStream.write(buffer, 0, readLength);
                outputStream.flush();
                // Reached only after the whole copy and the flush succeeded, so a failed copy
                // never deletes the source; a failed delete is only logged.
                if (deleteSrc)
                {
                    if (!srcFile.getAbsoluteFile().delete())
                        Log.w("Nikke", String.format("[MediaFileHandler] InsertToMediaLegacy delete src file %s failed!", srcPath));
                }
            }
        }

        // Rescans the written file so it shows up in the media index; the boolean result is not
        // checked.
        RefreshMediaFile(destPath);
        String succeedMessage = String.format("[MediaFileHandler] InsertToMediaLegacy succeed save from src %s to media path %s.", srcPath, destPath);
        Log.i("Nikke", succeedMessage);
        return succeedMessage;
    }

    /**
     * Inserts a hidden pending row at a relative path, then streams the source into it. The
     * pending flag is cleared only after the write finishes. An IOException anywhere in the copy
     * removes the row and is rethrown.
     */
    private String InsertToMediaBeyondQ(Uri mediaCollection, String srcPath, String mediaDirPath, boolean deleteSrc) throws IllegalAccessException, IOException
    {
        ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();
        File srcFile = new File(srcPath);
        String fileMimeType = URLConnection.getFileNameMap().getContentTypeFor(srcFile.getName().toLowerCase());

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, srcFile.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, fileMimeType);
        // RELATIVE_PATH takes the combined folder, for example "Pictures/Nikke", so no absolute
        // path or mkdirs is needed on this path.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, mediaDirPath);
        // IS_PENDING 1 keeps the item out of other apps' queries until it is set back to 0 after
        // the copy.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri targetUri = resolver.insert(mediaCollection, values);
        if (targetUri == null)
            throw new IllegalAccessException(String.format("InsertToMediaBeyondQ failed when insert %s into media path %s!", srcPath, mediaDirPath));
        else
            Log.i("Nikke", String.format("[MediaFileHandler] InsertToMediaBeyondQ succeed when insert %s into media path %s.", srcPath, mediaDirPath, targetUri.toString()));

        // The catch below handles only IOException, whether from opening, copying or closing the
        // streams; a runtime failure in update skips the delete and propagates to SaveToMedia.
        try (OutputStream outputStream = resolver.openOutputStream(targetUri, "w"))
        {
            try (InputStream inputStream = resolver.openInputStream(Uri.fromFile(srcFile)))
            {
                byte[] buffer = new byte[8192];
                int readLength;
                while ((readLength = inputStream.read(buffer)) != -1)
                    outputStream.write(buffer, 0, readLength);
                outputStream.flush();

                // Reached only after a full write; a copy that throws deletes the row below.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(targetUri, values, null, null);

                if (deleteSrc)
                {
                    if (!srcFile.getAbsoluteFile().delete())
                        Log.w("Nikke", String.format("[MediaFileHandler] InsertToMediaBeyondQ delete src file %s failed!", srcPath));
                }
            }
        }
        catch (IOException e)
        {
            // No pending row is left behind, hidden, by a copy that failed.
            resolver.delete(targetUri, null, null);
            throw e;
        }

        // The success text reports the content Uri path, not a file-system path, since this path
        // never builds one.
        String succeedMessage = String.format("[MediaFileHandler] InsertToMediaBeyondQ succeed save from src %s to media path %s.", srcPath, targetUri.getPath());
        Log.i("Nikke", succeedMessage);
        return succeedMessage;
    }
}
