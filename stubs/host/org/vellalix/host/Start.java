// The start: runs the app under Robolectric, the stand-in for the device and the Flutter host,
// and plays the Dart side and the user from standard input, one command a line:
//   <method> <json>             Dart calls method on org.vellalix/engine, e.g. getStatus {}
//   share:<method> <json>       Dart calls method on org.vellalix/share (the share sheet)
//   pick <path> ...             the user picks these files, or this folder; no path cancels
//   allow | deny                the user answers the permission dialog
//   gallery <folder>            the phone's photos and videos are those of this folder
//   signin                      the user signs in on the web page (a session cookie)
//   link <url>                  a link tapped elsewhere reaches the running app
//   share <path> ...            another app shares these files (share-text <text>: a text)
//   install-grant on|off        the "install unknown apps" permission
//   proxy <host:port> | none    the system proxy
//   broadcast MY_PACKAGE_REPLACED   the app was updated
// It prints each reply, each call into Dart, each activity the app starts and each toast, as they
// come: while it waits for the next line the phone keeps running. At the end of input it waits
// (60 s at most) until no upload is left, prints getStatus and exits.
// A first argument, a URL, launches the app with that link, as a tapped link would.
package org.vellalix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
  private Host host;
  private final List<Host.Reply> pending = new ArrayList<>();
  private int toasts;
  private final Set<String> alerts = new HashSet<>();
  private final Queue<String> lines = new ConcurrentLinkedQueue<>();
  private volatile boolean inputEnded;

  public static void main(String[] args) {
    if (args.length > 0) System.setProperty("vellalix.link", args[0]);
    Result r = JUnitCore.runClasses(Start.class);
    for (Failure f : r.getFailures()) System.err.println(f.getTrace());
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    host = new Host();
    host.printer = System.out::println;
    String link = System.getProperty("vellalix.link");
    host.launch(link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    if (host.dialogOpen()) {
      host.answerPermissions(true);
      System.out.println("notification permission asked: allowed");
    }
    report();
    Thread reader = new Thread(() -> {
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      try {
        for (String line; (line = in.readLine()) != null; ) lines.add(line);
      } catch (IOException e) {
        System.out.println("input: " + e);
      }
      inputEnded = true;
    }, "input");
    reader.setDaemon(true);
    reader.start();
    for (String line; (line = next()) != null; ) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      int sp = line.indexOf(' ');
      String cmd = sp < 0 ? line : line.substring(0, sp);
      String rest = sp < 0 ? "" : line.substring(sp + 1).trim();
      try {
        command(cmd, rest);
      } catch (Exception e) {
        System.out.println(cmd + ": " + e);
      }
      host.await(() -> pending.stream().allMatch(r -> r.done) || host.dialogOpen(), 30_000);
      report();
    }
    host.awaitUploads(60_000);
    report();
    for (Host.Reply r : pending) System.out.println(r.method + " -> " + r);
    System.out.println("getStatus -> " + host.call("getStatus", Collections.emptyMap()));
  }

  /** The next input line, or null at its end; until it comes the phone runs and news is printed. */
  private String next() {
    while (true) {
      boolean ended = inputEnded;
      String line = lines.poll();
      if (line != null || ended) return line;
      host.await(() -> inputEnded || !lines.isEmpty(), 250);
      report();
    }
  }

  private void command(String cmd, String rest) throws Exception {
    switch (cmd) {
      case "pick":
        host.pick(files(rest));
        break;
      case "allow":
      case "deny":
        host.answerPermissions(cmd.equals("allow"));
        break;
      case "gallery":
        MediaStoreStandIn.gallery = new File(rest);
        break;
      case "signin":
        host.signIn();
        break;
      case "link":
        host.link(rest);
        break;
      case "share":
        host.share(files(rest), null);
        break;
      case "share-text":
        host.share(Collections.emptyList(), rest);
        break;
      case "install-grant":
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(rest.equals("on"));
        break;
      case "proxy":
        String[] hp = rest.split(":");
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setProxyForNetwork(null,
            rest.equals("none") ? null : ProxyInfo.buildDirectProxy(hp[0], Integer.parseInt(hp[1])));
        break;
      case "broadcast":
        host.app.sendBroadcast(new Intent("android.intent.action." + rest)
            .setPackage(host.app.getPackageName()));
        break;
      default:
        Object args = Host.parse(rest);
        pending.add(cmd.startsWith("share:")
            ? host.shareCall(cmd.substring(6), args) : host.call(cmd, args));
    }
  }

  /** Paths separated by spaces; a path with spaces goes in double quotes. */
  private static List<File> files(String rest) {
    List<File> out = new ArrayList<>();
    Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(rest);
    while (m.find()) out.add(new File(m.group(1) != null ? m.group(1) : m.group(2)));
    return out;
  }

  /** Prints the replies that came, the activities the app started, new toasts and alerts. */
  private void report() {
    for (StatusBarNotification n : host.app.getSystemService(NotificationManager.class)
        .getActiveNotifications()) {
      Bundle e = n.getNotification().extras;
      String line = "notification: " + e.getCharSequence(Notification.EXTRA_TITLE) + " - "
          + e.getCharSequence(Notification.EXTRA_TEXT);
      if ("alerts".equals(n.getNotification().getChannelId()) && alerts.add(n.getId() + line)) {
        System.out.println(line);
      }
    }
    for (Intent i : host.started()) System.out.println("started: " + i.toUri(0));
    List<Toast> shown = shadowOf(host.app).getShownToasts();
    if (shown.size() > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    toasts = shown.size();
    for (Host.Reply r : new ArrayList<>(pending)) {
      if (!r.done) continue;
      System.out.println(r.method + " -> " + r);
      pending.remove(r);
    }
  }
}
