/*
 * Limits upload throughput with a token bucket shared by all threads in the process, and reads the
 * cap from preferences on every call. take adds tokens for the time that has passed, charges the
 * bytes, and sleeps for any shortfall.
 */
package org.vellalix.app;

import android.content.Context;

/** Process-wide upload bandwidth cap in KB/s (0 = unlimited). */
final class Throttle {
  private Throttle() {}

  private static final String KEY = "uploadLimitKBps";
  private static long last = System.nanoTime();
  private static double tokens;

  static int limitKBps(Context c) {
    return Prefs.get(c).getInt(KEY, 0);
  }

  static void setLimitKBps(Context c, int kBps) {
    Prefs.get(c).edit().putInt(KEY, Math.max(0, kBps)).apply();
  }

  /** Blocks until `bytes` may be sent under the cap (shared token bucket). */
  static void take(Context c, int bytes) throws InterruptedException {
    int cap = limitKBps(c);
    if (cap <= 0) return;
    double bps = cap * 1024.0;
    long sleepMs;
    synchronized (Throttle.class) {
      long now = System.nanoTime();
      // For example, a 100 KB/s cap adds 102400 tokens per second, and the bucket never holds more
      // than one second's worth.
      tokens = Math.min(bps, tokens + (now - last) / 1e9 * bps);
      last = now;
      tokens -= bytes;
      // The sleep is computed inside the lock but taken outside it, so other threads can keep
      // charging; a debt of 51200 bytes at 102400 B/s sleeps 500 ms.
      sleepMs = tokens < 0 ? (long) (-tokens / bps * 1000) : 0;
    }
    if (sleepMs > 0) Thread.sleep(sleepMs);
  }
}
