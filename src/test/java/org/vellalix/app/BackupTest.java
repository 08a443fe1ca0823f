package org.vellalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.work.WorkManager;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.vellalix.host.Host;
import org.vellalix.host.MediaStoreStandIn;

public class BackupTest extends AppTest {
  /** A gallery item taken on the given day. */
  File taken(String name, String day, int size) throws Exception {
    File f = file("gallery/" + name, size);
    f.setLastModified(LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toEpochSecond() * 1000);
    MediaStoreStandIn.gallery = f.getParentFile();
    return f;
  }

  Host.Reply enableAllowed(Map<String, Object> args) {
    Host.Reply r = host.post("enableBackup", args);
    if (host.await(host::dialogOpen, 2000)) host.answerPermissions(true);
    return host.reply(r);
  }

  @Test
  public void galleryIsBackedUpByMonthOnceAndNewPhotosFollow() throws Exception {
    File march = taken("p1.jpg", "2024-03-10", 400);
    File july = taken("p2.jpg", "2024-07-01", 500);
    File video = taken("v.mp4", "2024-07-02", 600);
    launch(true);
    assertEquals(true, enableAllowed(Map.of("includeExisting", true)).map().get("backupEnabled"));
    assertTrue(host.awaitUploads(20_000));
    assertStored("PhoneStorage/2024-03/p1.jpg", march);
    assertStored("PhoneStorage/2024-07/p2.jpg", july);
    assertStored("PhoneStorage/2024-07/v.mp4", video);
    assertEquals(3, status().get("backedUp"));

    enableAllowed(Map.of());
    assertTrue(host.awaitUploads(20_000));
    assertEquals(3, uploads().size());

    Thread.sleep(1100); // DATE_ADDED counts in seconds
    File later = taken("p3.jpg", "2024-08-05", 300);
    enableAllowed(Map.of());
    assertTrue(host.awaitUploads(20_000));
    assertStored("PhoneStorage/2024-08/p3.jpg", later);
    assertEquals(4, status().get("backedUp"));

    assertEquals(false, host.call("disableBackup", null).map().get("backupEnabled"));
    assertTrue(WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("backup-periodic").get()
        .get(0).getState().isFinished());
  }

  /** A media store whose video table gives no cursor. */
  public static class NoVideos extends MediaStoreStandIn {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      return uri.getPathSegments().get(1).equals("video") ? null
          : super.query(uri, projection, selection, args, order);
    }
  }

  @Test
  public void videosAPassCouldNotReadAreFoundByTheNext() throws Exception {
    File video = taken("m.mp4", "2024-06-01", 700);
    Thread.sleep(1100); // DATE_ADDED counts in seconds: the photo is added later
    taken("n.jpg", "2024-06-02", 800);
    Robolectric.setupContentProvider(NoVideos.class, "media");
    launch(true);
    enableAllowed(Map.of("includeExisting", true));
    assertTrue(host.awaitUploads(20_000));
    assertFalse(new File(store, "PhoneStorage/2024-06/m.mp4").exists());
    MediaStoreStandIn.register();
    enableAllowed(Map.of());
    assertTrue(host.awaitUploads(20_000));
    assertStored("PhoneStorage/2024-06/m.mp4", video);
  }

  @Test
  public void withoutMonthsOrVideosPhotosGoIntoTheFolderAlone() throws Exception {
    File photo = taken("q.jpg", "2024-05-05", 100);
    taken("w.mp4", "2024-05-06", 100);
    launch(true);
    host.call("setSettings", Map.of("monthSubfolders", false, "includeVideos", false, "folder", "Flat"));
    enableAllowed(Map.of("includeExisting", true));
    assertTrue(host.awaitUploads(20_000));
    assertStored("Flat/q.jpg", photo);
    assertFalse(new File(store, "Flat/w.mp4").exists());
  }

  @Test
  public void refusedMediaAccessLeavesBackupOff() {
    launch(true);
    Host.Reply r = host.post("enableBackup", null);
    assertTrue(host.await(host::dialogOpen, 2000));
    host.answerPermissions(false);
    assertEquals("PERMISSION_DENIED", host.reply(r).code);
    assertEquals(false, status().get("backupEnabled"));
  }

  @Test
  public void settingsShowInTheStatusAndBadValuesAreIgnored() throws Exception {
    launch(true);
    Map<String, Object> st = host.call("setSettings", Map.of("wifiOnly", false,
        "monthSubfolders", false, "includeVideos", false, "whatsAppMedia", true,
        "uploadLimit", 128, "folder", " a//./b/../c ",
        "notify", Map.of("complete", false, "failed", "no", "bogus", false))).map();
    assertEquals(false, st.get("wifiOnly"));
    assertEquals(false, st.get("monthSubfolders"));
    assertEquals(false, st.get("includeVideos"));
    assertEquals(true, ((Map<?, ?>) st.get("whatsApp")).get("includeMedia"));
    assertEquals(128, st.get("uploadLimit"));
    assertEquals("a/b/c", st.get("folder"));
    assertEquals(Map.of("backup", true, "complete", false, "failed", true), st.get("notify"));
    assertEquals("PhoneStorage", host.call("setSettings", Map.of("folder", "")).map().get("folder"));

    pickWith("pickAndUpload", Map.of("folder", "Quiet"), file("n.txt", 4));
    assertTrue(host.awaitUploads(20_000));
    assertTrue(new File(store, "Quiet/n.txt").exists());
    assertFalse(hasAlert("Uploaded to VellaLix"));
  }

  @Test
  public void appUpdateRearmsBackupOnlyWhenItIsOn() throws Exception {
    WorkManager wm = WorkManager.getInstance(host.app);
    Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(host.app.getPackageName());
    host.app.sendBroadcast(replaced);
    host.await(() -> false, 500);
    assertTrue(wm.getWorkInfosForUniqueWork("backup-periodic").get().isEmpty());

    host.app.getSharedPreferences("backup", 0).edit().putBoolean("enabled", true).commit();
    host.app.sendBroadcast(replaced);
    assertTrue(host.await(() -> StartTest.armed(wm, "backup-periodic") && StartTest.armed(wm, "backup-now"), 5000));
  }
}
