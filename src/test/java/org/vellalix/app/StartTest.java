package org.vellalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;

import androidx.work.WorkManager;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class StartTest extends AppTest {
  @Test
  public void startAnswersStatusMakesChannelsAndAsksForNotifications() {
    shadowOf(host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    host.launch();
    Map<String, Object> st = status();
    assertEquals("android", st.get("platform"));
    assertEquals(false, st.get("backupEnabled"));
    assertEquals(false, st.get("signedIn"));
    assertEquals(List.of(), st.get("transfers"));
    NotificationManager nm = host.app.getSystemService(NotificationManager.class);
    assertNotNull(nm.getNotificationChannel(Notif.CH_TRANSFERS));
    assertNotNull(nm.getNotificationChannel(Notif.CH_ALERTS));
    assertTrue(host.dialogOpen());
  }

  @Test
  public void resumeSavesTheCookieAndRearmsBackupAndWhatsApp() throws Exception {
    host.app.getSharedPreferences("backup", 0).edit().putBoolean("enabled", true).commit();
    host.app.getSharedPreferences("whatsapp", 0).edit().putBoolean("enabled", true).commit();
    host.signIn();
    host.launch();
    WorkManager wm = WorkManager.getInstance(host.app);
    assertTrue(host.await(() -> armed(wm, "backup-periodic") && armed(wm, "whatsapp-periodic"), 5000));
    assertTrue(Prefs.get(host.app).getString("cookies", "").contains("session_token"));
  }

  static boolean armed(WorkManager wm, String name) {
    try {
      return !wm.getWorkInfosForUniqueWork(name).get().isEmpty();
    } catch (Exception e) {
      return false;
    }
  }
}
