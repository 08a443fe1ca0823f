/*
 * WorkManager runs this worker for the hourly sweep, the media-change trigger and the Scan now
 * request that Backup enqueues. It reads the stored checkpoint, asks each MediaStore collection
 * for rows added after it (oldest first), and turns each row whose id is not in Backup's known-id
 * set into an Uploads.Item for Uploads.enqueue. It then moves the checkpoint to the newest
 * DATE_ADDED it saw and may post a summary alert.
 */
package org.vellalix.app;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Sweep MediaStore for media added since the last run and enqueue it for upload. */
public class MediaBackupWorker extends Worker {

    public MediaBackupWorker(Context c, WorkerParameters p) {
        super(c, p);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context c = getApplicationContext();
        try {
        // Each early exit reports success, so WorkManager does not retry the run; the finally
        // block still re-arms the trigger.
        if (!Backup.enabled(c) || !Backup.hasPermission(c) || !Prefs.signedIn(c)) return Result.success();
        long last = Backup.lastScan(c);
        // Starting at the checkpoint keeps it from moving backwards when no rows come back. For
        // example, with last = 1000 and rows added at 1005 and 1010, newest ends at 1010.
        long newest = last;
        int added = 0;
        // False once a volume goes unscanned; the checkpoint then stays where it was.
        boolean whole = true;
        boolean wifiOnly = Backup.wifiOnly(c);

        Uri[] volumes = Backup.includeVideos(c)
                ? new Uri[] {MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI}
                : new Uri[] {MediaStore.Images.Media.EXTERNAL_CONTENT_URI};
        for (Uri vol : volumes) {
            if (isStopped()) {
                whole = false;
                break;
            }
            String[] proj = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.DATE_TAKEN
            };
            // IS_PENDING (Android 10+) skips items that are still being written.
            String where = Build.VERSION.SDK_INT >= 29
                    ? MediaStore.MediaColumns.DATE_ADDED + " > ? AND " + MediaStore.MediaColumns.SIZE + " > 0 AND "
                            + MediaStore.MediaColumns.IS_PENDING + " = 0"
                    : MediaStore.MediaColumns.DATE_ADDED + " > ? AND " + MediaStore.MediaColumns.SIZE + " > 0";
            // The bind argument fills the "?" with the checkpoint. The strict greater-than skips a
            // row whose DATE_ADDED equals the stored value.
            try (Cursor cur = c.getContentResolver()
                    .query(
                            vol,
                            proj,
                            where,
                            new String[] {String.valueOf(last)},
                            MediaStore.MediaColumns.DATE_ADDED + " ASC")) {
                if (cur == null) {
                    whole = false;
                    continue;
                }
                while (cur.moveToNext()) {
                    // Column indexes follow the proj order: 0 id, 1 name, 2 size, 3 mime, 4
                    // DATE_ADDED, 5 DATE_TAKEN.
                    long id = cur.getLong(0);
                    long dateAdded = cur.getLong(4);
                    // This runs before the known-id check, so rows that were already uploaded
                    // still advance the checkpoint.
                    if (dateAdded > newest) newest = dateAdded;
                    if (Backup.isUploaded(c, id)) continue;
                    // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, so the fallback
                    // scales by 1000; a dateAdded of 5 becomes 5000 ms for the month folder.
                    long taken = cur.isNull(5) ? dateAdded * 1000 : cur.getLong(5);
                    Uploads.Item item = new Uploads.Item();
                    item.uri = ContentUris.withAppendedId(vol, id);
                    item.name = cur.getString(1);
                    item.size = cur.getLong(2);
                    item.mime = cur.getString(3);
                    item.folder = Backup.targetFolder(c, taken);
                    item.mediaId = id;
                    item.wifiOnly = wifiOnly;
                    item.expedited = false;
                    // The name depends only on the MediaStore id, so id 42 gives "media-42" on
                    // every run.
                    item.uniqueName = "media-" + id;
                    Uploads.enqueue(c, item);
                    added++;
                }
            }
        }
        // Also reached after isStopped breaks the loop or a volume gave no cursor: the checkpoint
        // then stays put, so the next run sees that volume's items again.
        if (whole) Backup.setLastScan(c, newest);
        // Fixed id 9100 means a later run's alert replaces the earlier one instead of stacking.
        if (added > 0 && Notif.on(c, Notif.KIND_BACKUP)) {
            Notif.alert(
                    c,
                    9100,
                    "Backing up " + added + (added == 1 ? " item" : " items"),
                    "New photos and videos are uploading to VellaLix in the background.");
        }
        return Result.success();
        } finally {
            // Every run re-arms the media-change trigger, including the early exits.
            Backup.armTrigger(c);
        }
    }
}
