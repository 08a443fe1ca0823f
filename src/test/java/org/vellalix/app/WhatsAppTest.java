package org.vellalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.vellalix.host.Host;

public class WhatsAppTest extends AppTest {
  @Test
  public void chatBackupThenMediaUploadOnceEach() throws Exception {
    launch(true);
    File db = file("WhatsApp/Databases/msgstore.db.crypt14", 700);
    File img = file("WhatsApp/Media/WhatsApp Images/a.jpg", 300);
    file("WhatsApp/Media/.Statuses/s.jpg", 10);
    Host.Reply r = host.post("enableWhatsApp", null);
    assertEquals("BUSY", host.post("enableWhatsApp", null).code);
    assertTrue(host.await(host::dialogOpen, 5000));
    host.pick(java.util.List.of(new File(tmp.getRoot(), "WhatsApp")));
    assertNull(host.reply(r).map().get("error"));
    assertTrue(host.awaitUploads(20_000));
    assertStored("PhoneStorage/WhatsApp/Databases/msgstore.db.crypt14", db);
    Map<?, ?> wa = (Map<?, ?>) status().get("whatsApp");
    assertEquals(true, wa.get("enabled"));
    assertTrue((long) wa.get("lastChatBackup") > 0);
    assertEquals(0, wa.get("mediaFiles"));
    assertEquals(1, uploads().size());

    host.call("setSettings", Map.of("whatsAppMedia", true));
    host.call("whatsAppNow", null);
    assertTrue(host.awaitUploads(20_000));
    assertStored("PhoneStorage/WhatsApp/Media/WhatsApp Images/a.jpg", img);
    assertFalse(new File(store, "PhoneStorage/WhatsApp/Media/.Statuses").exists());
    assertEquals(1, ((Map<?, ?>) status().get("whatsApp")).get("mediaFiles"));
    assertEquals(2, uploads().size());

    host.call("whatsAppNow", null);
    assertTrue(host.awaitUploads(20_000));
    assertEquals(2, uploads().size());
    assertNull(((Map<?, ?>) status().get("whatsApp")).get("problem"));
  }

  @Test
  public void passReportsAMissingChatBackupAndALostFolder() throws Exception {
    launch(true);
    File db = file("WA/Databases/msgstore.db.crypt14", 10);
    pickWith("enableWhatsApp", null, db.getParentFile().getParentFile());
    assertTrue(host.awaitUploads(20_000));
    db.delete();
    host.call("whatsAppNow", null);
    assertTrue(host.awaitUploads(20_000));
    assertEquals("No chat backup found in Databases.", problem());
    db.getParentFile().delete();
    db.getParentFile().getParentFile().delete();
    host.call("whatsAppNow", null);
    assertTrue(host.awaitUploads(20_000));
    assertTrue(problem().startsWith("VellaLix lost access"));
  }

  private String problem() {
    return (String) ((Map<?, ?>) status().get("whatsApp")).get("problem");
  }

  @Test
  public void folderWithoutDatabasesIsRefused() throws Exception {
    launch(true);
    file("Other/x.txt", 3);
    Host.Reply r = pickWith("enableWhatsApp", null, new File(tmp.getRoot(), "Other"));
    assertTrue(((String) r.map().get("error")).startsWith("That isn't WhatsApp's folder"));
    assertEquals(false, ((Map<?, ?>) status().get("whatsApp")).get("enabled"));
  }
}
