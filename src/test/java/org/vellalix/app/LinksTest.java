package org.vellalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.vellalix.host.Host;

public class LinksTest extends AppTest {
  @Test
  public void launchLinkOnceThenLaterLinksGoToDart() {
    host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("vellalix://open/x")));
    assertEquals("vellalix://open/x", host.call("getInitialLink", null).value);
    assertNull(host.call("getInitialLink", null).value);
    host.link("https://cloud-app.example/f/1");
    host.link("ftp://cloud-app.example/f/2");
    host.main.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("https://cloud-app.example/f/3")));
    assertEquals(List.of("openLink \"https://cloud-app.example/f/1\""), host.toDart);
  }

  @Test
  public void openLinksSwitchesTheLinkHandler() {
    host.launch();
    ComponentName alias = new ComponentName(host.app, "org.vellalix.app.LinkHandler");
    host.call("setOpenLinks", Map.of("on", false));
    assertEquals(false, host.call("getOpenLinks", null).value);
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        host.app.getPackageManager().getComponentEnabledSetting(alias));
    host.call("setOpenLinks", Map.of("on", true));
    assertEquals(true, host.call("getOpenLinks", null).value);
  }

  @Test
  public void downloadsArriveOpenFailAndAreCancelled() throws Exception {
    File doc = file("doc.pdf", 200_000);
    Files.copy(doc.toPath(), new File(updates, "doc.pdf").toPath(), StandardCopyOption.REPLACE_EXISTING);
    host.launch();
    host.started();
    Object id = host.call("saveToDownloads",
        Map.of("url", "https://updates.example/doc.pdf", "name", "doc.pdf")).value;
    assertTrue(host.await(() -> "done".equals(download(id).get("state")), 10_000));
    assertEquals(Map.of("state", "done", "received", 200_000L, "total", 200_000L), download(id));
    File saved = new File(Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DOWNLOADS), "VellaLix/doc.pdf");
    assertEquals(-1, Files.mismatch(saved.toPath(), doc.toPath()));
    assertEquals(true, host.call("openDownload", Map.of("id", id)).value);
    Intent view = host.started().get(0);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("content://downloads/all_downloads/" + id, view.getData().toString());
    assertEquals("application/pdf", view.getType());
    host.call("cancelDownload", Map.of("id", id));
    assertEquals(Map.of(), host.call("downloadStatus", Map.of("ids", List.of(id))).value);
    assertFalse(saved.exists());

    Object missing = host.call("saveToDownloads",
        Map.of("url", "https://updates.example/none.pdf", "name", "none.pdf")).value;
    assertTrue(host.await(() -> "failed".equals(download(missing).get("state")), 10_000));
    assertEquals(false, host.call("openDownload", Map.of("id", missing)).value);
    assertEquals("BAD_URL", host.call("saveToDownloads", Map.of("url", "http://x/f")).code);
    assertEquals("BAD_URL", host.call("saveToDownloads", Map.of()).code);
  }

  private Map<?, ?> download(Object id) {
    return (Map<?, ?>) host.call("downloadStatus", Map.of("ids", List.of(id))).map().get(id.toString());
  }

  @Test
  public void updateIsDownloadedAndHandedToTheInstaller() throws Exception {
    File apk = new File(updates, "app.apk");
    Files.write(apk.toPath(), Files.readAllBytes(file("app.apk", 300_000).toPath()));
    host.launch();
    shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
    host.started();
    Host.Reply r = host.post("installUpdate", Map.of("url", "https://updates.example/app.apk"));
    assertEquals("BUSY", host.post("installUpdate", Map.of("url", "https://updates.example/app.apk")).code);
    assertEquals("installing", host.reply(r).value);
    assertTrue(host.toDart.contains("updateProgress 100"));
    Intent install = host.started().get(0);
    assertEquals("content://org.vellalix.app.fileprovider/updates/VellaLix-update.apk",
        install.getData().toString());
    File cached = new File(host.app.getCacheDir(), "updates/VellaLix-update.apk");
    assertEquals(-1, Files.mismatch(cached.toPath(), apk.toPath()));

    assertEquals("FAILED", host.call("installUpdate", Map.of("url", "https://updates.example/none.apk")).code);
    assertFalse(cached.exists());
    assertEquals("BAD_URL", host.call("installUpdate", Map.of("url", "https://other.example/a.apk")).code);
  }

  @Test
  public void updateWithoutInstallGrantOpensThatSetting() {
    host.launch();
    shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(false);
    host.started();
    assertEquals("needs_permission",
        host.call("installUpdate", Map.of("url", "https://updates.example/app.apk")).value);
    Intent i = host.started().get(0);
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
    assertEquals("package:org.vellalix.app", i.getData().toString());
  }

  @Test
  public void notificationSettingsAndProxy() {
    host.launch();
    host.started();
    host.call("openNotificationSettings", null);
    Intent i = host.started().get(0);
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
    assertEquals("org.vellalix.app", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));

    assertNull(host.call("getProxy", null).value);
    shadowOf(host.app.getSystemService(ConnectivityManager.class))
        .setProxyForNetwork(null, ProxyInfo.buildDirectProxy("proxy.lan", 3128));
    assertEquals("proxy.lan:3128", host.call("getProxy", null).value);
  }
}
