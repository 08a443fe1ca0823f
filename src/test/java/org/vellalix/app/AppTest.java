package org.vellalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.vellalix.host.CloudServer;
import org.vellalix.host.Host;

/** Boots the device for each test; the server stand-in runs once for all of them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  static CloudServer server;
  static File store;
  static File updates;
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  Host host;

  @Before
  public void boot() throws Exception {
    if (server == null) {
      store = Files.createTempDirectory("store").toFile();
      updates = Files.createTempDirectory("updates").toFile();
      server = CloudServer.start(store, updates);
    }
    host = new Host();
    shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    server.requests.clear();
  }

  /** Starts the app signed in, or not. */
  void launch(boolean signedIn) {
    if (signedIn) host.signIn();
    host.launch();
  }

  /** Calls a picker-opening method, picks files and answers its reply. */
  Host.Reply pickWith(String method, Map<String, Object> args, File... picked) {
    Host.Reply r = host.post(method, args);
    assertTrue(host.await(host::dialogOpen, 5000));
    host.pick(List.of(picked));
    return host.reply(r);
  }

  /** The alerts shown, as "title: text". */
  List<String> alerts() {
    List<String> out = new ArrayList<>();
    for (StatusBarNotification n :
        host.app.getSystemService(NotificationManager.class).getActiveNotifications()) {
      Bundle e = n.getNotification().extras;
      out.add(e.getCharSequence(Notification.EXTRA_TITLE) + ": "
          + e.getCharSequence(Notification.EXTRA_TEXT));
    }
    return out;
  }

  boolean hasAlert(String start) {
    return alerts().stream().anyMatch(a -> a.startsWith(start));
  }

  /** A file of n bytes whose content depends on its name. */
  File file(String path, int n) throws Exception {
    File f = new File(tmp.getRoot(), path);
    f.getParentFile().mkdirs();
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + path.hashCode());
    Files.write(f.toPath(), b);
    return f;
  }

  void assertStored(String key, File original) throws Exception {
    assertEquals(key, -1, Files.mismatch(new File(store, key).toPath(), original.toPath()));
  }

  List<WorkInfo> uploads() throws Exception {
    return WorkManager.getInstance(host.app).getWorkInfosByTag("vellalix-upload").get();
  }

  Map<String, Object> status() {
    return host.call("getStatus", null).map();
  }

  static List<Object> list(Object... items) {
    List<Object> out = new ArrayList<>();
    for (Object o : items) out.add(o);
    return out;
  }
}
