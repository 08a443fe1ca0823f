/*
 * Uploads one file described by WorkManager input data, using a single presigned PUT for files up
 * to 20 MiB and a multipart protocol for larger ones. doWork reads the inputs and checks for a
 * session cookie. It then runs putRange or chunked, ensures the parent folder exists, runs the
 * success hooks, and maps each failure to retry, sign-in or give-up. chunked saves the edge host,
 * upload id and finished part etags in SharedPreferences under the work id, so a later run
 * resumes. Its missing parts run on a three-thread pool that shares one AtomicLong byte counter.
 * Both paths read the source through openAt and report through tick, which limits progress posts
 * to one per second.
 */
package org.vellalix.app;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads one file to VellaLix. Small files go through a single presigned
 * PUT. Files over 20 MB use the edge multipart protocol, run a few parts in
 * parallel, persist progress after every part so a retry resumes instead of
 * restarting, and auto-retry failures.
 */
public class UploadWorker extends Worker {

    /**
     * Keys of the input Data. K_SIZE may be absent, and then doWork measures the file itself.
     */
    static final String K_NAME = "name";
    static final String K_URI = "uri";
    static final String K_MIME = "mime";
    static final String K_KEY = "key";
    static final String K_OWNER = "owner";
    static final String K_DONE_KEY = "doneKey";
    static final String K_MEDIA_ID = "mediaId";
    static final String K_DELETE_AFTER = "deleteAfter";
    static final String K_QUIET = "quiet";
    static final String K_SIZE = "size";

    /**
     * Sizes up to and including 20 MiB (20971520 bytes) take the single PUT, and anything larger
     * goes multipart.
     */
    static final long CHUNKED_THRESHOLD = 20L * 1024 * 1024;
    /**
     * Every part except the last is exactly this long; the last holds the remainder, as partLength
     * computes.
     */
    static final long PART_SIZE = 19L * 1024 * 1024;
    /**
     * Attempts per part within one run, separate from WorkManager's run attempts.
     */
    static final int PART_RETRIES = 3;
    /**
     * Thread count of the part pool in chunked.
     */
    static final int PARALLEL_PARTS = 3;

    static final String TAG = "vellalix-upload";

    /** owner:/parent folders already ensured in this process. */
    private static final Set<String> ENSURED =
            Collections.synchronizedSet(new HashSet<String>());

    /**
     * Id of the progress notification. notifId + 1 carries the finished or failed alert for the
     * same file.
     */
    private final int notifId;
    /**
     * Time of the last progress post, guarded by the worker's monitor because tick is
     * synchronized.
     */
    private long lastTick = 0;
    /**
     * Optional owner id, set in doWork before any API call. When it is null, requests carry no
     * owner_id.
     */
    private String owner;

    public UploadWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
        // Masking to 15 bits keeps ids in 10000..42767. For example, a hash whose low bits are
        // 0x2345 (9029) gives 19029.
        notifId = 10000 + (params.getId().hashCode() & 0x7FFF);
    }

    /**
     * WorkManager can ask for this before doWork has posted its own notification. Here the
     * progress value -1 is passed, while doWork starts at 0.
     */
    @Override
    public ForegroundInfo getForegroundInfo() {
        return foreground(title(), -1);
    }

    private String title() {
        String name = getInputData().getString(K_NAME);
        return "Uploading " + (name != null ? name : "file");
    }

    /**
     * On API 29 and up the data-sync service type is declared; older versions use the two-argument
     * constructor.
     */
    private ForegroundInfo foreground(String title, int pct) {
        Notification n = Notif.progress(getApplicationContext(), title, pct, getId());
        if (Build.VERSION.SDK_INT >= 29) {
            return new ForegroundInfo(notifId, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        return new ForegroundInfo(notifId, n);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        Data in = getInputData();
        String name = in.getString(K_NAME);
        String key = in.getString(K_KEY);
        String uriStr = in.getString(K_URI);
        // Missing name, key or uri can never succeed, so the work fails at once without retry.
        if (name == null || key == null || uriStr == null) return Result.failure();
        Uri uri = Uri.parse(uriStr);
        String mime = in.getString(K_MIME);
        if (mime == null || mime.isEmpty()) mime = "application/octet-stream";
        owner = in.getString(K_OWNER);

        // Waiting on the future makes the notification visible before the transfer begins.
        try {
            setForegroundAsync(foreground(title(), 0)).get();
        } catch (Throwable ignored) {
            // The upload still runs without a foreground notification.
        }

        // -1 means not supplied. querySize then returns -1 too if the file cannot be measured,
        // which ends the work.
        long size = in.getLong(K_SIZE, -1);
        if (size < 0) size = querySize(ctx, uri);
        if (size < 0) return giveUp(ctx, in, name, "The file is no longer available.");

        // Multipart state is stored under the WorkManager id, which stays the same across retries
        // of this work, so a retry finds its own saved parts.
        SharedPreferences state = ctx.getSharedPreferences("upload_state", Context.MODE_PRIVATE);
        String stateKey = getId().toString();
        try {
            // Without a session_token cookie nothing is sent, and NotSignedIn routes to the
            // sign-in prompt.
            String cookies = Prefs.cookies(ctx);
            if (cookies == null || !cookies.contains("session_token")) {
                throw new NotSignedIn();
            }
            // Fetches a presigned URL and PUTs every byte from offset 0. The fresh counter only
            // feeds progress.
            if (size <= CHUNKED_THRESHOLD) {
                String url = requestUploadUrl(cookies, key, mime, size);
                AtomicLong sent = new AtomicLong();
                putRange(url, uri, 0, size, mime, size, sent);
            } else {
                chunked(state, stateKey, cookies, uri, key, mime, size);
            }
            // State is cleared only after the bytes are stored, so failures before this point keep
            // the partial multipart record.
            state.edit().remove(stateKey).apply();
            // ensureFolder swallows its own errors, so folder creation cannot turn a finished
            // upload into a failure.
            ensureFolder(cookies, key);
            onSuccess(ctx, in, name);
            return Result.success();
        } catch (NotSignedIn e) {
            return needsSignIn(ctx, name);
        } catch (HttpError e) {
            if (e.code == 401) return needsSignIn(ctx, name);
            if (e.code == 404 || e.code == 410) {
                // Drop the saved multipart state so the retry starts clean.
                state.edit().remove(stateKey).apply();
                return Result.retry();
            }
            // Timeouts, rate limits and server errors retry with the saved state kept, so
            // completed parts are reused. Any other status is final and discards the state.
            if (e.code == 408 || e.code == 429 || e.code >= 500) return Result.retry();
            state.edit().remove(stateKey).apply();
            return giveUp(ctx, in, name, serverMessage(e));
        } catch (IOException e) {
            // Plain network errors retry until the run attempt count passes 60.
            if (getRunAttemptCount() > 60) {
                return giveUp(ctx, in, name, "Network kept failing.");
            }
            return Result.retry();
        } catch (Exception e) {
            state.edit().remove(stateKey).apply();
            return giveUp(ctx, in, name, String.valueOf(e.getMessage()));
        } finally {
            // Runs on every outcome and removes only the progress notification; alerts use other
            // ids and stay.
            Notif.cancel(ctx, notifId);
        }
    }

    // --- chunked (multipart) ---

    private void chunked(SharedPreferences state, String stateKey, String cookies,
                         Uri uri, String key, String mime, long size) throws Exception {
        // Ceiling division. For 52428800 bytes, (52428800 + 19922943) / 19922944 = 3 parts of
        // 19922944, 19922944 and 12582912 bytes.
        int partsTotal = (int) ((size + PART_SIZE - 1) / PART_SIZE);
        // Maps part number to etag. It is concurrent because pool threads add entries while others
        // persist the map.
        Map<Integer, String> done = new ConcurrentHashMap<>();

        String edge;
        String uploadId;
        JSONObject saved = load(state, stateKey);
        // If the part count differs from the saved record, a new multipart upload starts and
        // persist overwrites the record.
        if (saved != null && saved.optInt("parts") == partsTotal) {
            edge = saved.getString("edge");
            uploadId = saved.getString("uploadId");
            JSONObject d = saved.optJSONObject("done");
            if (d != null) {
                JSONArray names = d.names();
                for (int i = 0; names != null && i < names.length(); i++) {
                    String pn = names.getString(i);
                    done.put(Integer.parseInt(pn), d.getString(pn));
                }
            }
        } else {
            String plainUrl = requestUploadUrl(cookies, key, mime, size);
            URL u = new URL(plainUrl);
            edge = u.getProtocol() + "://" + u.getAuthority();
            String path = plainUrl.substring(plainUrl.indexOf("/u/") + 3);
            JSONObject initBody = new JSONObject()
                    .put("parts", partsTotal)
                    .put("content_type", mime);
            String init = http("POST", edge + "/u/" + path + "/init", null,
                    "application/json", initBody.toString());
            uploadId = new JSONObject(init).getString("upload_id");
            // Persisting right after init lets a run that dies before any part finishes still
            // resume with the same upload id.
            persist(state, stateKey, edge, uploadId, partsTotal, done);
        }

        // Progress starts from the bytes of saved parts, so a resumed bar continues where it
        // stopped.
        long alreadySent = 0;
        for (int pn : done.keySet()) alreadySent += partLength(pn, size);
        AtomicLong sent = new AtomicLong(alreadySent);

        ExecutorService pool = Executors.newFixedThreadPool(PARALLEL_PARTS);
        try {
            List<Future<?>> futures = new ArrayList<>();
            // Parts are numbered from 1, and part n starts at (n - 1) * PART_SIZE. Part 3 of the
            // 52428800-byte example therefore starts at 39845888.
            for (int pn = 1; pn <= partsTotal; pn++) {
                if (done.containsKey(pn)) continue;
                final int part = pn;
                futures.add(pool.submit(() -> {
                    IOException last = null;
                    for (int attempt = 0; attempt < PART_RETRIES; attempt++) {
                        // Checked before each attempt so a cancelled work does not start new PUTs.
                        if (isStopped()) throw new IOException("stopped");
                        try {
                            String resp = putRange(
                                    edge + "/u/" + uploadId + "/parts/" + part,
                                    uri, (part - 1) * PART_SIZE,
                                    partLength(part, size), null, size, sent);
                            JSONObject r = new JSONObject(resp);
                            // The server's part_number is used when present, falling back to the
                            // part requested.
                            done.put(r.optInt("part_number", part), r.getString("etag"));
                            // Locking the worker serializes persist calls from pool threads; tick
                            // uses the same monitor.
                            synchronized (UploadWorker.this) {
                                persist(state, stateKey, edge, uploadId, partsTotal, done);
                            }
                            return null;
                        } catch (HttpError e) {
                            last = e;
                            int c = e.code;
                            // Client errors other than 408 and 429 end this part immediately,
                            // skipping the remaining attempts.
                            if (c < 500 && c != 429 && c != 408) throw e;
                        } catch (IOException e) {
                            last = e;
                        }
                        try {
                            // Backoff doubles per attempt: 2000, 4000, then 8000 ms. An interrupt
                            // from shutdownNow becomes an IOException.
                            Thread.sleep(2000 << attempt);
                        } catch (InterruptedException ie) {
                            throw new IOException("interrupted");
                        }
                    }
                    throw last != null ? last : new IOException("part " + part + " failed");
                }));
            }
            // Futures are awaited in submission order. The first failure is rethrown as an
            // IOException, and an HttpError keeps its own type, so doWork's status handling still
            // applies.
            for (Future<?> f : futures) {
                try {
                    f.get();
                } catch (ExecutionException ex) {
                    Throwable cause = ex.getCause();
                    if (cause instanceof IOException) throw (IOException) cause;
                    throw new IOException(cause);
                }
            }
        } finally {
            // A failed f.get() leaves the loop early. shutdownNow interrupts the remaining parts.
            // Their sleep, Throttle.take or next read then ends in an IOException, while parts
            // already finished stay persisted for the next run. Waiting for them (at most the
            // read timeout) keeps them from saving state or posting progress after this returns.
            pool.shutdownNow();
            pool.awaitTermination(5, TimeUnit.MINUTES);
        }

        // TreeMap orders etags by part number, so complete receives them ascending whatever order
        // the parts finished in.
        JSONArray parts = new JSONArray();
        for (Map.Entry<Integer, String> e : new TreeMap<>(done).entrySet()) {
            parts.put(new JSONObject()
                    .put("part_number", e.getKey())
                    .put("etag", e.getValue()));
        }
        http("POST", edge + "/u/" + uploadId + "/complete", null, "application/json",
                new JSONObject().put("parts", parts).toString());
    }

    /**
     * The last part gets the remainder; part 3 of 52428800 bytes is 52428800 - 39845888 =
     * 12582912.
     */
    private static long partLength(int part, long size) {
        return Math.min(PART_SIZE, size - (part - 1) * PART_SIZE);
    }

    /**
     * A missing or unparsable record returns null, which makes chunked start a new upload.
     */
    private static JSONObject load(SharedPreferences state, String stateKey) {
        String s = state.getString(stateKey, null);
        if (s == null) return null;
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes {"edge","uploadId","parts","done":{"1":etag,...}}. JSON keys are strings, hence
     * String.valueOf here and Integer.parseInt in chunked. commit writes synchronously, so a
     * finished part is on disk before its thread returns.
     */
    private static void persist(SharedPreferences state, String stateKey, String edge,
                                String uploadId, int parts, Map<Integer, String> done)
            throws Exception {
        JSONObject d = new JSONObject();
        for (Map.Entry<Integer, String> e : done.entrySet()) d.put(String.valueOf(e.getKey()), e.getValue());
        state.edit()
                .putString(stateKey, new JSONObject()
                        .put("edge", edge)
                        .put("uploadId", uploadId)
                        .put("parts", parts)
                        .put("done", d)
                        .toString())
                .commit();
    }

    // --- folders + the VellaLix api ---

    private void ensureFolder(String cookies, String key) {
        // Key "/a/b/c.jpg" becomes "a/b/c.jpg" and folder "a/b/". A key with no slash after its
        // first character, such as "c.jpg", returns without a request.
        String k = key.startsWith("/") ? key.substring(1) : key;
        int i = k.lastIndexOf('/');
        if (i <= 0) return;
        String folder = k.substring(0, i + 1);
        // The cache key is "owner:folder", or just the folder without an owner. It is added only
        // after a successful request, so a failed attempt is tried again by the next upload in
        // this process.
        String ck = (owner == null ? "" : owner + ":") + folder;
        if (ENSURED.contains(ck)) return;
        try {
            JSONObject body = new JSONObject().put("path", folder);
            if (owner != null) body.put("owner_id", owner);
            http("POST", "https://cloud-store.example/api/folders", cookies,
                    "application/json", body.toString());
            ENSURED.add(ck);
        } catch (Exception ignored) {
            // Folder creation is best-effort; the file upload goes through.
        }
    }

    /**
     * The response's data.url is the presigned target. It is used either directly for the single
     * PUT or split into edge and path by chunked.
     */
    private String requestUploadUrl(String cookies, String key, String contentType,
                                    long size) throws Exception {
        JSONObject body = new JSONObject()
                .put("key", key)
                .put("contentType", contentType)
                .put("size", size);
        if (owner != null) body.put("owner_id", owner);
        String resp = http("POST", "https://cloud-store.example/api/files", cookies,
                "application/json", body.toString());
        return new JSONObject(resp).getJSONObject("data").getString("url");
    }

    // --- HTTP helpers ---

    static final class HttpError extends IOException {
        /**
         * Holds the status and a never-null body for serverMessage. Being an IOException, it
         * passes through the I/O paths unchanged.
         */
        final int code;
        final String body;
        HttpError(int code, String body) {
            super("HTTP " + code);
            this.code = code;
            this.body = body == null ? "" : body;
        }
    }

    /**
     * A checked exception that is not an IOException, so it never lands in doWork's network retry
     * branch.
     */
    static final class NotSignedIn extends Exception {
    }

    /**
     * Sends an optional UTF-8 body with a fixed length and returns the response body. Cookie and
     * Origin are added only when cookies are given, so the edge calls in chunked go without them.
     */
    static String http(String method, String urlStr, String cookies,
                       String contentType, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(30000);
            c.setReadTimeout(60000);
            c.setRequestProperty("User-Agent", Prefs.USER_AGENT);
            c.setRequestProperty("Accept", "application/json");
            if (cookies != null) {
                c.setRequestProperty("Cookie", cookies);
                c.setRequestProperty("Origin", "https://cloud-store.example");
            }
            if (body != null) {
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                c.setFixedLengthStreamingMode(data.length);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(data);
                }
            }
            // disconnect in finally runs whether readResponse returns or throws.
            return readResponse(c);
        } finally {
            c.disconnect();
        }
    }

    /** PUTs [length] bytes of uri starting at offset to a presigned url. */
    private String putRange(String urlStr, Uri uri, long offset, long length,
                            String contentType, long grandTotal,
                            AtomicLong sent) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        try {
            c.setRequestMethod("PUT");
            c.setDoOutput(true);
            c.setConnectTimeout(30000);
            // A five-minute read timeout, compared with 60 seconds in http.
            c.setReadTimeout(300000);
            // Fixed-length streaming requires exactly length bytes, which the loop below writes.
            c.setFixedLengthStreamingMode(length);
            c.setRequestProperty("User-Agent", Prefs.USER_AGENT);
            if (contentType != null) c.setRequestProperty("Content-Type", contentType);
            // Counts bytes of this attempt only, so the rollback removes just those from the
            // shared counter.
            long written = 0;
            try {
                try (InputStream in = openAt(uri, offset);
                     OutputStream out = c.getOutputStream()) {
                    // With a throttle limit set, 32 KB buffers make each Throttle.take cover a
                    // smaller amount; otherwise 256 KB is used.
                    byte[] buf = new byte[Throttle.limitKBps(getApplicationContext()) > 0
                            ? 32 * 1024 : 256 * 1024];
                    long left = length;
                    while (left > 0) {
                        // Checking both flags lets WorkManager cancellation and pool interruption
                        // end the transfer between reads.
                        if (isStopped() || Thread.currentThread().isInterrupted()) {
                            throw new IOException("stopped");
                        }
                        // Reads never exceed what is left, so the stream is not consumed past this
                        // range.
                        int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                        if (n < 0) throw new IOException("file ended early");
                        try {
                            Throttle.take(getApplicationContext(), n);
                        } catch (InterruptedException e) {
                            throw new IOException("stopped");
                        }
                        out.write(buf, 0, n);
                        left -= n;
                        written += n;
                        // sent is shared by all parts, so tick sees the combined total across
                        // every running part.
                        tick(sent.addAndGet(n), grandTotal);
                    }
                }
                return readResponse(c);
            } catch (IOException e) {
                // For example, a part failing after 5 MB subtracts 5 MB, so the retry's bytes are
                // not counted twice.
                sent.addAndGet(-written); // roll back progress for the retry
                throw e;
            }
        } finally {
            c.disconnect();
        }
    }

    private static String readResponse(HttpURLConnection c) throws IOException {
        int code = c.getResponseCode();
        // The error stream can be null, in which case the body stays "".
        InputStream s = code < 400 ? c.getInputStream() : c.getErrorStream();
        String body = "";
        if (s != null) {
            try (InputStream in = s) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                body = bo.toString("UTF-8");
            }
        }
        // Any status from 300 up becomes an HttpError carrying the body read above.
        if (code >= 300) throw new HttpError(code, body);
        return body;
    }

    private InputStream openAt(Uri uri, long offset) throws IOException {
        Context ctx = getApplicationContext();
        // File URIs open directly and seek through the channel.
        if ("file".equals(uri.getScheme())) {
            FileInputStream fis = new FileInputStream(new File(uri.getPath()));
            fis.getChannel().position(offset);
            return fis;
        }
        // Content URIs first try a seekable file descriptor.
        ParcelFileDescriptor pfd = null;
        try {
            pfd = ctx.getContentResolver()
                    .openFileDescriptor(uri, "r");
            if (pfd != null) {
                FileInputStream fis = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
                fis.getChannel().position(offset);
                return fis;
            }
        } catch (IOException | RuntimeException ignored) {
            // Fall through to a stream that can only skip.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException ignoredClose) {
                }
            }
        }
        // Last resort is a plain stream skipped forward. skip may return 0 before end of file, so
        // one byte is read to make progress, and -1 there means the offset is past the end.
        InputStream in = ctx.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("cannot open " + uri);
        long toSkip = offset;
        while (toSkip > 0) {
            long skipped = in.skip(toSkip);
            if (skipped <= 0) {
                if (in.read() < 0) throw new IOException("file ended early");
                skipped = 1;
            }
            toSkip -= skipped;
        }
        return in;
    }

    // --- progress + results ---

    private synchronized void tick(long sent, long total) {
        // Limits updates to one per second across all part threads.
        long now = System.currentTimeMillis();
        if (now - lastTick < 1000) return;
        lastTick = now;
        // A zero total gives 0 and avoids division by zero. For example, 31457280 of 52428800 sent
        // gives 60.
        int pct = total > 0 ? (int) Math.min(100, sent * 100 / total) : 0;
        setProgressAsync(new Data.Builder()
                .putInt("pct", pct)
                .putLong("sent", sent)
                .putLong("total", total)
                .build());
        Notif.post(getApplicationContext(), notifId,
                Notif.progress(getApplicationContext(), title(), pct, getId()));
    }

    /**
     * Deletes any temp copy and reports doneKey as finished. Items with a mediaId are marked
     * uploaded and get no completion alert. Others get an alert unless quiet is set or completion
     * alerts are off.
     */
    private void onSuccess(Context ctx, Data in, String name) {
        deleteTempIfAny(in);
        long mediaId = in.getLong(K_MEDIA_ID, -1);
        String doneKey = in.getString(K_DONE_KEY);
        if (doneKey != null) WhatsApp.markDone(ctx, doneKey);
        if (mediaId >= 0) {
            Backup.markUploaded(ctx, mediaId);
            return;
        }
        if (!in.getBoolean(K_QUIET, false) && Notif.on(ctx, Notif.KIND_COMPLETE)) {
            Notif.alert(ctx, notifId + 1, "Uploaded to VellaLix", name);
        }
    }

    /**
     * Fixed id 9001 makes waiting uploads share one prompt. The work retries until run attempt 40,
     * then fails.
     */
    private Result needsSignIn(Context ctx, String name) {
        Notif.alert(ctx, 9001, "Sign in to keep uploading",
                "Open VellaLix and sign in. " + name + " will upload "
                        + "automatically after that.");
        return getRunAttemptCount() < 40 ? Result.retry() : Result.failure();
    }

    /**
     * The temp file is deleted even when failure alerts are off. Quiet uploads share id 9102 so
     * their failures collapse into one alert; others use notifId + 1.
     */
    private Result giveUp(Context ctx, Data in, String name, String reason) {
        deleteTempIfAny(in);
        if (!Notif.on(ctx, Notif.KIND_FAILED)) return Result.failure();
        boolean quiet = in.getBoolean(K_QUIET, false);
        if (quiet) {
            Notif.alert(ctx, 9102, "Some backup files couldn't upload", reason);
        } else {
            Notif.alert(ctx, notifId + 1, "Upload failed: " + name, reason);
        }
        return Result.failure();
    }

    /**
     * Deletes only when deleteAfter is set and the URI is a file path; content URIs are never
     * deleted here.
     */
    private static void deleteTempIfAny(Data in) {
        if (!in.getBoolean(K_DELETE_AFTER, false)) return;
        Uri uri = Uri.parse(in.getString(K_URI));
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            new File(uri.getPath()).delete();
        }
    }

    /**
     * Returns the server's "error" field when the body is JSON containing it, otherwise a generic
     * message with the status code.
     */
    private static String serverMessage(HttpError e) {
        try {
            JSONObject o = new JSONObject(e.body);
            if (o.has("error")) return o.getString("error");
        } catch (Exception ignored) {
        }
        return "Server rejected the upload (HTTP " + e.code + ").";
    }

    /**
     * Tries the file length, then OpenableColumns.SIZE, then the descriptor's stat size. Returns
     * -1 for a missing file or when every attempt fails.
     */
    static long querySize(Context ctx, Uri uri) {
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            File f = new File(uri.getPath());
            return f.exists() ? f.length() : -1;
        }
        try (Cursor c = ctx.getContentResolver().query(uri,
                new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getLong(0);
            }
        } catch (Exception ignored) {
        }
        try (ParcelFileDescriptor pfd = ctx.getContentResolver()
                .openFileDescriptor(uri, "r")) {
            if (pfd != null && pfd.getStatSize() >= 0) return pfd.getStatSize();
        } catch (Exception ignored) {
        }
        return -1;
    }
}
