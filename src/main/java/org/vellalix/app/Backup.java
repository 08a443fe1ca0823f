package org.vellalix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Phone-gallery auto-upload. Scans MediaStore for photos and videos added since the last scan and
 * enqueues them into the standard upload path.
 *
 * Layout in VellaLix, under the configured folder:
 *   &lt;folder&gt;/yyyy-MM/   ← optional per-month subfolders (default on)
 *
 * Dedup is by MediaStore id against a persistent known-set.
 */
final class Backup {
    /**
     * Default and fallback backup folder, used when nothing is stored or setFolder is left with no
     * usable segment.
     */
    static final String DEFAULT_FOLDER = "PhoneStorage";
    private static final String W_PERIODIC = "backup-periodic";
    private static final String W_TRIGGER = "backup-trigger";

    private Backup() {}

    /**
     * Settings live in the "backup" store; uploaded ids are kept apart in "backup_ids" so counting
     * them never includes settings.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("backup", Context.MODE_PRIVATE);
    }

    /**
     * Keys are decimal media ids and the value is always true; only a key's presence matters.
     */
    private static SharedPreferences ids(Context c) {
        return c.getSharedPreferences("backup_ids", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context c) {
        return prefs(c).getBoolean("enabled", false);
    }

    static boolean wifiOnly(Context c) {
        return prefs(c).getBoolean("wifiOnly", true);
    }

    static boolean prompted(Context c) {
        return prefs(c).getBoolean("prompted", false);
    }

    static void setPrompted(Context c) {
        prefs(c).edit().putBoolean("prompted", true).apply();
    }

    static String folder(Context c) {
        return prefs(c).getString("folder", DEFAULT_FOLDER);
    }

    static boolean monthSubfolders(Context c) {
        return prefs(c).getBoolean("monthSubfolders", true);
    }

    /** Whether videos are backed up along with photos; on by default. */
    static boolean includeVideos(Context c) {
        return prefs(c).getBoolean("includeVideos", true);
    }

    static void setWifiOnly(Context c, boolean w) {
        prefs(c).edit().putBoolean("wifiOnly", w).apply();
    }

    static void setMonthSubfolders(Context c, boolean on) {
        prefs(c).edit().putBoolean("monthSubfolders", on).apply();
    }

    static void setIncludeVideos(Context c, boolean on) {
        prefs(c).edit().putBoolean("includeVideos", on).apply();
    }

    /**
     * Each "/" segment is trimmed, and empty, "." and ".." segments are dropped before the rest go
     * through Prefs.safeName. For example " a//./b/../c " keeps the segments a, b and c. Null or
     * all-dropped input stores DEFAULT_FOLDER. The stored value is returned so callers can show
     * what was saved.
     */
    static String setFolder(Context c, String raw) {
        StringBuilder sb = new StringBuilder();
        if (raw != null) {
            for (String p : raw.split("/")) {
                p = p.trim();
                if (p.isEmpty() || p.equals(".") || p.equals("..")) continue;
                if (sb.length() > 0) sb.append('/');
                sb.append(Prefs.safeName(p));
            }
        }
        String f = sb.length() == 0 ? DEFAULT_FOLDER : sb.toString();
        prefs(c).edit().putString("folder", f).apply();
        return f;
    }

    /** VellaLix destination folder for an item taken at {@code takenMillis}. */
    static String targetFolder(Context c, long takenMillis) {
        if (!monthSubfolders(c)) return folder(c);
        // Locale.US keeps the month digits ASCII in any device locale. The month is computed in
        // the device's default time zone.
        String month = new SimpleDateFormat("yyyy-MM", Locale.US)
                .format(new Date(takenMillis));
        return folder(c) + "/" + month;
    }

    /**
     * Seconds, not milliseconds, so it can be compared directly with MediaStore DATE_ADDED.
     */
    static long lastScan(Context c) {
        return prefs(c).getLong("lastScan", 0);
    }

    static void setLastScan(Context c, long sec) {
        prefs(c).edit().putLong("lastScan", sec).apply();
    }

    /**
     * Counts every key in the id store; marking the same id twice overwrites one key and does not
     * raise the count.
     */
    static int uploadedCount(Context c) {
        return ids(c).getAll().size();
    }

    static boolean isUploaded(Context c, long mediaId) {
        return ids(c).contains(String.valueOf(mediaId));
    }

    static void markUploaded(Context c, long mediaId) {
        ids(c).edit().putBoolean(String.valueOf(mediaId), true).apply();
    }

    /** Storage-read permissions matching what the backup worker queries (prompt-time gating). */
    static String[] requiredPermissions() {
        if (Build.VERSION.SDK_INT >= 34) {
            // Android 14 "selected photos" access is accepted as well.
            return new String[] {
                android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO,
                android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            };
        }
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[] {
                android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO
            };
        }
        return new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /**
     * True if any one of the media read permissions is granted, so partial "selected photos"
     * access is enough to run a scan.
     */
    static boolean hasPermission(Context c) {
        List<String> need = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 33) {
            // Any granted media read (full, or Android 14's selected-photos) arms the scanner.
            need.add(android.Manifest.permission.READ_MEDIA_IMAGES);
            need.add(android.Manifest.permission.READ_MEDIA_VIDEO);
            if (Build.VERSION.SDK_INT >= 34) {
                need.add(android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
            }
        } else {
            need.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        for (String p : need) {
            if (ContextCompat.checkSelfPermission(c, p)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED)
                return true;
        }
        return false;
    }

    /**
     * Turn backup on. {@code includeExisting} false seeds lastScan to now on first enable (no bulk
     * import of the pre-existing gallery); true resets lastScan so the whole gallery is scanned.
     * Otherwise re-enabling resumes from the stored lastScan.
     */
    static void enable(Context c, boolean w, boolean includeExisting) {
        // Setting "prompted" here means enabling also counts as having been asked.
        SharedPreferences.Editor e = prefs(c).edit()
                .putBoolean("enabled", true).putBoolean("wifiOnly", w).putBoolean("prompted", true);
        // The first enable seeds lastScan: 0 scans the whole gallery, and now in seconds skips
        // everything already present. A later enable keeps the stored value unless includeExisting
        // asks for a full rescan.
        if (!prefs(c).contains("lastScan")) {
            e.putLong("lastScan", includeExisting ? 0 : System.currentTimeMillis() / 1000);
        } else if (includeExisting) {
            e.putLong("lastScan", 0);
        }
        e.apply();
        // apply() updates the in-memory prefs at once, so schedule() already sees enabled as true.
        schedule(c);
    }

    static void disable(Context c) {
        // The flag is cleared before cancelling, so a worker still running sees disabled in its
        // final armTrigger and does not re-arm.
        prefs(c).edit().putBoolean("enabled", false).apply();
        WorkManager wm = WorkManager.getInstance(c);
        wm.cancelUniqueWork(W_PERIODIC);
        wm.cancelUniqueWork(W_TRIGGER);
    }

    /** Arms both the hourly sweep and the media-change trigger. */
    static void schedule(Context c) {
        if (!enabled(c)) return;
        Constraints cons = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // Wi-Fi-only is applied per enqueued item, so the scans themselves run on any network.
        PeriodicWorkRequest periodic =
                new PeriodicWorkRequest.Builder(MediaBackupWorker.class, 1, TimeUnit.HOURS)
                        .setConstraints(cons)
                        .build();
        WorkManager.getInstance(c)
                .enqueueUniquePeriodicWork(W_PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, periodic);
        armTrigger(c);
    }

    /** Re-arm the one-shot content-URI trigger only if no live one is pending. */
    static void armTrigger(Context c) {
        // Content-URI triggers fire only once, so every run has to enqueue a fresh one.
        if (!enabled(c)) return;
        try {
            for (WorkInfo wi : WorkManager.getInstance(c).getWorkInfosForUniqueWork(W_TRIGGER).get()) {
                WorkInfo.State st = wi.getState();
                // A pending trigger already exists, so another is not queued. If the lookup
                // throws, the code falls through and enqueues.
                if (st == WorkInfo.State.ENQUEUED || st == WorkInfo.State.BLOCKED) return;
            }
        } catch (Exception ignored) {
        }
        Constraints.Builder tb = new Constraints.Builder()
                .addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
                .addContentUriTrigger(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)
                .setTriggerContentUpdateDelay(30, TimeUnit.SECONDS)
                .setTriggerContentMaxDelay(2, TimeUnit.MINUTES);
        // The worker calls this from inside its own trigger run, which is RUNNING at that point.
        // APPEND_OR_REPLACE chains the new trigger behind it, or replaces a chain that failed or
        // was cancelled.
        OneTimeWorkRequest trig = new OneTimeWorkRequest.Builder(MediaBackupWorker.class)
                .setConstraints(tb.build())
                .build();
        WorkManager.getInstance(c)
                .enqueueUniqueWork(W_TRIGGER, ExistingWorkPolicy.APPEND_OR_REPLACE, trig);
    }

    /** One immediate sweep (the "Scan now" button). */
    static void scanNow(Context c) {
        // KEEP ignores extra taps while a manual scan is pending or running. It has no network
        // constraint, unlike the periodic sweep.
        WorkManager.getInstance(c)
                .enqueueUniqueWork(
                        "backup-now",
                        ExistingWorkPolicy.KEEP,
                        new OneTimeWorkRequest.Builder(MediaBackupWorker.class).build());
    }
}
