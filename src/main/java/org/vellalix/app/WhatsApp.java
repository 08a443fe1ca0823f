package org.vellalix.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * WhatsApp backup. The user picks WhatsApp's folder once (a document tree); its chat backups in
 * Databases, and with includeMedia the files under Media, are mirrored into the backup folder
 * under "WhatsApp/" through the standard upload path.
 *
 * Dedup is by relative path against a persistent done-set holding the uploaded version (size and
 * last-modified time), so a rewritten chat backup uploads again.
 */
final class WhatsApp {
    static final String DATABASES = "Databases";
    static final String MEDIA = "Media";
    private static final String W_PERIODIC = "whatsapp-periodic";
    private static final String W_NOW = "whatsapp-now";

    private WhatsApp() {}

    /** Settings and scan results live in "whatsapp"; uploaded versions in "whatsapp_done". */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("whatsapp", Context.MODE_PRIVATE);
    }

    /** Keys are paths relative to the picked folder, values the uploaded "size|modified". */
    private static SharedPreferences done(Context c) {
        return c.getSharedPreferences("whatsapp_done", Context.MODE_PRIVATE);
    }

    /** Where the folder picker opens: WhatsApp's folder on the primary storage. */
    static Uri initialPickerUri() {
        return DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents",
                "primary:Android/media/com.whatsapp/WhatsApp");
    }

    static boolean enabled(Context c) {
        return prefs(c).getBoolean("enabled", false);
    }

    static boolean includeMedia(Context c) {
        return prefs(c).getBoolean("includeMedia", false);
    }

    static void setIncludeMedia(Context c, boolean on) {
        prefs(c).edit().putBoolean("includeMedia", on).apply();
    }

    /** The picked tree, or null before the first enable. */
    static Uri tree(Context c) {
        String t = prefs(c).getString("tree", null);
        return t == null ? null : Uri.parse(t);
    }

    /** Epoch milliseconds of the last uploaded chat backup; 0 before the first. */
    static long lastChatBackup(Context c) {
        return prefs(c).getLong("lastChatBackup", 0);
    }

    /** Epoch milliseconds of the last finished pass; 0 before the first. */
    static long lastScan(Context c) {
        return prefs(c).getLong("lastScan", 0);
    }

    static int mediaCount(Context c) {
        int n = 0;
        for (String path : done(c).getAll().keySet()) {
            if (path.startsWith(MEDIA + "/")) n++;
        }
        return n;
    }

    /** A short message for the user about the last pass, or null when it went fine. */
    static String problem(Context c) {
        return prefs(c).getString("problem", null);
    }

    static void setScanResult(Context c, String problem) {
        prefs(c).edit()
                .putLong("lastScan", System.currentTimeMillis())
                .putString("problem", problem)
                .apply();
    }

    /** The done-key of one version of a file: its relative path, size and last-modified time. */
    static String doneKey(String path, long size, long modified) {
        return path + "|" + size + "|" + modified;
    }

    static boolean isDone(Context c, String doneKey) {
        int cut = versionStart(doneKey);
        return doneKey.substring(cut + 1).equals(done(c).getString(doneKey.substring(0, cut), null));
    }

    /** Records an uploaded version, so later passes skip it until the file changes. */
    static void markDone(Context c, String doneKey) {
        int cut = versionStart(doneKey);
        String path = doneKey.substring(0, cut);
        done(c).edit().putString(path, doneKey.substring(cut + 1)).apply();
        if (path.startsWith(DATABASES + "/")) {
            prefs(c).edit().putLong("lastChatBackup", System.currentTimeMillis()).apply();
        }
    }

    /** The path may hold '|', the size and time can't: the version starts at the second-to-last. */
    private static int versionStart(String doneKey) {
        return doneKey.lastIndexOf('|', doneKey.lastIndexOf('|') - 1);
    }

    /**
     * Takes the picked tree: keeps a read grant on it, checks that it is WhatsApp's folder (it
     * holds Databases), stores it and turns backup on. Returns a message for the user when the
     * folder is refused, or null. Runs off the UI thread.
     */
    static String enable(Context c, Uri treeUri) {
        try {
            c.getContentResolver().takePersistableUriPermission(
                    treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            return "VellaLix couldn't keep access to that folder.";
        }
        String databases;
        try {
            databases = childFolder(c, treeUri, DocumentsContract.getTreeDocumentId(treeUri), DATABASES);
        } catch (Exception e) {
            return "VellaLix couldn't read that folder.";
        }
        if (databases == null) {
            return "That isn't WhatsApp's folder. Pick Android/media/com.whatsapp/WhatsApp.";
        }
        prefs(c).edit()
                .putString("tree", treeUri.toString())
                .putBoolean("enabled", true)
                .remove("problem")
                .apply();
        schedule(c);
        scanNow(c);
        return null;
    }

    /** The document id of the folder called name directly under parentId, or null. */
    static String childFolder(Context c, Uri tree, String parentId, String name) {
        try (Cursor cur = c.getContentResolver().query(
                DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId),
                new String[] {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE
                }, null, null, null)) {
            if (cur == null) throw new IllegalStateException("no listing");
            while (cur.moveToNext()) {
                if (name.equals(cur.getString(1))
                        && DocumentsContract.Document.MIME_TYPE_DIR.equals(cur.getString(2))) {
                    return cur.getString(0);
                }
            }
        }
        return null;
    }

    static void disable(Context c) {
        prefs(c).edit().putBoolean("enabled", false).apply();
        WorkManager wm = WorkManager.getInstance(c);
        wm.cancelUniqueWork(W_PERIODIC);
        wm.cancelUniqueWork(W_NOW);
    }

    /** Arms the periodic catch-up pass; KEEP leaves an armed one as it is. */
    static void schedule(Context c) {
        if (!enabled(c)) return;
        Constraints cons = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest periodic =
                new PeriodicWorkRequest.Builder(WhatsAppWorker.class, 6, TimeUnit.HOURS)
                        .setConstraints(cons)
                        .build();
        WorkManager.getInstance(c)
                .enqueueUniquePeriodicWork(W_PERIODIC, ExistingPeriodicWorkPolicy.KEEP, periodic);
    }

    /** One pass now; KEEP ignores repeats while one is pending or running. */
    static void scanNow(Context c) {
        WorkManager.getInstance(c)
                .enqueueUniqueWork(
                        W_NOW,
                        ExistingWorkPolicy.KEEP,
                        new OneTimeWorkRequest.Builder(WhatsAppWorker.class).build());
    }
}
