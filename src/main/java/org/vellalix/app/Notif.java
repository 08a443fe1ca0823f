/*
 * Notification helpers shared by the upload and backup code: two channels, per-kind on/off flags
 * kept in the "notify" preferences, a builder for ongoing progress notifications and a
 * builder-and-post path for one-shot alerts. Both builders call channels first, so a channel
 * exists before any notification targets it. Alerts go out through post, which checks the Android
 * 13+ permission. Progress notifications are only built here and returned to the caller.
 */
package org.vellalix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.WorkManager;

import java.util.UUID;

/** Notification helpers: channels, per-kind opt-outs, progress and one-shot alerts. */
final class Notif {
    static final String CH_TRANSFERS = "transfers";
    static final String CH_ALERTS = "alerts";
    static final String KIND_BACKUP = "backup";
    static final String KIND_COMPLETE = "complete";
    static final String KIND_FAILED = "failed";
    /**
     * These three strings are the preference keys read by on and written by set.
     */
    static final String[] KINDS = {KIND_BACKUP, KIND_COMPLETE, KIND_FAILED};
    static final int BRAND = 0xFFF97316;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("notify", Context.MODE_PRIVATE);
    }

    static boolean on(Context c, String kind) {
        // A missing key counts as true, so every kind is on until it is switched off.
        return prefs(c).getBoolean(kind, true);
    }

    static void set(Context c, String kind, boolean v) {
        prefs(c).edit().putBoolean(kind, v).apply();
    }

    static boolean allowed(Context c) {
        // This is the system-wide app switch, separate from the per-kind flags and from the
        // permission check in post.
        return NotificationManagerCompat.from(c).areNotificationsEnabled();
    }

    private Notif() {}

    static void channels(Context c) {
        // Channels exist only on API 26+. On older releases NotificationCompat ignores the channel
        // id. Creating a channel again with the same id does not add a second one.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel transfers =
                new NotificationChannel(CH_TRANSFERS, "Transfers", NotificationManager.IMPORTANCE_LOW);
        transfers.setDescription("Progress of background uploads and backups");
        nm.createNotificationChannel(transfers);
        NotificationChannel alerts =
                new NotificationChannel(CH_ALERTS, "Alerts", NotificationManager.IMPORTANCE_DEFAULT);
        alerts.setDescription("Finished uploads, failures and sign-in reminders");
        nm.createNotificationChannel(alerts);
    }

    /** Tapping any notification reopens the app. */
    static PendingIntent openApp(Context c) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent. FLAG_IMMUTABLE is required on API 31+.
        return PendingIntent.getActivity(
                c,
                0,
                new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Ongoing progress notification; a negative percent shows an indeterminate bar. */
    static Notification progress(Context c, String text, int percent, UUID cancelWork) {
        channels(c);
        // The silent, only-alert-once setup lets frequent progress updates repost without sound.
        // FOREGROUND_SERVICE_IMMEDIATE shows it at once when a foreground service uses it.
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CH_TRANSFERS)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setColor(BRAND)
                .setContentTitle(text)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setSilent(true)
                .setContentIntent(openApp(c))
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        // The Cancel action appears only when a work id is given; tapping it cancels that
        // WorkManager request.
        if (cancelWork != null) {
            b.addAction(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    "Cancel",
                    WorkManager.getInstance(c).createCancelPendingIntent(cancelWork));
        }
        // A percent of 40 draws 40 of 100 with text "40%"; any negative value gives a spinning bar
        // and no text.
        if (percent < 0) b.setProgress(0, 0, true);
        else b.setProgress(100, percent, false).setContentText(percent + "%");
        return b.build();
    }

    /** One-shot alert (completion, failure, …). */
    static void alert(Context c, int id, String title, String text) {
        channels(c);
        // Auto-cancel removes the alert once it is tapped. BigTextStyle lets a long body expand
        // beyond one line.
        Notification n = new NotificationCompat.Builder(c, CH_ALERTS)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setColor(BRAND)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(openApp(c))
                .build();
        post(c, id, n);
    }

    /** Guarded notify: silently skipped without POST_NOTIFICATIONS on Android 13+. */
    static void post(Context c, int id, Notification n) {
        // Below API 33 there is no runtime grant to check, so the notify call always runs.
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(c, android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) return;
        NotificationManagerCompat.from(c).notify(id, n);
    }

    static void cancel(Context c, int id) {
        // Takes the same id that was passed to post, for example 9100 for backup alerts.
        NotificationManagerCompat.from(c).cancel(id);
    }
}
