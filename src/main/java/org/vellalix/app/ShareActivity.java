/*
 * Receives a share intent, collects the shared stream uris or, when there are none, the shared
 * text, and stops early if there is nothing to upload or no signed-in session. onCreate records
 * display names and starts a background thread that copies the items into files under the app's
 * files directory. A Flutter screen at the shareMain entrypoint talks to this activity over a
 * method channel. The copy list and a one-shot latch are shared between threads: "send" and cancel
 * both wait on the latch before reading the copies, so they only see the finished list.
 */
package org.vellalix.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterActivityLaunchConfigs;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * The native "Save to VellaLix" share sheet: a Flutter screen over a transparent Android
 * activity. The selection is copied into app-private storage in the background right away and
 * enqueued only when Flutter says send().
 */
public class ShareActivity extends FlutterActivity {
  private static final String CHANNEL = "org.vellalix/share";
  private static final String DART_ENTRYPOINT = "shareMain";
  private static final String LAST_FOLDER = "share_last_folder";

  /**
   * uris and names are filled on the main thread in onCreate before the copy thread starts; copies
   * is written only by the copy thread and read by other threads after the latch opens.
   */
  private final List<Uri> uris = new ArrayList<>();
  private final List<String> names = new ArrayList<>();
  private final List<Uploads.Item> copies = new ArrayList<>();
  /**
   * Counted down once, in copyAll's finally block, so waiters are released even when copying stops
   * early or throws.
   */
  private final CountDownLatch copied = new CountDownLatch(1);
  private String text;
  /**
   * Volatile because the main thread sets it while the copy thread checks it between items.
   */
  private volatile boolean cancelled;
  private boolean ready;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    String action = intent.getAction();
    if (Intent.ACTION_SEND.equals(action)) {
      Uri stream = streamExtra(intent);
      if (stream != null) uris.add(stream);
    } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
      ArrayList<Uri> list =
          Build.VERSION.SDK_INT >= 33
              ? intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)
              : intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (list != null) uris.addAll(list);
    }
    // Text is only taken when no stream was shared, so a share carrying both a file and text
    // uploads just the file.
    text = uris.isEmpty() ? intent.getStringExtra(Intent.EXTRA_TEXT) : null;
    if (uris.isEmpty() && (text == null || text.isEmpty())) {
      Toast.makeText(this, "Nothing to upload", Toast.LENGTH_SHORT).show();
      finish();
      return;
    }
    // Uploads need a signed-in session: send the user to the main app instead.
    if (!Prefs.signedIn(this)) {
      Toast.makeText(this, "Open VellaLix and sign in first", Toast.LENGTH_LONG).show();
      startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      finish();
      return;
    }
    // Names are resolved here for the Flutter screen before copying starts; a uri whose metadata
    // lookup throws is shown as "file".
    for (Uri uri : uris) {
      try {
        names.add(Uploads.fromUri(this, uri).name);
      } catch (Exception e) {
        names.add("file");
      }
    }
    // The text entry's name is appended last, and copyAll relies on that position to reuse the
    // same name for the text copy.
    if (text != null) names.add(textName());
    ready = true;
    // Copy the shared content into app storage in the background.
    new Thread(this::copyAll, "share-copy").start();
  }

  @NonNull
  @Override
  public String getDartEntrypointFunctionName() {
    return DART_ENTRYPOINT;
  }

  @NonNull
  @Override
  protected FlutterActivityLaunchConfigs.BackgroundMode getBackgroundMode() {
    return FlutterActivityLaunchConfigs.BackgroundMode.transparent;
  }

  @Override
  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);
    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
        .setMethodCallHandler(this::onCall);
  }

  private void onCall(MethodCall call, MethodChannel.Result result) {
    switch (call.method) {
      case "info":
        Map<String, Object> info = new HashMap<>();
        info.put("ready", ready);
        info.put("names", names);
        info.put("cookie", Prefs.cookies(this));
        info.put("proxy", proxy());
        // Preselects the folder used by the last send, defaulting to the phone-upload folder.
        info.put("folder", Prefs.get(this).getString(LAST_FOLDER, Uploads.PHONE_FOLDER));
        result.success(info);
        break;
      case "send":
        // A missing folder argument becomes "", which Uploads.enqueue treats as the root, so the
        // key is just the file name.
        String folder = call.argument("folder");
        if (folder == null) folder = "";
        Prefs.get(this).edit().putString(LAST_FOLDER, folder).apply();
        final String target = folder;
        // The wait for the copy runs off the main thread so the channel call does not block the
        // UI; the result and toast are posted back to the main looper.
        new Thread(() -> {
              try {
                copied.await();
              } catch (InterruptedException ignored) {
              }
              int sent = 0;
              for (Uploads.Item item : copies) {
                // Every copy goes to the same folder, and each item keeps deleteAfter so the
                // worker is told to remove the local copy.
                item.folder = target;
                Uploads.enqueue(this, item);
                sent++;
              }
              // A count of 0 means nothing was copied, which the toast reports as an unreadable
              // file; for example, 2 copies to "Photos" read "Uploading 2 files to /Photos".
              final int count = sent;
              new Handler(Looper.getMainLooper())
                  .post(() -> {
                    result.success(count);
                    Toast.makeText(
                            this,
                            count == 0
                                ? "Couldn't read the shared file"
                                : "Uploading "
                                    + count
                                    + (count == 1 ? " file" : " files")
                                    + " to /"
                                    + (target.isEmpty() ? "" : target),
                            Toast.LENGTH_LONG)
                        .show();
                    finish();
                  });
            }, "share-send")
            .start();
        break;
      case "cancel":
        cancel();
        result.success(null);
        finish();
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  /**
   * Treats the back button like the Flutter cancel action so the copies are removed.
   */
  @Override
  public void onBackPressed() {
    cancel();
    super.onBackPressed();
  }

  /**
   * Marks the share cancelled and, once the background copy has finished, deletes the copies
   * without blocking the caller.
   */
  private void cancel() {
    // Set before the cleanup thread starts so copyAll takes no new items; an item already being
    // copied still finishes and is deleted afterwards.
    cancelled = true;
    new Thread(() -> {
          try {
            copied.await();
          } catch (InterruptedException ignored) {
          }
          for (Uploads.Item item : copies) {
            try {
              // Works because every copy uri was built with Uri.fromFile, so its path is the local
              // file path.
              new File(item.uri.getPath()).delete();
            } catch (Exception ignored) {
            }
          }
        }, "share-cleanup")
        .start();
  }

  private void copyAll() {
    try {
      File dir = new File(getFilesDir(), "share-queue");
      //noinspection ResultOfMethodCallIgnored
      dir.mkdirs();
      for (Uri uri : uris) {
        if (cancelled) return;
        // Each copy gets a random name, so the shared name never becomes part of a path; the real
        // name travels in the Item.
        File out = new File(dir, UUID.randomUUID() + ".part");
        try {
          Uploads.Item info = Uploads.fromUri(this, uri);
          try (InputStream in = getContentResolver().openInputStream(uri);
              OutputStream os = new FileOutputStream(out)) {
            if (in == null) throw new IOException("cannot open " + uri);
            byte[] buffer = new byte[256 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) os.write(buffer, 0, n);
          }
          // Only fully copied items are added, so a failure leaves no entry for that uri.
          copies.add(item(out, info.name, info.mime));
        } catch (Exception ignored) {
          // Continue with the rest — one bad item must not cancel a multi-share. Its partial copy
          // goes.
          out.delete();
        }
      }
      // Skipped after a cancel; the text is written as UTF-8 under the name chosen in onCreate.
      if (text != null && !cancelled) {
        try {
          File out = new File(dir, UUID.randomUUID() + ".part");
          try (OutputStream os = new FileOutputStream(out)) {
            os.write(text.getBytes(StandardCharsets.UTF_8));
          }
          copies.add(item(out, names.get(names.size() - 1), "text/plain"));
        } catch (Exception ignored) {
        }
      }
    } finally {
      copied.countDown();
    }
  }

  private static Uploads.Item item(File file, String name, String mime) {
    Uploads.Item out = new Uploads.Item();
    out.uri = Uri.fromFile(file);
    out.name = name;
    // The size comes from the copied file rather than the provider's metadata, so it matches the
    // bytes that are actually uploaded.
    out.size = file.length();
    out.mime = mime;
    out.deleteAfter = true;
    return out;
  }

  @Nullable
  private String proxy() {
    try {
      android.net.ProxyInfo info =
          ((android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
              .getDefaultProxy();
      // Returns "host:port" only for a non-empty host with a positive port; otherwise Flutter gets
      // null.
      if (info != null && info.getHost() != null && !info.getHost().isEmpty() && info.getPort() > 0)
        return info.getHost() + ":" + info.getPort();
    } catch (Exception ignored) {
    }
    return null;
  }

  private static String textName() {
    String stamp =
        new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(new Date());
    return "Shared text " + stamp + ".txt";
  }

  @SuppressWarnings("deprecation")
  @Nullable
  private static Uri streamExtra(Intent intent) {
    // API 33 added the typed getter; older releases need the deprecated untyped one.
    if (Build.VERSION.SDK_INT >= 33)
      return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    return intent.getParcelableExtra(Intent.EXTRA_STREAM);
  }
}
