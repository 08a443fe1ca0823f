package org.vellalix.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/** The single path from "a file the user shared" to "an enqueued upload". */
final class Uploads {
  private Uploads() {}

  static final String PHONE_FOLDER = "From phone";

  static final class Item {
    Uri uri;
    String name;
    long size = -1;
    String mime;
    String folder = PHONE_FOLDER;
    /** Unique work name; null enqueues a plain work request. */
    String uniqueName;
    /** Media id passed to the upload worker. */
    long mediaId = -1;
    /** Key passed to the upload worker. */
    String doneKey;
    /** Passed to the upload worker as "quiet". */
    boolean quiet;
    /** A local copy to delete after upload. */
    boolean deleteAfter;
    /** Owner id passed to the upload worker. */
    String owner;
    /** Restrict this item's upload to unmetered networks. */
    boolean wifiOnly;
    /** Ask the system to defer this item until the device is charging. */
    boolean requiresCharging;
    /** Run as expedited work when quota allows; expedited work can't wait for charging. */
    boolean expedited = true;
  }

  static void enqueue(Context context, Item item) {
    // The name is sanitized once and reused for the key, the name and the tag, so all three agree.
    String name = Prefs.safeName(item.name);
    // With folder "From phone" and name "a.jpg" the key is "From phone/a.jpg"; a null or empty
    // folder gives "a.jpg".
    String key =
        item.folder == null || item.folder.isEmpty() ? name : item.folder + "/" + name;
    Data.Builder data =
        new Data.Builder()
            .putString(UploadWorker.K_URI, item.uri.toString())
            .putString(UploadWorker.K_KEY, key)
            .putString(UploadWorker.K_NAME, name)
            .putLong(UploadWorker.K_SIZE, item.size)
            .putString(UploadWorker.K_MIME, item.mime)
            .putBoolean(UploadWorker.K_DELETE_AFTER, item.deleteAfter)
            .putLong(UploadWorker.K_MEDIA_ID, item.mediaId)
            .putString(UploadWorker.K_DONE_KEY, item.doneKey)
            .putBoolean(UploadWorker.K_QUIET, item.quiet)
            .putString(UploadWorker.K_OWNER, item.owner);
    Constraints constraints =
        new Constraints.Builder()
            .setRequiredNetworkType(
                item.wifiOnly ? NetworkType.UNMETERED : NetworkType.CONNECTED)
            .setRequiresCharging(item.requiresCharging)
            .build();
    OneTimeWorkRequest.Builder request =
        new OneTimeWorkRequest.Builder(UploadWorker.class)
            .setInputData(data.build())
            .setConstraints(constraints)
            .addTag(UploadWorker.TAG)
            .addTag("name:" + name)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS);
    if (item.expedited && !item.requiresCharging) {
      // When expedited quota runs out, the request runs as normal work instead of being rejected.
      request.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
    }
    WorkManager manager = WorkManager.getInstance(context);
    if (item.uniqueName != null) {
      // KEEP drops this request while work with the same unique name is still pending or running.
      manager.enqueueUniqueWork(
          item.uniqueName, ExistingWorkPolicy.KEEP, request.build());
    } else {
      manager.enqueue(request.build());
    }
  }

  /**
   * Reads display name + size from a content uri (one query). Missing metadata is allowed —
   * the name falls back to the uri's last path segment; a failing query is ignored.
   */
  static Item fromUri(Context context, Uri uri) {
    Item item = new Item();
    item.uri = uri;
    // The mime type may be null when the resolver does not know it.
    item.mime = context.getContentResolver().getType(uri);
    if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
      try (Cursor cursor =
          context
              .getContentResolver()
              .query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) {
          if (!cursor.isNull(0)) item.name = cursor.getString(0);
          // Size stays -1 when the provider reports none.
          if (!cursor.isNull(1)) item.size = cursor.getLong(1);
        }
      } catch (Exception ignored) {
        // metadata is optional — use the uri only
      }
    }
    // Non-content uris only get their name here, and it is still null if the uri has no path.
    if (item.name == null) item.name = uri.getLastPathSegment();
    return item;
  }

  static void cancelAll(Context context) {
    // This cancels everything enqueue tagged, unique work included.
    WorkManager.getInstance(context).cancelAllWorkByTag(UploadWorker.TAG);
  }
}
