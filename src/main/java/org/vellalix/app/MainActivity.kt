package org.vellalix.app

import android.Manifest
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import android.webkit.CookieManager

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.work.WorkManager

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : FlutterFragmentActivity() {

    private var channel: MethodChannel? = null
    /** A link that opened us before Flutter was listening. */
    private var initialLink: String? = null
    /**
     * This single pending Dart result is shared by the file, photo and folder pickers. Each picker
     * callback answers it at most once and then clears it.
     */
    private var pickResult: MethodChannel.Result? = null
    // Where the next picker's files land, and which account they belong to;
    // read when the picker delivers its result.
    private var pickFolder = Uploads.PHONE_FOLDER
    private var pickOwner: String? = null

    private lateinit var picker: ActivityResultLauncher<Array<String>>
    private var waResult: MethodChannel.Result? = null
    private lateinit var waPicker: ActivityResultLauncher<Uri?>
    private lateinit var mediaPicker: ActivityResultLauncher<PickVisualMediaRequest>
    private lateinit var treePicker: ActivityResultLauncher<Uri?>
    private lateinit var mediaPermissions: ActivityResultLauncher<Array<String>>
    private lateinit var notificationPermission: ActivityResultLauncher<String>
    private var afterMediaGrant: (() -> Unit)? = null
    @Volatile private var updating = false

    /**
     * How many items one photo picker session may hand us: the system
     * picker's own limit clamped to 2..500, or 500 when the system photo
     * picker isn't available.
     */
    private fun photoPickerLimit(): Int = try {
        if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(this)) {
            // PickMultipleVisualMedia needs a limit above 1, so the lower bound is 2. The upper
            // bound of 500 caps very large system limits.
            MediaStore.getPickImagesMaxLimit().coerceIn(2, 500)
        } else {
            500
        }
    } catch (e: Throwable) {
        // Fail soft: a provisioning quirk must not brick the picker
        100
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        picker = registerForActivityResult(
            ActivityResultContracts.OpenMultipleDocuments()
        ) { uris ->
            val queued = enqueueUris(this, uris, pickFolder, pickOwner)
            // Answer first, then clear, so a later callback can't reply to a result that was
            // already answered.
            pickResult?.success(mapOf("queued" to queued))
            pickResult = null
        }
        // The limit is read once, at registration, so it holds for every photo picker launch
        // during this activity's lifetime.
        mediaPicker = registerForActivityResult(
            ActivityResultContracts.PickMultipleVisualMedia(photoPickerLimit())
        ) { uris ->
            val queued = enqueueUris(this, uris, pickFolder, pickOwner)
            pickResult?.success(mapOf("queued" to queued))
            pickResult = null
        }
        treePicker = registerForActivityResult(
            ActivityResultContracts.OpenDocumentTree()
        ) { treeUri ->
            val result = pickResult
            pickResult = null
            if (treeUri == null) {   // cancelled
                result?.success(mapOf("queued" to 0))
                return@registerForActivityResult
            }
            // Listing a big tree takes a while; don't do it on the UI thread
            val folder = pickFolder
            val owner = pickOwner
            Thread {
                var failure: String? = null
                val counts: Pair<Int, Int>? = try {
                    enqueueTree(applicationContext, treeUri, folder, owner)
                } catch (e: Exception) {
                    Log.w("VellaLix", "folder upload failed", e)
                    // The message is "ExceptionName: message", or just the class name when there
                    // is no message.
                    failure = "${e.javaClass.simpleName}${e.message?.let { ": $it" }.orEmpty()}"
                    null
                }
                runOnUiThread {
                    // counts is null only when enqueueTree threw, which means the root itself
                    // couldn't be listed.
                    if (counts == null) result?.error(
                        "FAILED", failure ?: "Couldn't read that folder", null
                    )
                    else result?.success(
                        mapOf("queued" to counts.first, "skipped" to counts.second)
                    )
                }
            }.start()
        }
        waPicker = registerForActivityResult(
            ActivityResultContracts.OpenDocumentTree()
        ) { pickedTree ->
            val result = waResult
            waResult = null
            if (pickedTree == null) {
                result?.success(mapOf("error" to null, "status" to status(applicationContext)))
                return@registerForActivityResult
            }
            // Enabling and the status read run off the UI thread
            Thread {
                val err = WhatsApp.enable(applicationContext, pickedTree)
                val st = status(applicationContext)
                runOnUiThread { result?.success(mapOf("error" to err, "status" to st)) }
            }.start()
        }
        mediaPermissions = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) {
            // The continuation is taken and cleared before it runs, so one permission answer runs
            // it exactly once. That holds whether access was granted or not, and the caller
            // rechecks the permission itself.
            val cont = afterMediaGrant
            afterMediaGrant = null
            cont?.invoke()
        }
        notificationPermission = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { /* allowed or not, the pane reports the truth from here on */ }
        // All launchers are registered before super.onCreate. Registration has to happen before
        // the activity is started, and doing it on every onCreate keeps pending results routed
        // after the activity is recreated.
        super.onCreate(savedInstanceState)
        // A picker opened before the activity was recreated still lands where it was asked to.
        savedInstanceState?.let {
            pickFolder = it.getString("pickFolder", pickFolder)
            pickOwner = it.getString("pickOwner")
        }
        // This is held until Dart asks for it through "getInitialLink", because the channel may
        // not exist yet.
        initialLink = linkFrom(intent)
        // Channels must exist before the worker's first notification
        Notif.channels(this)
        // The notification permission only exists from API 33. Below that, posting needs no
        // runtime grant.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("pickFolder", pickFolder)
        outState.putString("pickOwner", pickOwner)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updating the intent means later getIntent() calls see this link instead of the launch
        // intent.
        setIntent(intent)
        val link = linkFrom(intent) ?: return
        val ch = channel
        // Before the engine is configured, only the newest link is kept; an earlier unread one is
        // replaced.
        if (ch != null) ch.invokeMethod("openLink", link) else initialLink = link
    }

    private fun linkFrom(i: Intent?): String? {
        // Only VIEW intents with an https or vellalix scheme count as links. Anything else yields
        // null and is ignored.
        if (i?.action != Intent.ACTION_VIEW) return null
        val uri = i.data ?: return null
        if (uri.scheme != "https" && uri.scheme != "vellalix") return null
        return uri.toString()
    }

    /** The activity-alias that handles opened links. */
    private fun linkHandler() = ComponentName(this, "org.vellalix.app.LinkHandler")

    override fun onResume() {
        super.onResume()
        // Cookies are saved both on resume and on pause, so the stored copy tracks the WebView
        // session.
        Prefs.saveCookies(this)
        // Reschedule on every app-open so backup keeps running
        if (Backup.enabled(this)) {
            // Scheduling runs off the UI thread, on every resume that finds backup enabled.
            Thread { Backup.schedule(applicationContext) }.start()
        }
        // Same for WhatsApp's catch-up pass.
        if (WhatsApp.enabled(this)) {
            Thread { WhatsApp.schedule(applicationContext) }.start()
        }
    }

    override fun onPause() {
        Prefs.saveCookies(this)
        super.onPause()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger, "org.vellalix/engine"
        ).also { it.setMethodCallHandler { call, result -> handle(call, result) } }
    }

    private fun handle(call: MethodCall, result: MethodChannel.Result) {
        val ctx = applicationContext
        when (call.method) {
            // Backup permission → scheduling. Access is requested
            // explicitly here so denial surfaces as a clean error back in
            // Dart.
            "enableBackup" -> {
                // A missing wifiOnly argument defaults to true, and a missing includeExisting
                // defaults to false.
                val wifiOnly = call.argument<Boolean>("wifiOnly") ?: true
                val includeExisting = call.argument<Boolean>("includeExisting") ?: false
                requestMediaAccess {
                    if (!Backup.hasPermission(ctx)) {
                        result.error(
                            "PERMISSION_DENIED",
                            "Photo/video access was not granted",
                            null
                        )
                    } else {
                        // Enabling and the first scan run on a worker thread
                        Thread {
                            // The first scan runs right after enabling, so the status returned to
                            // Dart already reflects it.
                            Backup.enable(ctx, wifiOnly, includeExisting)
                            Backup.scanNow(ctx)
                            val st = status(ctx)
                            runOnUiThread { result.success(st) }
                        }.start()
                    }
                }
            }
            "disableBackup" -> {
                Backup.disable(ctx)
                result.success(status(ctx))
            }
            // Turns the link-handling activity-alias on or off
            "setOpenLinks" -> {
                packageManager.setComponentEnabledSetting(
                    linkHandler(),
                    if (call.argument<Boolean>("on") ?: true)
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP,
                )
                result.success(null)
            }
            "getOpenLinks" -> {
                val state = packageManager.getComponentEnabledSetting(linkHandler())
                // Only an explicit DISABLED reads as off; the manifest default state counts as on.
                result.success(state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
            }
            "setSettings" -> {
                // Each key is optional. An absent key leaves that setting unchanged, so Dart can
                // send only what changed.
                call.argument<Boolean>("wifiOnly")?.let { Backup.setWifiOnly(ctx, it) }
                call.argument<Boolean>("monthSubfolders")?.let { Backup.setMonthSubfolders(ctx, it) }
                call.argument<Boolean>("includeVideos")?.let { Backup.setIncludeVideos(ctx, it) }
                call.argument<String>("folder")?.let { Backup.setFolder(ctx, it) }
                call.argument<Boolean>("whatsAppMedia")?.let { WhatsApp.setIncludeMedia(ctx, it) }
                call.argument<Int>("uploadLimit")?.let { Throttle.setLimitKBps(ctx, it) }
                // Only keys we know, with actual booleans: a typo'd Dart key
                // can never write garbage into the toggle store.
                call.argument<Map<String, Any>>("notify")?.forEach { (kind, on) ->
                    if (kind in Notif.KINDS && on is Boolean) Notif.set(ctx, kind, on)
                }
                result.success(status(ctx))
            }
            "getStatus" -> result.success(status(ctx))
            // Opens the system folder picker for WhatsApp's folder; one at a time
            "enableWhatsApp" -> {
                // Only one WhatsApp folder picker may be open at a time. A second request is
                // refused rather than replacing the first caller's result.
                if (waResult != null) {
                    result.error("BUSY", "A picker is already open", null)
                    return
                }
                waResult = result
                waPicker.launch(WhatsApp.initialPickerUri())
            }
            "disableWhatsApp" -> {
                WhatsApp.disable(ctx)
                result.success(status(ctx))
            }
            "whatsAppNow" -> {
                WhatsApp.scanNow(ctx)
                result.success(status(ctx))
            }
            "pickAndUpload" -> {
                // A second multi-select launch would invalidate the first
                // caller's result; settle any unanswered one before replacing
                pickResult?.let { try { it.success(mapOf("queued" to 0)) } catch (e: Exception) {} }
                // The folder defaults to "From phone". owner may be null.
                pickFolder = call.argument<String>("folder") ?: Uploads.PHONE_FOLDER
                pickOwner = call.argument<String>("owner")
                pickResult = result
                picker.launch(arrayOf("*/*"))
            }
            // Opens the system photo picker for photos and videos, falling
            // back to the file picker with an image/video filter. Any
            // failure still answers Dart, so the call never stays pending.
            "pickPhotosAndUpload" -> {
                // As with "pickAndUpload", the unanswered earlier call is settled with zero queued
                // before its slot is taken.
                pickResult?.let { try { it.success(mapOf("queued" to 0)) } catch (e: Exception) {} }
                pickFolder = call.argument<String>("folder") ?: Uploads.PHONE_FOLDER
                pickOwner = call.argument<String>("owner")
                pickResult = result
                try {
                    mediaPicker.launch(
                        PickVisualMediaRequest(
                            ActivityResultContracts.PickVisualMedia.ImageAndVideo
                        )
                    )
                } catch (e: Exception) {
                    Log.w("VellaLix", "photo picker failed, using the file picker", e)
                    try {
                        // The fallback shares the photo picker's route: its callback answers
                        // pickResult with the queued count.
                        picker.launch(arrayOf("image/*", "video/*"))
                    } catch (e2: Exception) {
                        // Cleared so a later picker callback won't answer a result that was
                        // already answered with an error here.
                        pickResult = null
                        result.error("FAILED", "${e2.javaClass.simpleName}${e2.message?.let { ": $it" }.orEmpty()}", null)
                    }
                }
            }
            // Opens the system folder picker; its files are queued in the
            // background once one is chosen.
            "pickFolderAndUpload" -> {
                pickResult?.let { try { it.success(mapOf("queued" to 0)) } catch (e: Exception) {} }
                // Here the default folder is empty. enqueueTree drops empty segments, so the tree
                // lands under just its own name.
                pickFolder = call.argument<String>("folder") ?: ""
                pickOwner = call.argument<String>("owner")
                pickResult = result
                // A null starting location lets the system choose where the folder picker opens.
                treePicker.launch(null)
            }
            "cancelAll" -> { Uploads.cancelAll(ctx); result.success(null) }
            // Hands over the link that launched the app, once
            "getInitialLink" -> { result.success(initialLink); initialLink = null }
            "saveToDownloads" -> {
                val url = call.argument<String>("url")
                val name = Prefs.safeName(call.argument<String>("name"))
                // Only https URLs are handed to DownloadManager. Anything else, or a missing URL,
                // is answered with BAD_URL.
                if (url == null || !url.startsWith("https://")) {
                    result.error("BAD_URL", "An https URL is required", null)
                    return
                }
                val req = DownloadManager.Request(Uri.parse(url))
                    .setTitle(name)
                    .setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    )
                    .setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, "VellaLix/$name"
                    )
                val mgr = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // The returned id is the key that "cancelDownload", "openDownload" and
                // "downloadStatus" take.
                result.success(mgr.enqueue(req)) // a download id the panel tracks
            }
            "cancelDownload" -> {
                // A missing id becomes 0.
                val id = call.argument<Number>("id")?.toLong() ?: 0L
                (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).remove(id)
                result.success(null)
            }
            "openDownload" -> {
                val id = call.argument<Number>("id")?.toLong() ?: 0L
                val mgr = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val uri = mgr.getUriForDownloadedFile(id)
                if (uri == null) {
                    result.success(false)
                } else {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, mgr.getMimeTypeForDownloadedFile(id) ?: "*/*")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                or Intent.FLAG_ACTIVITY_NEW_TASK))
                        result.success(true)
                    } catch (e: Exception) { result.success(false) }
                }
            }
            // State and byte progress for the given download ids
            "downloadStatus" -> {
                // Dart integers may arrive as Integer or Long, so they are read as Number and
                // widened.
                val ids = call.argument<List<Number>>("ids")?.map { it.toLong() } ?: emptyList()
                val out = HashMap<String, Any>()
                // No ids means no query is made, and an empty map is returned.
                if (ids.isNotEmpty()) {
                    val mgr = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    mgr.query(DownloadManager.Query().setFilterById(*ids.toLongArray()))
                        ?.use { c ->
                            while (c.moveToNext()) {
                                val id = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
                                // STATUS_RUNNING, and any other unlisted status, maps to
                                // "running".
                                val state = when (c.getInt(
                                    c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                                    DownloadManager.STATUS_SUCCESSFUL -> "done"
                                    DownloadManager.STATUS_FAILED -> "failed"
                                    DownloadManager.STATUS_PAUSED -> "paused"
                                    DownloadManager.STATUS_PENDING -> "waiting"
                                    else -> "running"
                                }
                                // Keys are the ids as strings. An id the system no longer knows is
                                // simply missing from the map.
                                out[id.toString()] = mapOf(
                                    "state" to state,
                                    "received" to c.getLong(c.getColumnIndexOrThrow(
                                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
                                    "total" to c.getLong(c.getColumnIndexOrThrow(
                                        DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
                                )
                            }
                        }
                }
                result.success(out)
            }
            // Platform half of a self-update: streams the APK to cache with
            // live progress back to the panel's bar, then hands the file to
            // the system installer.
            "installUpdate" -> installUpdate(call.argument<String>("url"), result)
            "openNotificationSettings" -> {
                // Per-app notification settings exist from API 26. Earlier versions open the app
                // details page instead.
                val intent = if (Build.VERSION.SDK_INT >= 26) {
                    Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName)
                } else {
                    Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")
                    )
                }
                startActivity(intent)
                result.success(null)
            }
            // Hands Dart the saved session cookie, or null when it holds no
            // session token.
            "syncSession" -> {
                Prefs.saveCookies(ctx)
                val cookie = Prefs.cookies(ctx)
                result.success(mapOf(
                    "cookie" to if (cookie != null && cookie.contains("session_token")) cookie
                    else null
                ))
            }
            // Forget everything on this device: stop uploads, backup and
            // WhatsApp backup, clear the stored session, and wipe the
            // WebView cookie jar
            "signOut" -> {
                Uploads.cancelAll(ctx)
                Backup.disable(ctx)
                WhatsApp.disable(ctx)
                // This removes the saved cookie copy that "syncSession" reads back.
                Prefs.get(ctx).edit().remove("cookies").apply()
                val cm = CookieManager.getInstance()
                // Flushing after the removal completes persists the empty jar to disk.
                cm.removeAllCookies { cm.flush() }
                result.success(null)
            }
            // The OS-configured proxy as host:port, or null when none is set
            "getProxy" -> {
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val p = cm.getDefaultProxy()
                val proxy = if (p != null && !p.host.isNullOrEmpty() && p.port > 0)
                    "${p.host}:${p.port}" else null
                result.success(proxy)
            }
            else -> result.notImplemented()
        }
    }

    private fun installUpdate(url: String?, result: MethodChannel.Result) {
        // Updates are only fetched from the update host
        if (url == null || !url.startsWith("https://updates.example/")) {
            result.error("BAD_URL", "Updates only come from updates.example", null)
            return
        }
        // "Install unknown apps" is a per-app grant: without it the
        // installer never appears, so send the user to the toggle
        if (Build.VERSION.SDK_INT >= 26 &&
            !packageManager.canRequestPackageInstalls()) {
            startActivity(
                Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")
                )
            )
            result.success("needs_permission")
            return
        }
        // updating is set and checked here on the UI thread and reset on it later. @Volatile keeps
        // the value visible across threads.
        if (updating) {
            result.error("BUSY", "The update is already downloading", null)
            return
        }
        updating = true
        // The file name is fixed, so each update overwrites the previous download.
        val file = File(cacheDir, "updates").apply { mkdirs() }
            .let { File(it, "VellaLix-update.apk") }
        Thread {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(url).openConnection() as HttpURLConnection
                conn.setRequestProperty("User-Agent", Prefs.USER_AGENT)
                conn.connectTimeout = 30000
                conn.readTimeout = 60000
                // Any status other than 200 fails the update, and the catch deletes the partial
                // file.
                if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
                // This is -1 when the server sends no length; progress is then reported as -1.
                val total = conn.getContentLengthLong()
                var done = 0L
                var lastPct = -1
                conn.inputStream.use { input ->
                    file.outputStream().use { out ->
                        val buf = ByteArray(65536)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            // For example, 5,242,880 of 20,971,520 bytes gives 25. Posting only on
                            // a change caps progress messages at about 101.
                            val pct = if (total > 0) (done * 100 / total).toInt() else -1
                            if (pct != lastPct) {
                                lastPct = pct
                                runOnUiThread { channel?.invokeMethod("updateProgress", pct) }
                            }
                        }
                    }
                }
                conn.disconnect()
                // A truncated file must never reach the installer
                if (total > 0 && done != total) throw IOException("Download was cut off")
                // This throws when no FileProvider serves this authority for the cache path. The
                // catch then reports FAILED and deletes the file.
                val uri = FileProvider.getUriForFile(
                    this, "$packageName.fileprovider", file
                )
                val install = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                runOnUiThread {
                    // The flag is cleared before the installer opens, so a retry is possible if
                    // the user backs out.
                    updating = false
                    startActivity(install)
                    result.success("installing")
                }
            } catch (e: Exception) {
                conn?.disconnect()
                // Deleted on any failure, so a partial APK never lingers for a later install.
                file.delete()
                runOnUiThread {
                    updating = false
                    result.error("FAILED", e.message ?: "Download failed", null)
                }
            }
        }.start()
    }

    /** Runs [then] at once if media access is granted, else after the permission dialog is answered */
    private fun requestMediaAccess(then: () -> Unit) {
        // If access is already granted, the continuation runs at once and no dialog is shown.
        if (Backup.hasPermission(this)) { then(); return }
        // One dialog serves every call made while it is open; each call's continuation runs on
        // its answer.
        val earlier = afterMediaGrant
        afterMediaGrant = if (earlier == null) then else ({ earlier(); then() })
        if (earlier == null) mediaPermissions.launch(Backup.requiredPermissions())
    }

    companion object {
        /**
         * Blocks until WorkManager returns the tagged work list.
         */
        fun status(c: Context): Map<String, Any?> {
            val active = ArrayList<Map<String, Any?>>()
            try {
                val infos = WorkManager.getInstance(c)
                    .getWorkInfosByTag(UploadWorker.TAG).get()
                for (info in infos) {
                    // Finished work is left out. The display name comes from a "name:" tag, or
                    // "Upload" when there is none.
                    if (!info.state.isFinished) active += mapOf(
                        "id" to info.id.toString(),
                        "name" to (info.tags.firstOrNull { it.startsWith("name:") }
                            ?.removePrefix("name:") ?: "Upload"),
                        "state" to info.state.name,
                        "pct" to info.progress.getInt("pct", 0),
                    )
                }
            } catch (e: Exception) { /* reported as an empty list, not a crash */ }
            return mapOf(
                "platform" to "android",
                "backupEnabled" to Backup.enabled(c),
                "wifiOnly" to Backup.wifiOnly(c),
                "uploadLimit" to Throttle.limitKBps(c),
                "folder" to Backup.folder(c),
                "defaultFolder" to Backup.DEFAULT_FOLDER,
                "monthSubfolders" to Backup.monthSubfolders(c),
                "includeVideos" to Backup.includeVideos(c),
                "photoAccess" to Backup.hasPermission(c),
                "notify" to Notif.KINDS.associateWith { Notif.on(c, it) },
                "notificationsAllowed" to Notif.allowed(c),
                "backedUp" to Backup.uploadedCount(c),
                "signedIn" to Prefs.signedIn(c),
                "transfers" to active,
                "whatsApp" to mapOf(
                    "enabled" to WhatsApp.enabled(c),
                    "includeMedia" to WhatsApp.includeMedia(c),
                    "lastChatBackup" to WhatsApp.lastChatBackup(c),
                    "lastScan" to WhatsApp.lastScan(c),
                    "mediaFiles" to WhatsApp.mediaCount(c),
                    "problem" to WhatsApp.problem(c),
                ),
            )
        }

        /**
         * Queue picked documents to a folder under the named account.
         * Each one gets a persistable read grant where the provider
         * allows it, so the background worker can read it later.
         * Returns how many were queued.
         */
        @JvmStatic
        fun enqueueUris(
            ctx: Context, uris: List<Uri>?, folder: String, owner: String? = null,
        ): Int {
            // A cancelled picker delivers null or an empty list, and either queues nothing.
            if (uris == null) return 0
            var queued = 0
            for (uri in uris) {
                try {
                    ctx.contentResolver.takePersistableUriPermission(
                        uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                } catch (e: SecurityException) {
                    // Some providers refuse persistable grants but still
                    // hand over a readable grant expiring with the
                    // session — enough for this upload.
                }
                Uploads.enqueue(ctx, Uploads.fromUri(ctx, uri).also {
                    it.folder = folder
                    it.owner = owner
                })
                // The count covers every URI handed to Uploads.enqueue, whether or not a
                // persistable grant was obtained.
                queued++
            }
            return queued
        }

        /**
         * Queue every file under a picked folder, mirroring its
         * structure under [dest] plus the picked folder's own name.
         * An unlistable root throws; unlistable subfolders are skipped
         * and counted. Returns (queued, skipped).
         */
        fun enqueueTree(
            ctx: Context, tree: Uri, dest: String, owner: String? = null,
        ): Pair<Int, Int> {
            try {
                ctx.contentResolver.takePersistableUriPermission(
                    tree, Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (e: SecurityException) {
                // Same fallback as enqueueUris: a session-long grant
                // still covers the uploads happening right now
            }
            val rootId = DocumentsContract.getTreeDocumentId(tree)
            val rootUri = DocumentsContract.buildDocumentUriUsingTree(tree, rootId)
            val rootName = queryName(ctx, rootUri) ?: "Folder"
            // Example: dest "/Backups/" with a root named "Camera" (as Prefs.safeName returns it)
            // gives "Backups/Camera". An empty dest gives just "Camera".
            val destPath = listOf(dest.trim('/'), Prefs.safeName(rootName))
                .filter { it.isNotEmpty() }.joinToString("/")
            var queued = 0
            var skipped = 0
            // Iterative depth-first, so deep trees can't overflow the stack
            val stack = ArrayDeque<Pair<String, String>>() // docId, dest path
            stack.add(rootId to destPath)
            while (stack.isNotEmpty()) {
                // Taking from the end makes this LIFO, so subfolders are walked depth-first.
                val (docId, path) = stack.removeLast()
                val childrenUri =
                    DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId)
                try {
                    ctx.contentResolver.query(
                        childrenUri,
                        arrayOf(
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_SIZE,
                        ), null, null, null
                    )?.use { c ->
                        while (c.moveToNext()) {
                            // Column indices follow the projection order above: id, name, MIME
                            // type, size.
                            val id = c.getString(0)
                            val name = c.getString(1) ?: "file"
                            val mime = c.getString(2)
                            // Subfolders are not queued; they are pushed with their sanitised name
                            // appended to the path.
                            if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                                stack.add(id to "$path/${Prefs.safeName(name)}")
                            } else {
                                Uploads.enqueue(ctx, Uploads.Item().also {
                                    it.uri = DocumentsContract.buildDocumentUriUsingTree(tree, id)
                                    it.name = name
                                    it.mime = mime
                                    // A null size becomes -1, meaning unknown.
                                    it.size = if (c.isNull(3)) -1L else c.getLong(3)
                                    it.folder = path
                                    it.owner = owner
                                })
                                queued++
                            }
                        }
                    }
                } catch (e: Exception) {
                    // The root unlistable means a bad pick — surface it.
                    // Deeper folders may be unreadable inside a granted
                    // tree: skip those, don't abort a mostly-good import
                    // over them.
                    if (docId == rootId) throw e
                    skipped++
                    Log.w("VellaLix", "skipped unreadable folder $path", e)
                }
            }
            return queued to skipped
        }

        /**
         * Any failure or missing row yields null, and the caller then names the root "Folder".
         */
        private fun queryName(ctx: Context, doc: Uri): String? = try {
            ctx.contentResolver.query(
                doc, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                null, null, null
            )?.use { if (it.moveToFirst()) it.getString(0) else null }
        } catch (e: Exception) { null }
    }

}
