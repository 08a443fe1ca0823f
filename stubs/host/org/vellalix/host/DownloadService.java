// Stand-in for the phone's download service (the host's part: Robolectric records a
// DownloadManager request and downloads nothing). Android's own DownloadManager runs (Client
// below takes Robolectric's shadow off it) and reaches this provider at content://downloads as it
// reaches the system's: an insert starts the download, which fetches the request's URL into its
// file destination on a thread of its own, keeping the state, bytes so far and total, and the
// server's media type; queries answer DownloadManager's own columns, selection and order from an
// in-memory SQLite table; a delete cancels a download and deletes its file.
package org.vellalix.host;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Downloads;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implements;

public class DownloadService extends ContentProvider {
  /** No shadow methods: DownloadManager's own code runs (robolectric.properties names it). */
  @Implements(DownloadManager.class)
  public static class Client {}

  private SQLiteDatabase db;

  public static void register() {
    Robolectric.setupContentProvider(DownloadService.class, Downloads.Impl.AUTHORITY);
  }

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT,"
        + " hint TEXT, destination INTEGER, title TEXT, description TEXT, _data TEXT,"
        + " mimetype TEXT, status INTEGER, total_bytes INTEGER DEFAULT -1,"
        + " current_bytes INTEGER DEFAULT 0, lastmod INTEGER, deleted INTEGER DEFAULT 0)");
    // DownloadManager's public columns over the table (local_uri and reason it works out itself).
    db.execSQL("CREATE VIEW answers AS SELECT *, _data AS local_filename,"
        + " NULL AS mediaprovider_uri, mimetype AS media_type, total_bytes AS total_size,"
        + " lastmod AS last_modified_timestamp, current_bytes AS bytes_so_far, 0 AS allow_write,"
        + " NULL AS local_uri, NULL AS reason FROM downloads");
    return true;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    ContentValues row = new ContentValues();
    for (String key : new String[] {"uri", "hint", "destination", "title", "description", "mimetype"}) {
      if (values.containsKey(key)) row.put(key, values.getAsString(key));
    }
    row.put("status", Downloads.Impl.STATUS_PENDING);
    row.put("lastmod", System.currentTimeMillis());
    long id = db.insert("downloads", null, row);
    Thread t = new Thread(() -> fetch(id, values.getAsString("uri"),
        new File(Uri.parse(values.getAsString("hint")).getPath())), "download-" + id);
    t.setDaemon(true);
    t.start();
    return ContentUris.withAppendedId(uri, id);
  }

  /** Fetches url into file, keeping the row up to date; stops when the row is deleted. */
  private void fetch(long id, String url, File file) {
    int status = Downloads.Impl.STATUS_HTTP_DATA_ERROR;
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      int code = c.getResponseCode();
      if (code != 200) {
        status = code >= 400 ? code : Downloads.Impl.STATUS_UNHANDLED_HTTP_CODE;
        throw new IOException("HTTP " + code);
      }
      ContentValues v = new ContentValues();
      v.put("status", Downloads.Impl.STATUS_RUNNING);
      v.put("_data", file.getPath());
      v.put("total_bytes", c.getContentLengthLong());
      v.put("mimetype", c.getContentType());
      if (!set(id, v)) return;
      file.getParentFile().mkdirs();
      long received = 0;
      try (InputStream in = c.getInputStream(); OutputStream out = Files.newOutputStream(file.toPath())) {
        byte[] buf = new byte[64 * 1024];
        for (int n; (n = in.read(buf)) > 0; ) {
          out.write(buf, 0, n);
          received += n;
          v = new ContentValues();
          v.put("current_bytes", received);
          if (!set(id, v)) throw new IOException("cancelled");
        }
      }
      v = new ContentValues();
      v.put("status", Downloads.Impl.STATUS_SUCCESS);
      v.put("total_bytes", received);
      if (!set(id, v)) file.delete();
    } catch (IOException e) {
      file.delete();
      ContentValues v = new ContentValues();
      v.put("status", status);
      set(id, v);
    }
  }

  private boolean set(long id, ContentValues v) {
    v.put("lastmod", System.currentTimeMillis());
    return db.update("downloads", v, "_id = ?", new String[] {String.valueOf(id)}) > 0;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args,
      String sortOrder) {
    return db.query("answers", projection, selection, args, null, null, sortOrder);
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    try (Cursor c = db.query("downloads", new String[] {"_data"}, selection, args, null, null, null)) {
      while (c.moveToNext()) if (!c.isNull(0)) new File(c.getString(0)).delete();
    }
    return db.delete("downloads", selection, args);
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException("not used by the app");
  }
}
