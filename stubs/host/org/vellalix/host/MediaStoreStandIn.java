// Stand-in for the phone's media store (the host's part: Robolectric serves no MediaStore rows).
// A provider for MediaStore's images and video tables over the photos and videos of one local
// folder (the gallery): each query loads the folder into an in-memory SQLite table and answers
// the caller's projection, selection, arguments and order from it; an item's content URI opens
// its file for reading. _ID is the file's inode, DATE_ADDED the time it came into the folder
// (its ctime, in seconds) and DATE_TAKEN its last-modified time.
package org.vellalix.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Map;

import org.robolectric.Robolectric;

public class MediaStoreStandIn extends ContentProvider {
  /** The gallery's folder; null shows an empty gallery. */
  public static volatile File gallery;

  public static void register() {
    Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args,
      String sortOrder) {
    // content://media/external/images/media[/id] or .../video/media[/id]
    String kind = uri.getPathSegments().get(1).equals("video") ? "video/" : "image/";
    SQLiteDatabase db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE media (" + MediaColumns._ID + " INTEGER PRIMARY KEY, "
        + MediaColumns.DISPLAY_NAME + " TEXT, " + MediaColumns.SIZE + " INTEGER, "
        + MediaColumns.MIME_TYPE + " TEXT, " + MediaColumns.DATE_ADDED + " INTEGER, "
        + MediaColumns.DATE_TAKEN + " INTEGER, " + MediaColumns.IS_PENDING + " INTEGER, "
        + "path TEXT)");
    File[] files = gallery == null ? null : gallery.listFiles();
    for (File f : files == null ? new File[0] : files) {
      String mime = DocumentStorage.mime(f);
      if (!f.isFile() || !mime.startsWith(kind)) continue;
      Map<String, Object> attrs;
      try {
        attrs = Files.readAttributes(f.toPath(), "unix:ino,ctime");
      } catch (IOException e) {
        continue;
      }
      ContentValues row = new ContentValues();
      row.put(MediaColumns._ID, (Long) attrs.get("ino"));
      row.put(MediaColumns.DISPLAY_NAME, f.getName());
      row.put(MediaColumns.SIZE, f.length());
      row.put(MediaColumns.MIME_TYPE, mime);
      row.put(MediaColumns.DATE_ADDED, ((FileTime) attrs.get("ctime")).toMillis() / 1000);
      row.put(MediaColumns.DATE_TAKEN, f.lastModified());
      row.put(MediaColumns.IS_PENDING, 0);
      row.put("path", f.getAbsolutePath());
      db.insert("media", null, row);
    }
    if (uri.getPathSegments().size() > 3) {
      selection = MediaColumns._ID + " = ?";
      args = new String[] {uri.getLastPathSegment()};
    }
    // The table lives as long as the caller's cursor.
    return new CursorWrapper(db.query("media", projection, selection, args, null, null, sortOrder)) {
      @Override
      public void close() {
        super.close();
        db.close();
      }
    };
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    try (Cursor c = query(uri, new String[] {"path"}, null, null, null)) {
      if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
      return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
    }
  }

  @Override
  public String getType(Uri uri) {
    try (Cursor c = query(uri, new String[] {MediaColumns.MIME_TYPE}, null, null, null)) {
      return c.moveToFirst() ? c.getString(0) : null;
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("read-only gallery");
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    throw new UnsupportedOperationException("read-only gallery");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException("read-only gallery");
  }
}
