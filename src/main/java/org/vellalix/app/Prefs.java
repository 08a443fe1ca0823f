package org.vellalix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

/** Small shared helpers: preferences + reading the signed-in WebView cookie. */
final class Prefs {
  static final String ORIGIN = "https://cloud-app.example";
  static final String USER_AGENT = "VellaLixAndroid/2.0";

  private Prefs() {}

  static SharedPreferences get(Context c) {
    return c.getSharedPreferences("vellalix", Context.MODE_PRIVATE);
  }

  /** Copies the WebView's session cookie into plain prefs. */
  static void saveCookies(Context c) {
    try {
      CookieManager cm = CookieManager.getInstance();
      // flush() writes pending cookies to persistent storage before reading, so the saved copy
      // matches what the WebView keeps across restarts.
      cm.flush();
      String cookie = cm.getCookie(ORIGIN);
      // Only a cookie holding session_token is saved, so a signed-out or empty cookie never
      // overwrites the last good session.
      if (cookie != null && cookie.contains("session_token")) {
        get(c).edit().putString("cookies", cookie).apply();
      }
    } catch (Throwable ignored) {
      // non-fatal
    }
  }

  static String cookies(Context c) {
    String live = null;
    try {
      live = CookieManager.getInstance().getCookie(ORIGIN);
    } catch (Throwable ignored) {
      // fall back to saved cookies
    }
    // A live cookie with a session wins; otherwise the copy stored by saveCookies is returned,
    // which is null if none was ever saved.
    if (live != null && live.contains("session_token")) return live;
    return get(c).getString("cookies", null);
  }

  static boolean signedIn(Context c) {
    String ck = cookies(c);
    return ck != null && ck.contains("session_token");
  }

  /**
   * Makes a phone filename safe to store: path separators, quotes, angle brackets, pipes,
   * colons, wildcards and control characters become '_', leading dots are replaced, and the
   * name is capped at 200 characters while keeping a short extension.
   */
  static String safeName(String name) {
    String base = name == null || name.trim().isEmpty() ? "file" : name;
    String safe =
        base.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_")
            .trim();
    while (safe.startsWith(".")) safe = "_" + safe.substring(1);
    if (safe.length() > 200) {
      int dot = safe.lastIndexOf('.');
      // The extension is kept only if the dot is not first and ".ext" is at most 12 chars. A
      // 250-char name ending ".jpeg" becomes 195 chars plus ".jpeg", exactly 200.
      String ext = dot > 0 && safe.length() - dot <= 12 ? safe.substring(dot) : "";
      safe = safe.substring(0, 200 - ext.length()) + ext;
    }
    return safe;
  }
}
