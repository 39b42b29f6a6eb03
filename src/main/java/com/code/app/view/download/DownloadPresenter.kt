/*
 * Drives the link download sheet from opening to queueing. show inflates the input view, stores
 * the link in urlRef and starts a lookup whose results come back through a DownloadLambda
 * callback; buildFileInfo and updateFileInfo turn the found media into list rows. urlRef is shared
 * with the reload and Download button listeners, which read it at click time, so a new lookup
 * redirects later clicks. The Download path ends in requestPermissionsAndDownload, which secures
 * write access to the folder before enqueue hands each file to the download manager. release
 * closes the dialogs and then drops the held activity, dialog and view.
 */
package com.code.app.view.download

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.bridge.BoundCallback
import app.download.ui.DownloadActionListener
import app.social.SocialInteractor
import com.code.app.R
import com.code.app.downloader.DownloadLambda
import com.code.app.downloader.manager.DownloadManager2
import com.code.app.downloader.model.DownloadData
import com.code.app.downloader.model.FileInfo
import com.code.app.safhelper.SafHelperProvider
import com.code.app.view.main.report.ErrorReporter
import com.code.domain.app.model.MediaFile
import com.google.android.material.bottomsheet.BottomSheetDialog
import dagger.Lazy
import input.DownloadInputHolder
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import java.io.File
import kotlin.jvm.internal.Ref
import media.MediaType
import storage.StorageAccess
import storage.StoragePaths

/** The downloads list's name for the sheet. */
typealias PlaybackController = DownloadPresenter

/**
 * The "download from a link" sheet: shows the link, looks up the files behind it, lists them for
 * the user to pick, name and trim, then queues the chosen ones in the download folder.
 * [lookup] finds the media behind a link (the site's source).
 */
class DownloadPresenter(
    val context: Context,
    val preferences: Lazy<SharedPreferences>,
    val socialInteractor: Lazy<SocialInteractor>,
    val errorReport: ErrorReporter,
    private val downloadManager: DownloadManager2,
    private val lookup: (String) -> io.reactivex.rxjava3.core.Flowable<MediaFile>,
) {
    /**
     * Set by show and cleared by release; PayloadClickListener returns early while it is null.
     */
    var activity: FragmentActivity? = null
    var inputView: DownloadInputView? = null

    /** The input sheet. */
    var dialog: Dialog? = null
    private var loginDialog: Dialog? = null
    /**
     * Only the newest lookup is kept, and fetchUrlInfo disposes the previous one first.
     */
    private var lookupTask: Disposable? = null

    /** The link being looked up; the URL field falls back to it when emptied. */
    private val urlRef = Ref.ObjectRef<String>().apply { element = "" }

    /** Context for texts and toasts: the activity while the sheet is shown. */
    val uiContext: Context
        get() = activity ?: context

    /** The application context (the call form the lookup callbacks use). */
    fun context(): Context = context

    /** The download folder from the settings, the public Download folder by default. */
    val savedPath: String
        get() = preferences.get().getString(context.getString(R.string.key_download_directory), null)
            ?: StoragePaths.defaultDownloadDir().absolutePath

    /** The download folder as shown to the user, with the storage root named. */
    val downloadPath: String
        get() {
            val root = Environment.getExternalStorageDirectory().absolutePath
            // Example: with the storage root at /storage/emulated/0, the folder
            // /storage/emulated/0/Download shows as the internal-storage label followed by
            // /Download. replaceFirst reads the root as a regular expression.
            return if (savedPath.startsWith(root)) savedPath.replaceFirst(root, context.getString(R.string.label_internal_storage)) else savedPath
        }

    /** [show] under the downloads list's name; no [url] opens the sheet empty. */
    fun start(activity: Activity, url: String?, extra: Any?) = show(activity, url.orEmpty(), extra)

    /**
     * Opens the sheet over [activity] and looks [url] up; the reload button looks the field's
     * link up again and the Download button queues the chosen files. [extra] is not read.
     */
    fun show(activity: Activity, url: String, extra: Any?) {
        val host = activity as FragmentActivity
        this.activity = host
        // The layout's root must be a DownloadInputView, or this cast throws.
        val view = LayoutInflater.from(host).inflate(R.layout.view_download_input, null) as DownloadInputView
        inputView = view
        val holder = DownloadInputHolder(view)
        urlRef.element = url
        // The watcher is added before setText, so it also reacts to the initial link.
        view.etDownloadURL.addTextChangedListener(InfoReloadVisibilityWatcher(holder))
        view.etDownloadURL.setText(url)
        // Both buttons get urlRef itself rather than the string, so they see whatever link is
        // current when tapped.
        view.ibInfoReload.setOnClickListener(DownloadActionListener(holder, urlRef, this, 1))
        view.btnDownload.setOnClickListener(PayloadClickListener(this, urlRef, 0))

        dialog = BottomSheetDialog(host).apply {
            setContentView(view)
            // Closing the sheet in any way stops the running lookup; true skips dismissDialogs,
            // which would dismiss this same sheet again.
            setOnDismissListener { stopLookup(true) }
            show()
        }
        // Text that is not a link shows the message without a lookup; an empty link leaves the
        // sheet blank for typing.
        if (isSupportedUrl(url)) {
            showUnsupportedUrl(url)
        } else if (url.isNotEmpty()) {
            fetchUrlInfo(url)
        }
    }

    /**
     * True when [url] is text the lookup cannot take: not empty, yet no web link. Callers show
     * the unsupported-link message for it.
     */
    fun isSupportedUrl(url: String?): Boolean {
        val text = url?.trim() ?: return false
        if (text.isEmpty()) return false
        return !(text.startsWith("http://", true) || text.startsWith("https://", true)) &&
            !Patterns.WEB_URL.matcher(text).matches()
    }

    fun showUnsupportedUrl(url: String?) {
        val view = inputView
        // With no open sheet the message falls back to a toast.
        if (view == null) {
            showToast(R.string.msg_url_not_supported)
            return
        }
        view.findViewById<View>(R.id.pb_loading).visibility = View.GONE
        view.tvErrorMessage.text = uiContext.getString(R.string.msg_url_not_supported) + "\n" + (url ?: "")
        view.tvErrorMessage.visibility = View.VISIBLE
    }

    /** Looks [url] up; DownloadLambda kind 3 lists what is found or shows the error. */
    fun fetchUrlInfo(url: String) {
        val view = inputView ?: return
        lookupTask?.dispose()
        urlRef.element = url
        view.tvErrorMessage.visibility = View.GONE
        view.findViewById<View>(R.id.pb_loading).visibility = View.VISIBLE
        val callback = DownloadLambda(3, this, url)
        // Results move to the main thread because the callback touches views; errors reach the
        // same callback with a null result.
        lookupTask = lookup(url).observeOn(AndroidSchedulers.mainThread()).subscribe(
            { callback.invoke(it, null) },
            { callback.invoke(null, it) },
        )
    }

    /** The list row of one found file; an HLS master playlist's variants become its qualities. */
    fun buildFileInfo(media: MediaFile, url: String): FileInfo {
        val info = FileInfo()
        // Variants without their own URL fall back to the link that was looked up.
        info.url = media.url ?: url
        // With "Allowed hosts" set in Settings, a file on another host is refused by Download.
        info.isBlocked = downloadManager.config.limitHostList.let { !it.isNullOrEmpty() && android.net.Uri.parse(info.url).host?.lowercase() !in it }
        info.source = media.pageUrl ?: url
        // Example: a name of "clip.mp4" with no title gives the title "clip".
        info.title = media.title ?: media.name?.substringBeforeLast('.')
        info.fileName = media.name ?: File(android.net.Uri.parse(info.url).path ?: "").name
        // Images without a thumbnail use their own URL as one; only a missing thumbnail makes the
        // row icon-only.
        info.thumbnailUrl = media.thumbnail ?: if (media.type == MediaType.IMAGE) info.url else null
        info.isVideo = media.isVideo || media.type == MediaType.VIDEO
        info.isAudio = media.type == MediaType.AUDIO
        info.isIconOnly = info.thumbnailUrl == null
        info.duration = media.duration
        info.bitrate = media.bandwidth
        info.qualityLabel = media.resolution
        // Set only when at least one side is known, so dimensions stays null for 0×0 media.
        if (media.width > 0 || media.height > 0) {
            info.dimensions = FileInfo.Dimensions(media.width, media.height)
            info.widthValue = media.width.toLong()
            info.heightValue = media.height.toLong()
        }
        info.error = media.error
        val variants = media.children
        if (media.isMasterFile && !variants.isNullOrEmpty()) {
            // Each variant is built the same way, recursively; marking the row fetched and
            // selectable makes updateFileInfo list it without a header request.
            info.formats = variants.map { buildFileInfo(it, url) }.toMutableList()
            info.isQualitySelectable = true
            info.isFetched = true
        }
        return info
    }

    /**
     * Lists [info]: a file whose size is still unknown is first asked for its headers (name, type,
     * size); the row is added when the answer comes (BoundCallback kind 1), with the error if it failed.
     */
    fun updateFileInfo(info: FileInfo) {
        val onFetched = BoundCallback(1, this, DownloadPresenter::class.java, "onFileInfo", "onFileInfo(Lcom/code/app/downloader/model/FileInfo;)V", 0, 1)
        // Nothing needs asking when the row already has qualities, a known size or an error, so it
        // is listed at once.
        if (info.isQualitySelectable || info.fileSize > 0L || info.error != null) {
            onFetched.invoke(info)
            return
        }
        downloadManager.requestUrl(info.url, info.headers) { headers, length, error ->
            @Suppress("UNCHECKED_CAST")
            val responseHeaders = headers as Map<String, List<String>>? ?: emptyMap()
            if (error != null) {
                // The failed request's error is kept on the row, and the row is still listed.
                info.error = error as Throwable
            } else {
                // Parameters after ';' are dropped: "video/mp4; codecs=avc1" becomes "video/mp4".
                val mime = DownloadManager2.getContentType(responseHeaders).substringBefore(';').trim()
                // The server's Content-Disposition name wins over the one the lookup took from the link.
                val named = responseHeaders.entries.any { (key, values) ->
                    key.equals("Content-Disposition", true) && values.any { it.contains("filename", true) }
                }
                // The name is resolved again from the response when the server names the file, or
                // the current name is empty or has no extension: "watch" is replaced, while
                // "clip.mp4" stays unless a Content-Disposition name is given.
                if (named || info.fileName.isEmpty() || File(info.fileName).extension.isEmpty()) {
                    info.fileName = DownloadManager2.resolveFileName(info.url, responseHeaders)
                    // Only a name from the server also replaces the title.
                    if (named) info.title = File(info.fileName).nameWithoutExtension
                }
                if (info.title == null) info.title = File(info.fileName).nameWithoutExtension
                info.extension = File(info.fileName).extension
                info.mimeType = mime
                // A missing or negative length is stored as 0, so -1 becomes 0.
                info.fileSize = maxOf(length as Long? ?: -1L, 0L)
                info.sizeValue = info.fileSize
                // Flags from the lookup are kept; the MIME type can add video or audio but never
                // remove it.
                info.isVideo = info.isVideo || mime.startsWith("video/")
                info.isAudio = info.isAudio || mime.startsWith("audio/")
            }
            // onFetched runs on the main thread whatever thread requestUrl answers on.
            Handler(Looper.getMainLooper()).post { onFetched.invoke(info) }
        }
    }

    /**
     * Queues [files] into [folder]. Without write access to the folder, access is asked for first
     * (the storage permission, or the folder through the storage access framework).
     */
    fun requestPermissionsAndDownload(files: List<FileInfo>, folder: String, ctx: Context) {
        // The context argument wins when it is a FragmentActivity, else the sheet's activity is
        // used; with neither, the access checks are skipped and the files go straight to enqueue.
        val host = ctx as? FragmentActivity ?: activity
        if (host != null && Build.VERSION.SDK_INT < 29 &&
            ContextCompat.checkSelfPermission(host, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            // Before API 29 the legacy write permission is required; this call returns right after
            // requesting it, so it queues nothing.
            ActivityCompat.requestPermissions(host, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
            return
        }
        val dir = File(folder)
        // mkdirs creates a missing folder as a side effect; the folder counts as writable only if
        // it is a directory afterwards and canWrite is true.
        val writable = (dir.isDirectory || dir.mkdirs()) && dir.canWrite()
        if (host != null && !writable && !StorageAccess.forPath(host, folder).hasAccess()) {
            val helper = SafHelperProvider.create(host)
            (host as? storage.StorageActivity)?.attachHelper(helper)
            helper.setInitialDir(host, folder)
            // A grant counts only when it covers the target folder.
            helper.requestAccess(host, true) {
                if (StorageAccess.forPath(host, folder).hasAccess()) enqueue(files, folder) else showToast(R.string.error_folder_access)
            }
            return
        }
        enqueue(files, folder)
    }

    private fun enqueue(files: List<FileInfo>, folder: String) {
        for (info in files) {
            val data = DownloadData()
            data.url = info.url
            data.title = info.title
            data.fileName = info.fileName
            data.displayName = info.fileName
            data.folderPath = folder
            // The target path joins the folder and the chosen name, and fileName and displayName
            // get the same name.
            data.filePath = File(folder, info.fileName).absolutePath
            // A name without an extension stores null rather than an empty string.
            data.extension = File(info.fileName).extension.ifEmpty { null }
            data.mimeType = info.mimeType
            data.thumbnailUrl = info.thumbnailUrl
            data.pageUrl = info.source
            data.fileSize = info.fileSize
            data.duration = info.duration
            data.bitrate = info.bitrate
            data.headers = info.headers
            data.quality = info.qualityLabel
            data.resolution = info.dimensions?.label
            data.source = info.source
            downloadManager.enqueueDownload(data)
        }
        // One toast covers the whole batch and is shown after every file has been handed over.
        showToast(R.string.msg_download_started)
    }

    fun dismissDialogs() {
        // The login dialog reference is dropped, but dialog stays referenced until release.
        loginDialog?.dismiss()
        loginDialog = null
        dialog?.dismiss()
    }

    /** The site wants a signed-in user for [contentType]: says so in the sheet. */
    fun dialogShowing(contentType: String) {
        val view = inputView ?: return
        view.findViewById<View>(R.id.pb_loading).visibility = View.GONE
        view.tvErrorMessage.text = uiContext.getString(R.string.msg_login_required, contentType)
        view.tvErrorMessage.visibility = View.VISIBLE
    }

    fun showLoginDialog(activity: FragmentActivity, contentType: String) {
        loginDialog?.dismiss()
        // Any earlier login dialog is closed first, so at most one is open.
        loginDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.title_login_required)
            .setMessage(activity.getString(R.string.msg_login_required, contentType))
            .setPositiveButton(android.R.string.ok, null)
            // Sign in opens the link's page in WebSignInFragment, so its cookies serve the retry.
            .setNeutralButton(R.string.title_sign_in) { _, _ ->
                val page = WebSignInFragment().apply { arguments = android.os.Bundle().apply { putString(WebSignInFragment.ARG_URL, urlRef.element) } }
                // urlRef is read when Sign in is tapped, so the page opened is the latest lookup's
                // link; addToBackStack lets Back close it.
                activity.supportFragmentManager.beginTransaction().add(android.R.id.content, page).addToBackStack(null).commit()
            }
            .show()
    }

    fun showToast(res: Int) {
        Toast.makeText(uiContext, res, Toast.LENGTH_SHORT).show()
    }

    /** Stops the lookup; the sheet stays when [keepDialog] is set. */
    fun stopLookup(keepDialog: Boolean) {
        // Works with no lookup running too, since a null task is skipped.
        lookupTask?.dispose()
        lookupTask = null
        inputView?.findViewById<View>(R.id.pb_loading)?.visibility = View.GONE
        if (!keepDialog) dismissDialogs()
    }

    fun release() {
        // The dialogs close before the references are cleared, because dismissDialogs and the
        // dismiss listener still use them.
        stopLookup(false)
        dialog = null
        inputView = null
        activity = null
    }
}

/** The same presenter under the name the lookup callbacks use. */
typealias DownloadInputController = DownloadPresenter
