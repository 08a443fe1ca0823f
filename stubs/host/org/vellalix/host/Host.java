// Stand-in for the device and the Dart side (the host's part, shared by the start and the
// tests): starts the app under Robolectric as Android would (the application, the start-up
// provider, then the activities), keeps the device online and its clock running, plays the
// system pickers, permission dialogs and web sign-in, and plays Dart on the method channels.
package org.vellalix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import org.vellalix.app.MainActivity;
import org.vellalix.app.ShareActivity;

public final class Host {
  public static final String ENGINE = "org.vellalix/engine";
  public static final String SHARE = "org.vellalix/share";

  public final Application app = RuntimeEnvironment.getApplication();
  public ActivityController<MainActivity> main;
  public ActivityController<ShareActivity> share;
  /** Each call the app made into Dart, as "method json-arguments". */
  public final List<String> toDart = new java.util.concurrent.CopyOnWriteArrayList<>();
  /** Where calls into Dart are also printed as they come (the start); null in the tests. */
  public volatile Consumer<String> printer;

  /** Boots the device: the application is up; this adds what Android does before an activity. */
  public Host() throws Exception {
    // WorkManager and androidx.startup keep their instance in statics, which outlive a test.
    clearStatic(WorkManagerImpl.class, "sDelegatedInstance");
    clearStatic(WorkManagerImpl.class, "sDefaultInstance");
    clearStatic(AppInitializer.class, "sInstance");
    // Robolectric's clock, which times the main thread's Handler delays, starts at the real time
    // and keeps up with it (see pump); the app's and WorkManager's own code reads the real time.
    SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    online();
    Robolectric.setupContentProvider(InitializationProvider.class, "org.vellalix.app.androidx-startup");
    DocumentStorage.register();
    MediaStoreStandIn.register();
    DownloadService.register();
    MediaStoreStandIn.gallery = null;
  }

  private static void clearStatic(Class<?> c, String field) throws Exception {
    java.lang.reflect.Field f = c.getDeclaredField(field);
    f.setAccessible(true);
    f.set(null, null);
  }

  /** The device is on an unmetered, validated Wi-Fi network. */
  private void online() {
    ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
  }

  /** Starts MainActivity as the launcher or a tapped link does: create, start, resume. */
  public MainActivity launch(Intent intent) {
    main = Robolectric.buildActivity(MainActivity.class, intent).create().start().resume();
    listen(main.get());
    return main.get();
  }

  public MainActivity launch() {
    return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  private void listen(Activity a) {
    BinaryMessenger m = messenger(a);
    m.setDartListener((channel, call) -> {
      String line = call.method + " " + json(call.arguments);
      toDart.add(line);
      Consumer<String> p = printer;
      if (p != null) p.accept("to dart: " + line);
    });
  }

  private static BinaryMessenger messenger(Activity a) {
    return a instanceof FlutterActivity
        ? ((FlutterActivity) a).getFlutterEngine().getDartExecutor().getBinaryMessenger()
        : ((MainActivity) a).getFlutterEngine().getDartExecutor().getBinaryMessenger();
  }

  /** A link tapped elsewhere reaches the running app (singleTop: onNewIntent). */
  public void link(String url) {
    main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  /** Another app shares files (SEND or SEND_MULTIPLE), or text when files is empty. */
  public ShareActivity share(List<File> files, String text) {
    Intent i;
    if (files.isEmpty()) {
      i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    } else if (files.size() == 1) {
      i = new Intent(Intent.ACTION_SEND).setType("*/*")
          .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(files.get(0)));
    } else {
      ArrayList<Uri> uris = new ArrayList<>();
      for (File f : files) uris.add(Uri.fromFile(f));
      i = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
          .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }
    share = Robolectric.buildActivity(ShareActivity.class, i).create().start().resume();
    listen(share.get());
    return share.get();
  }

  /** Dart calls method on org.vellalix/engine and waits for the reply; see reply. */
  public Reply call(String method, Object arguments) {
    return reply(post(method, arguments));
  }

  /** Dart calls method on org.vellalix/share of the share sheet and waits for the reply. */
  public Reply shareCall(String method, Object arguments) {
    return reply(send(share.get(), SHARE, method, arguments));
  }

  /** Dart calls method on org.vellalix/engine and goes on: the reply comes later. */
  public Reply post(String method, Object arguments) {
    return send(main.get(), ENGINE, method, arguments);
  }

  private static Reply send(Activity a, String channel, String method, Object arguments) {
    Reply r = new Reply(method);
    messenger(a).send(channel, method, arguments, r);
    return r;
  }

  /**
   * Waits (30 s at most) for a reply, or until a picker or permission dialog waits for the user:
   * the reply then comes once that is answered.
   */
  public Reply reply(Reply r) {
    await(() -> r.done || dialogOpen(), 30_000);
    return r;
  }

  /** Keeps the device running until done holds or ms pass; answers done. */
  public boolean await(BooleanSupplier done, long ms) {
    long end = Instant.now().toEpochMilli() + ms;
    while (true) {
      pump();
      if (done.getAsBoolean()) return true;
      if (Instant.now().toEpochMilli() > end) return false;
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        return false;
      }
    }
  }

  /** Robolectric's clock catches up with the real time and the main thread runs what is due. */
  public void pump() {
    SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Whether a system picker or a permission dialog of MainActivity waits for the user. */
  public boolean dialogOpen() {
    return main != null && waiting() != null;
  }

  /** The picker or permission dialog waiting for an answer, or null. */
  private ShadowActivity.IntentForResult waiting() {
    ShadowActivity s = shadowOf(main.get());
    ShadowActivity.IntentForResult open;
    // Robolectric lists every started activity here; only those with a request code answer.
    while ((open = s.peekNextStartedActivityForResult()) != null && open.requestCode < 0) {
      s.getNextStartedActivityForResult();
    }
    return open;
  }

  /** The user picks these files, or this folder in the folder picker; none cancels. */
  public void pick(List<File> files) {
    ShadowActivity.IntentForResult req = waiting();
    if (req == null || isPermissionDialog(req.intent)) throw new IllegalStateException("No picker is open");
    Intent data = null;
    if (!files.isEmpty()) {
      data = new Intent();
      if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(req.intent.getAction())) {
        data.setData(DocumentStorage.tree(files.get(0)));
      } else {
        ClipData clip = ClipData.newRawUri(null, Uri.fromFile(files.get(0)));
        for (File f : files.subList(1, files.size())) clip.addItem(new ClipData.Item(Uri.fromFile(f)));
        data.setClipData(clip);
      }
    }
    answer(req, files.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
  }

  /** The user answers the open permission dialog. */
  public void answerPermissions(boolean allow) {
    ShadowActivity.IntentForResult req = waiting();
    if (req == null || !isPermissionDialog(req.intent)) {
      throw new IllegalStateException("No permission dialog is open");
    }
    String[] asked = req.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    if (allow) shadowOf(app).grantPermissions(asked);
    else shadowOf(app).denyPermissions(asked);
    int[] results = new int[asked.length];
    Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    answer(req, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }

  private void answer(ShadowActivity.IntentForResult req, int resultCode, Intent data) {
    shadowOf(main.get()).getNextStartedActivityForResult();
    shadowOf(main.get()).receiveResult(req.intent, resultCode, data);
  }

  /** Signs in as the web view does: the sign-in service leaves a session cookie. */
  public void signIn() {
    CookieManager.getInstance()
        .setCookie("https://cloud-app.example", "session_token=" + UUID.randomUUID());
  }

  /**
   * Waits (at most ms) until no upload and no backup or WhatsApp pass is left to run, for half a
   * second on end: WorkManager enqueues in the background, so work can still be on its way in.
   */
  public boolean awaitUploads(long ms) {
    WorkManager wm = WorkManager.getInstance(app);
    long[] idleSince = {0};
    return await(() -> {
      long now = Instant.now().toEpochMilli();
      try {
        List<WorkInfo> all = new ArrayList<>(wm.getWorkInfosByTag("vellalix-upload").get());
        all.addAll(wm.getWorkInfosForUniqueWork("backup-now").get());
        all.addAll(wm.getWorkInfosForUniqueWork("whatsapp-now").get());
        for (WorkInfo w : all) if (!w.getState().isFinished()) idleSince[0] = 0;
      } catch (Exception e) {
        idleSince[0] = 0;
      }
      if (idleSince[0] == 0) idleSince[0] = now;
      return now - idleSince[0] >= 500;
    }, ms);
  }

  /** Intents the app started since the last look. */
  public List<Intent> started() {
    List<Intent> out = new ArrayList<>();
    for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
      if (!isPermissionDialog(i)) out.add(i);
    }
    return out;
  }

  private static boolean isPermissionDialog(Intent i) {
    return PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction());
  }

  /** A reply from the app to a Dart call. */
  public static final class Reply implements MethodChannel.Result {
    public final String method;
    public volatile boolean done;
    public Object value;
    public String code;
    public String message;
    public boolean notImplemented;

    Reply(String method) {
      this.method = method;
    }

    @Override
    public void success(Object result) {
      value = result;
      done = true;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      code = errorCode;
      message = errorMessage;
      done = true;
    }

    @Override
    public void notImplemented() {
      notImplemented = true;
      done = true;
    }

    /** The success value as a map (a test's shortcut). */
    @SuppressWarnings("unchecked")
    public Map<String, Object> map() {
      return (Map<String, Object>) value;
    }

    @Override
    public String toString() {
      if (!done) return "(no answer yet)";
      if (notImplemented) return "not implemented";
      if (code != null) return "error " + code + ": " + message;
      return json(value);
    }
  }

  /** A value as JSON text. */
  public static String json(Object v) {
    Object w = JSONObject.wrap(v);
    // Android's JSON writer escapes "/"; plain slashes read better and mean the same.
    return (w instanceof String ? JSONObject.quote((String) w) : String.valueOf(w)).replace("\\/", "/");
  }

  /** JSON text as the codec hands arguments over: maps, lists, strings, numbers, booleans. */
  public static Object parse(String text) throws Exception {
    return text.isEmpty() ? null : plain(new JSONTokener(text).nextValue());
  }

  private static Object plain(Object v) throws Exception {
    if (v == JSONObject.NULL) return null;
    if (v instanceof JSONArray) {
      List<Object> out = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) v).length(); i++) out.add(plain(((JSONArray) v).get(i)));
      return out;
    }
    if (v instanceof JSONObject) {
      Map<String, Object> out = new LinkedHashMap<>();
      for (Iterator<String> k = ((JSONObject) v).keys(); k.hasNext(); ) {
        String key = k.next();
        out.put(key, plain(((JSONObject) v).get(key)));
      }
      return out;
    }
    return v;
  }
}
