package org.vellalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.work.WorkInfo;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.vellalix.host.CloudServer;
import org.vellalix.host.Host;

public class UploadTest extends AppTest {
  @Test
  public void pickedFilesReachTheServerInTheChosenFolder() throws Exception {
    launch(true);
    File a = file("a.bin", 3000);
    File b = file("b note.txt", 10);
    Host.Reply r = pickWith("pickAndUpload", Map.of("folder", "Picked"), a, b);
    assertEquals(Map.of("queued", 2), r.value);
    assertTrue(host.awaitUploads(20_000));
    assertStored("Picked/a.bin", a);
    assertStored("Picked/b note.txt", b);
    assertTrue(server.requests.contains("POST /api/folders"));
    assertTrue(hasAlert("Uploaded to VellaLix"));
  }

  @Test
  public void aPickAnsweredAfterTheActivityIsRecreatedKeepsFolderAndOwner() throws Exception {
    launch(true);
    File f = file("kept.txt", 7);
    host.post("pickAndUpload", Map.of("folder", "Kept", "owner", "u1"));
    assertTrue(host.await(host::dialogOpen, 5000));
    int request = shadowOf(host.main.get()).getNextStartedActivityForResult().requestCode;
    host.main.recreate();
    Intent picked = new Intent();
    picked.setClipData(ClipData.newRawUri(null, Uri.fromFile(f)));
    shadowOf(host.main.get()).callOnActivityResult(request, Activity.RESULT_OK, picked);
    assertTrue(host.awaitUploads(20_000));
    assertStored("u1/Kept/kept.txt", f);
  }

  @Test
  public void photoPickerRouteQueuesIntoTheFolder() throws Exception {
    launch(true);
    File p = file("p.jpg", 500);
    Host.Reply r = host.post("pickPhotosAndUpload", Map.of("folder", "Photos"));
    assertTrue(host.await(host::dialogOpen, 5000));
    assertEquals(MediaStore.ACTION_PICK_IMAGES,
        shadowOf(host.main.get()).peekNextStartedActivityForResult().intent.getAction());
    host.pick(List.of(p));
    assertEquals(Map.of("queued", 1), host.reply(r).value);
    assertTrue(host.awaitUploads(20_000));
    assertStored("Photos/p.jpg", p);
  }

  @Test
  public void pickedFolderIsMirroredAndAnUnreadableRootFails() throws Exception {
    launch(true);
    File a = file("Trip/a.jpg", 100);
    File b = file("Trip/sub/b.jpg", 200);
    Host.Reply r = pickWith("pickFolderAndUpload", Map.of("folder", "Tree"), a.getParentFile());
    assertEquals(Map.of("queued", 2, "skipped", 0), r.value);
    assertTrue(host.awaitUploads(20_000));
    assertStored("Tree/Trip/a.jpg", a);
    assertStored("Tree/Trip/sub/b.jpg", b);

    r = pickWith("pickFolderAndUpload", Map.of(), new File(tmp.getRoot(), "gone"));
    assertEquals("FAILED", r.code);
  }

  @Test
  public void largeFileGoesMultipartAndARetryResumesWithTheMissingParts() throws Exception {
    launch(true);
    File big = file("big.bin", 45 * 1024 * 1024);
    server.fail("/parts/3", 503, 3);
    pickWith("pickAndUpload", Map.of("folder", "Big"), big);
    awaitRetry(40_000);
    assertFalse(new File(store, "Big/big.bin").exists());
    // The retry runs once its 30 s backoff has passed.
    assertTrue(host.awaitUploads(60_000));
    assertStored("Big/big.bin", big);
    assertEquals(1, count("/parts/1"));
    assertEquals(1, count("/parts/2"));
    assertEquals(4, count("/parts/3"));
    assertEquals(1, count("/complete"));
  }

  private long count(String suffix) {
    return server.requests.stream().filter(q -> q.startsWith("PUT") || q.startsWith("POST"))
        .filter(q -> q.endsWith(suffix)).count();
  }

  /** Waits until the upload's first run ended asking for a retry. */
  private void awaitRetry(long ms) {
    assertTrue(host.await(() -> upload().getState() == WorkInfo.State.ENQUEUED
        && upload().getRunAttemptCount() == 1, ms));
  }

  private WorkInfo upload() {
    try {
      return uploads().get(0);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  @Test
  public void withoutSessionTheUploadWaitsForSignIn() throws Exception {
    launch(false);
    pickWith("pickAndUpload", Map.of(), file("s.txt", 5));
    assertTrue(host.await(() -> hasAlert("Sign in to keep uploading"), 20_000));
    awaitRetry(20_000);
  }

  @Test
  public void refusedKeyGivesUpWithTheServersMessage() throws Exception {
    launch(true);
    pickWith("pickAndUpload", Map.of("folder", "../out"), file("r.txt", 5));
    assertTrue(host.await(() -> upload().getState() == WorkInfo.State.FAILED, 20_000));
    assertTrue(alerts().contains("Upload failed: r.txt: Invalid key: ../out/r.txt"));
  }

  @Test
  public void serverDownIsRetried() throws Exception {
    launch(true);
    server.stop();
    try {
      pickWith("pickAndUpload", Map.of(), file("d.txt", 5));
      awaitRetry(20_000);
    } finally {
      server = CloudServer.start(store, updates);
    }
  }

  @Test
  public void uploadLimitThrottlesAndProgressShowsInTransfers() throws Exception {
    launch(true);
    host.call("setSettings", Map.of("uploadLimit", 64));
    File f = file("slow.bin", 256 * 1024);
    long start = System.nanoTime();
    pickWith("pickAndUpload", Map.of("folder", "Slow"), f);
    assertTrue(host.await(() -> transfers().stream().anyMatch(t -> (int) t.get("pct") > 0), 20_000));
    assertTrue(host.awaitUploads(20_000));
    // 256 KB at 64 KB/s, less the one second a full bucket may hold
    assertTrue(System.nanoTime() - start >= 2_900_000_000L);
    assertStored("Slow/slow.bin", f);
  }

  @SuppressWarnings("unchecked")
  private List<Map<String, Object>> transfers() {
    return (List<Map<String, Object>>) status().get("transfers");
  }

  @Test
  public void cancelAllLeavesNoUnfinishedUpload() throws Exception {
    launch(false);
    Uploads.Item charging = Uploads.fromUri(host.app, Uri.fromFile(file("c0.txt", 5)));
    charging.requiresCharging = true;
    Uploads.enqueue(host.app, charging);
    pickWith("pickAndUpload", Map.of(), file("c1.txt", 5), file("c2.txt", 5));
    assertEquals(3, transfers().size());
    host.call("cancelAll", null);
    assertTrue(host.await(() -> transfers().isEmpty(), 5000));
  }

  @Test
  public void sessionIsHandedOverAndSignOutForgetsIt() throws Exception {
    launch(true);
    Map<String, Object> s = host.call("syncSession", null).map();
    assertTrue(((String) s.get("cookie")).contains("session_token="));
    host.app.getSharedPreferences("backup", 0).edit().putBoolean("enabled", true).commit();
    host.app.getSharedPreferences("whatsapp", 0).edit().putBoolean("enabled", true).commit();
    host.call("cancelAll", null);
    server.stop();
    try {
      pickWith("pickAndUpload", Map.of(), file("o.txt", 5));
      host.call("signOut", null);
      assertTrue(host.await(() -> transfers().isEmpty(), 5000));
    } finally {
      server = CloudServer.start(store, updates);
    }
    assertEquals(false, status().get("backupEnabled"));
    assertEquals(false, ((Map<?, ?>) status().get("whatsApp")).get("enabled"));
    assertNull(host.call("syncSession", null).map().get("cookie"));
  }

  @Test
  public void sharedFilesAreSentToTheChosenFolder() throws Exception {
    launch(true);
    File a = file("s1.txt", 10);
    File b = file("s2.jpg", 20);
    host.share(List.of(a, b), null);
    Map<String, Object> info = host.shareCall("info", null).map();
    assertEquals(true, info.get("ready"));
    assertEquals(List.of("s1.txt", "s2.jpg"), info.get("names"));
    assertEquals(2, host.shareCall("send", Map.of("folder", "Inbox")).value);
    assertTrue(host.awaitUploads(20_000));
    assertStored("Inbox/s1.txt", a);
    assertStored("Inbox/s2.jpg", b);
    assertEquals("Inbox", Prefs.get(host.app).getString("share_last_folder", null));
  }

  @Test
  public void shareWhileSignedOutOpensTheAppAndNothingToShareCloses() throws Exception {
    launch(false);
    host.started();
    assertTrue(host.share(List.of(file("x.txt", 3)), null).isFinishing());
    assertEquals(MainActivity.class.getName(), host.started().get(0).getComponent().getClassName());
    host.signIn();
    assertTrue(host.share(Collections.emptyList(), "").isFinishing());
  }

  @Test
  public void cancelledShareDeletesTheCopies() throws Exception {
    launch(true);
    host.share(List.of(file("k.txt", 10)), null);
    File queue = new File(host.app.getFilesDir(), "share-queue");
    assertTrue(host.await(() -> queue.list() != null && queue.list().length == 1, 5000));
    host.shareCall("cancel", null);
    assertTrue(host.await(() -> queue.list().length == 0, 5000));
    assertTrue(host.share.get().isFinishing());
  }
}
