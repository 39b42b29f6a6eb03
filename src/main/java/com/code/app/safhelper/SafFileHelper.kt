/*
 * Performs file operations (move, rename, delete, create folder, check existence, build content
 * URIs) with plain java.io first, and when that fails or is not allowed, retries through a Storage
 * Access Framework tree looked up with StorageAccess.forPath. It also drives the folder-access
 * flow. requestAccess stores a pending StorageRequest and the error callback, then shows a dialog
 * or opens the tree picker. onActivityResult persists the granted tree permission and records its
 * root path on the request. launchAccessCheck then reports the outcome once through
 * notifyAndClear. The pending request, requestPath, both callbacks and initialDir are state shared
 * by these steps, so requestAccess, or another setter of pendingRequest and requestPath, has to
 * run before the result arrives.
 */
package com.code.app.safhelper

import access.StorageRequest
import action.ActionCallback
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.UriPermission
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import document.TreeDocument
import entry.DocumentFileEntry
import entry.FileEntry
import entry.LocalFileEntry
import handle.UniversalStorageFile
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.launch
import log.Logger
import paths.StoragePaths
import result.AccessResultCallback
import okio.buffer
import okio.sink
import okio.source
import storage.StorageAccess

/**
 * The context passed to the constructor is used only by exists; every other operation takes its
 * own context argument.
 */
class SafFileHelper(val context: Context) : SafHelper {
    /**
     * Set by requestAccess and read by onActivityResult, launchPicker, launchAccessCheck and
     * showAccessDialog; only clearState resets it, notifyAndClear leaves it in place.
     */
    var pendingRequest: StorageRequest? = null
    /**
     * requestAccess assigns an empty string; showAccessDialog reads it whenever the pending
     * request is absent or not the 10002 kind, so it must be assigned before that call or the
     * lateinit read throws.
     */
    lateinit var requestPath: String

    /**
     * Consumed at most once per outcome by notifyAndClear; errorCallback is set by requestAccess,
     * successCallback by outside code.
     */
    var successCallback: AccessResultCallback? = null
    var errorCallback: ActionCallback? = null

    /** The folder the picker opens at when the request names none. */
    var initialDir: String? = null
    /**
     * Built eagerly by preparePermission or lazily by getPermissionRequester.
     */
    private var permissionRequester: SafPermissionRequester? = null

    /**
     * Both callbacks fire on every outcome. The error callback gets the pending root path, or an
     * empty string when there is none or on failure. Clearing both afterwards means a second
     * call invokes nothing.
     */
    private fun notifyAndClear(success: Boolean) {
        successCallback?.invoke(success)
        errorCallback?.invoke(if (success) pendingRequest?.rootPath ?: "" else "")

        successCallback = null
        errorCallback = null
    }

    override fun moveFile(context: Context, sourcePath: String, targetPath: String): Boolean {
        return moveOrCopy(context, File(sourcePath), File(targetPath))
    }

    override fun onActivityResult(
        activity: AppCompatActivity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        // Code 3930 skips the grant handling entirely and reports whatever access the pending
        // request already has, with callbacks forced to fire.
        if (requestCode == 3930) {
            launchAccessCheck(activity, true)
            return true
        }

        // Returning false when nothing is pending or the code differs lets the caller pass the
        // result on to other handlers.
        // 3929 is the volume access intent of requestStorageAccess.
        val activeReq = pendingRequest ?: return false
        val requestContext = activeReq.context as Context
        val pickerCode = activeReq.requestCode
        // Accepts either the pending request's own code (10002 when it came from requestAccess) or
        // 3929.
        if (requestCode != pickerCode && requestCode != 3929) {
            return false
        }

        // A cancelled or failed result skips the grant steps but still reaches the access check
        // below, so the callbacks fire with false unless access was already held.
        if (resultCode == Activity.RESULT_OK) {
            val uri = data?.data
            // The grant is made persistable so the tree stays usable after the app restarts.
            activity.grantUriPermission(
                activity.packageName,
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            activity.contentResolver.takePersistableUriPermission(
                uri!!,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )

            // A picker-wide request, or one naming no path, has no expected location, so its root
            // is derived from whichever tree the user picked; a request with a path only refreshes
            // its stored permission.
            if (pickerCode == 10002 || (activeReq.path as String).isEmpty()) {
                var foundPath: String? = null
                var targetPermission: UriPermission? = null

                // Only the first persisted permission for the picked tree is looked at
                val permission = requestContext.contentResolver.persistedUriPermissions
                    .sortedBy { !it.isWritePermission }
                    .firstOrNull { it.uri == uri }
                // sortedBy on !isWritePermission puts writable grants first (false sorts before
                // true), so a write grant for the picked URI wins over a read-only one.
                if (permission != null) {
                    val treeUri = DocumentFile.fromTreeUri(requestContext, permission.uri)?.uri
                    val pathSegments = StoragePaths.getPathFromTreeUri(requestContext, treeUri)
                    // Null or empty segments leave both values null, which then overwrite any root
                    // and permission the request held before.
                    if (pathSegments != null && pathSegments.isNotEmpty()) {
                        foundPath = StoragePaths.normalizePath(pathSegments)
                        targetPermission = permission
                    }
                }

                activeReq.rootPath = foundPath
                activeReq.permission = targetPermission
            } else {
                activeReq.refreshPermission()
            }

            // Volume refresh runs on a background thread and is not awaited, so the access check
            // below can run before it finishes.
            thread { StorageAccess.refreshVolumes(requestContext) }
        }
        // Reached for every matching result, so each picker return ends in exactly one access
        // check.
        launchAccessCheck(activity, true)
        return true
    }

    /**
     * The direct rename is tried only for an existing source; any exception is swallowed so the
     * storage access route still gets a chance.
     */
    override fun renameFile(context: Context, sourceFile: File, targetFile: File): Boolean {
        try {
            if (sourceFile.exists() && sourceFile.renameTo(targetFile)) {
                return true
            }
        } catch (e: Throwable) {
        }

        // The root is chosen by the target path but the document is looked up by the source path;
        // a same-folder rename changes only the document name, a cross-folder one becomes
        // moveOrCopy. False when there is no access or no such document.
        val dataRoot = StorageAccess.forPath(context, targetFile.absolutePath)
        if (dataRoot.hasAccess()) {
            val document = dataRoot.findFile(sourceFile.absolutePath)
            if (document != null && document.exists()) {
                return if (sourceFile.parent == targetFile.parent) {
                    document.renameTo(targetFile.name)
                } else {
                    moveOrCopy(context, sourceFile, targetFile)
                }
            }
        }
        return false
    }

    override fun getContentUri(context: Context, filePath: String, forWrite: Boolean): Uri? {
        val dataRoot = StorageAccess.forPath(context, filePath)
        // Matches the app's own Android/data folder anywhere in the path, case-insensitively; such
        // paths get a file URI if the file exists, otherwise null, and never touch the document
        // tree.
        val isAppData = filePath.contains("/Android/data/" + context.packageName, ignoreCase = true)

        if (isAppData) {
            return if (File(filePath).exists()) Uri.fromFile(File(filePath)) else null
        }

        // For reading, the URI is built directly from the tree plus the relative path; for
        // writing, only findFile is used.
        if (!forWrite) {
            val permission = dataRoot.permission as UriPermission?
            if (permission != null) {
                val rootPath = dataRoot.rootPath as String?
                    ?: StoragePaths.getPathFromTreeUri(context, permission.uri)
                    ?: ""

                var document: TreeDocument? = null
                if (filePath.startsWith(rootPath)) {
                    // Example: root "/storage/emulated/0" and path
                    // "/storage/emulated/0/Music/a.mp3" give "/Music/a.mp3"; a trailing slash is
                    // trimmed and a bare "/" becomes empty. Uri.encode then percent-encodes the
                    // slashes too before the result is appended to the tree URI string.
                    var relativePath = filePath.replace(rootPath, "")
                    document = try {
                        if (!relativePath.startsWith("/")) {
                            relativePath = "/$relativePath"
                        }
                        if (relativePath.endsWith("/")) {
                            relativePath = if (relativePath.length != 1) {
                                relativePath.substring(0, relativePath.length - 1)
                            } else {
                                ""
                            }
                        }
                        val treeUri = DocumentFile.fromTreeUri(context, permission.uri)?.uri
                        treeUri?.toString()?.let {
                            DocumentFile.fromTreeUri(context, Uri.parse(it + Uri.encode(relativePath)))
                        }
                    } catch (e: Throwable) {
                        Logger.error()
                        null
                    }
                }

                val uri = document?.uri
                if (uri != null) {
                    return uri
                }
            }
            return dataRoot.findFile(filePath)?.uri
        }

        return dataRoot.findFile(filePath)?.uri
    }

    /**
     * True when the folder already exists or mkdirs succeeds; otherwise it depends on the tree
     * route, which is tried only when access is held.
     */
    override fun makeDirectory(context: Context, folder: File): Boolean {
        if (!folder.exists() && !folder.mkdirs()) {
            val dataRoot = StorageAccess.forPath(context, folder.absolutePath)
            return dataRoot.hasAccess() && dataRoot.createDirectory(folder.absolutePath)
        }
        return true
    }

    override fun deleteFileAtPath(context: Context, filePath: String): Boolean {
        return deleteFile(context, File(filePath))
    }

    /**
     * Always creates a picker-wide request (code 10002, empty path). Without force the picker
     * opens at initialDir; with force the dialog or volume route of requestStorageAccess runs with
     * an empty volume.
     */
    override fun requestAccess(activity: FragmentActivity, forceRequest: Boolean, onError: ActionCallback) {
        errorCallback = onError
        requestPath = ""

        pendingRequest = StorageRequest(10002, activity.applicationContext, requestPath)

        if (!forceRequest) {
            launchPicker(activity, null)
            return
        }
        requestStorageAccess(activity, requestPath)
    }

    override fun makeDirectoryAtPath(context: Context, folder: String): Boolean {
        return makeDirectory(context, File(folder))
    }

    /**
     * A file is deleted directly and a directory recursively; a failed or throwing attempt,
     * including a partly deleted directory, then goes to the tree delete of the same path.
     */
    override fun deleteFile(context: Context, file: File): Boolean {
        try {
            if (file.isFile && file.delete()) {
                return true
            }
            if (file.isDirectory && file.deleteRecursively()) {
                return true
            }
        } catch (e: Throwable) {
        }

        val dataRoot = StorageAccess.forPath(context, file.absolutePath)
        if (dataRoot.hasAccess()) {
            if (dataRoot.findFile(file.absolutePath)?.delete() == true) {
                return true
            }
        }
        return false
    }

    /**
     * True only when the storage root covering the path reports access; plain file permissions are
     * not checked here.
     */
    override fun isInStorage(context: Context, filePath: String): Boolean =
        StorageAccess.forPath(context.applicationContext, filePath).hasAccess()

    override fun getStorageEntry(context: Context, path: String): StorageRequest =
        StorageAccess.forPath(context, path)

    /**
     * App-data paths get a file URI even when no file exists; other paths use an existing document
     * or create one. Null when both fail, and an IOException from creating a plain file
     * propagates.
     */
    @Throws(IOException::class)
    override fun getDocumentFile(context: Context, filePath: String): UniversalStorageFile? {
        if (filePath.contains("/Android/data/" + context.packageName, ignoreCase = true)) {
            return UniversalStorageFile(context, Uri.fromFile(File(filePath)))
        }

        val uri = getContentUri(context, filePath, true) ?: createDocumentFile(context, filePath)
        if (uri != null) {
            return UniversalStorageFile(context, uri)
        }
        return null
    }

    /**
     * Three forms are handled: a "content" prefix is queried for its display name and counts as
     * existing if the cursor has a row; a "file" prefix is checked on disk through its path; a
     * plain path is checked on disk and then in the document tree.
     */
    override fun exists(filePath: String): Boolean {
        if (!filePath.startsWith("content")) {
            if (filePath.startsWith("file")) {
                return File(Uri.parse(filePath).path!!).exists()
            }
            if (!File(filePath).exists()) {
                val dataRoot = StorageAccess.forPath(context, filePath)
                if (!dataRoot.hasAccess()) {
                    return false
                }
                val document = dataRoot.findFile(filePath)
                if (document == null || !document.exists()) {
                    return false
                }
            }
            return true
        }

        // A null cursor and any exception during the query both give false.
        return try {
            val contentUri = Uri.parse(filePath)
            context.contentResolver.query(
                contentUri,
                arrayOf("_display_name"),
                null,
                null,
                null,
            )
                ?.use { it.moveToFirst() } ?: false
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Only the plain file is measured; a missing file gives 0 and the document tree is not
     * consulted.
     */
    override fun getFileLength(filePath: String): Long = File(filePath).length()

    /**
     * Runs in the activity's lifecycleScope, so nothing is reported once that scope is cancelled.
     * Without forceCallback and without access, nothing fires and the callbacks stay set for a
     * later check.
     */
    fun launchAccessCheck(activity: FragmentActivity, forceCallback: Boolean) {
        activity.lifecycleScope.launch {
            val granted = pendingRequest?.hasAccess() == true
            if (granted || forceCallback) {
                notifyAndClear(granted)
            }
        }
    }

    /**
     * Unlike notifyAndClear, this also drops the pending request, so later activity results are
     * passed on instead of handled.
     */
    fun clearState() {
        pendingRequest = null
        successCallback = null
        errorCallback = null
    }

    override fun release() = clearState()

    /**
     * The activity is unused; the path is stored for launchPicker to use when no volume is given.
     */
    override fun setInitialDir(activity: Activity, path: String) {
        initialDir = path
    }

    /**
     * True for an existing writable directory, or when the document tree for the path grants
     * access.
     */
    override fun isFolderAccessible(activity: Activity, path: String): Boolean =
        File(path).let { it.isDirectory && it.canWrite() } || isInStorage(activity, path)

    /** True when the file at [path] can be changed without asking for folder access. */
    fun hasPermission(activity: Activity, path: String): Boolean =
        File(path).let { !it.exists() || it.canWrite() } || isInStorage(activity, path)

    /**
     * Replaces any requester built earlier.
     */
    fun preparePermission() {
        permissionRequester = SafPermissionRequester(this)
    }

    fun getPermissionRequester(): SafPermissionRequester =
        permissionRequester ?: SafPermissionRequester(this).also { permissionRequester = it }

    /** Free bytes on the volume of [path], measured at its nearest existing folder. */
    fun getFreeSpace(path: String): Long {
        // Example: for "/storage/emulated/0/New/sub/f.txt" where only "/storage/emulated/0"
        // exists, the loop climbs to that folder; a path with no existing ancestor ends at null
        // and gives 0.
        var folder: File? = File(path)
        while (folder != null && !folder.exists()) {
            folder = folder.parentFile
        }
        return folder?.usableSpace ?: 0L
    }

    /**
     * Outside app data, a tree with access creates the document. Otherwise parent folders and an
     * empty file are made on disk, and createNewFile throws IOException when the file cannot be
     * created.
     */
    fun createDocumentFile(context: Context, filePath: String): Uri? {
        val dataRoot = StorageAccess.forPath(context, filePath)
        if (!filePath.contains("/Android/data/" + context.packageName, ignoreCase = true) && dataRoot.hasAccess()) {
            return dataRoot.createFileUri(filePath, true)
        }

        val file = File(filePath)
        val parentFile = file.parentFile
        if (parentFile != null && !parentFile.exists()) {
            file.parentFile?.mkdirs()
        }
        if (!file.exists()) {
            file.createNewFile()
        }
        return Uri.fromFile(file)
    }

    /**
     * Tries, in order: rename, a plain file copy or recursive copy, then the document tree route.
     * The source is deleted only after a full copy, and the result is the delete's result.
     */
    fun moveOrCopy(context: Context, sourceFile: File, targetFile: File): Boolean {
        try {
            if (sourceFile.renameTo(targetFile)) {
                return true
            }
        } catch (e: Throwable) {
        }

        // Starts true so a copy done through java.io needs no further checks before the source is
        // deleted.
        var success = true
        var copied = false
        try {
            // copyTo does not overwrite, so an existing target throws; the exception is swallowed
            // and copied stays false, which sends the move to the tree route.
            if (sourceFile.isFile) {
                sourceFile.copyTo(targetFile)
                if (targetFile.exists()) {
                    copied = true
                }
            }
            if (!copied && sourceFile.isDirectory && sourceFile.copyRecursively(targetFile)) {
                copied = true
            }
        } catch (e: Throwable) {
        }

        // Plain file operations failed, go through the storage access framework
        if (!copied) {
            if (sourceFile.isFile) {
                success = copyToDocument(context, sourceFile, targetFile)
            } else {
                val sourcePath = sourceFile.absolutePath
                val targetPath = targetFile.absolutePath
                val filter: (File) -> Boolean = { true }
                // On API 30 and above, for content sources or unreadable folders, children are
                // listed through the document tree; older readable local folders are listed on
                // disk.
                val isAtLeastR = Build.VERSION.SDK_INT >= 30

                var children: ArrayList<FileEntry>?
                if (!sourcePath.startsWith("content:") && !isAtLeastR && File(sourcePath).canRead()) {
                    children = listFilesFiltered(sourcePath, filter)
                } else {
                    // A plain path is mapped with forWrite set, which resolves it through
                    // findFile.
                    val uri = if (sourcePath.startsWith("content:")) {
                        Uri.parse(sourcePath)
                    } else {
                        getContentUri(context, sourcePath, true)
                    }
                    children = null

                    // A URI that is not a tree makes fromTreeUri throw; that is logged and treated
                    // as no tree.
                    val tree = if (uri != null) {
                        try {
                            DocumentFile.fromTreeUri(context, uri)
                        } catch (e: Throwable) {
                            Logger.error()
                            null
                        }
                    } else {
                        null
                    }

                    // Only children the tree reports as readable are kept.
                    if (tree != null) {
                        val documents = tree.listFiles()
                        val documentEntries = ArrayList<DocumentFileEntry>(documents.size)
                        for (document in documents) {
                            documentEntries.add(DocumentFileEntry(document))
                        }
                        val accepted = ArrayList<FileEntry>()
                        for (entry in documentEntries) {
                            entry.document.name
                            if (entry.document.canRead()) {
                                accepted.add(entry)
                            }
                        }
                        children = accepted
                    }

                    // An empty or missing tree listing is retried on disk, which gives null when
                    // the path cannot be listed.
                    if (children == null || children.isEmpty()) {
                        children = listFilesFiltered(sourcePath, filter)
                    }
                }

                // A source that cannot be listed is not copied, so it is kept.
                success = children != null
                // A child directory is moved the same way, with its contents.
                for (child in children ?: ArrayList()) {
                    val childPath = child.getPath(context)

                    // Example: with source "/a/src" and target "/b/dst", child "/a/src/x.txt" maps
                    // to "/b/dst/x.txt".
                    val newPath = childPath.replace(sourcePath, targetPath)
                    val newFile = File(newPath)
                    val created =
                        if (child.isDirectory()) {
                            // Recursion moves the subfolder and deletes it once its own copy
                            // succeeds.
                            moveOrCopy(context, File(childPath), newFile)
                        } else {
                            // Files are always copied through copyToDocument here, after their
                            // parent folder is made.
                            newFile.parentFile?.let { makeDirectory(context, it) }
                            copyToDocument(context, File(childPath), newFile)
                        }

                    // One failed child makes the whole move fail, but the loop goes on, so the
                    // remaining children are still copied.
                    success = created && success
                }
            }
        }

        // A failed copy keeps the source; a complete copy whose source delete fails still returns
        // false.
        return if (success) {
            deleteFile(context, sourceFile)
        } else {
            false
        }
    }

    /**
     * With the documents UI present: on API 29 and above the dialog is shown; below that the
     * volume access intent is started with code 3929. When no volume matches or the intent is
     * null, nothing is started and the callbacks stay set.
     */
    fun requestStorageAccess(activity: FragmentActivity, storageVolume: String) {
        if (DocumentsUi.isAvailable(activity)) {
            if (Build.VERSION.SDK_INT >= 29) {
                showAccessDialog(activity, storageVolume)
                return
            }

            val file = File(storageVolume)
            val storageManager = activity.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            val volume = storageManager.getStorageVolume(file)
            if (volume != null) {
                try {
                    val intent = volume.createAccessIntent(null)
                    if (intent != null) {
                        activity.startActivityForResult(intent, 3929, null)
                        return
                    }
                } catch (e: ActivityNotFoundException) {
                    // Without an activity for the volume intent, the tree picker opens at the same
                    // volume instead.
                    launchPicker(activity, storageVolume)
                } catch (e: Throwable) {
                    Toast.makeText(activity, 2131951868, Toast.LENGTH_LONG).show()
                    Logger.warn()
                }
            }
            return
        }
        showAccessDialog(activity, storageVolume)
    }

    /**
     * Opens the pending request's picker at the volume if it is non-empty, otherwise at
     * initialDir; with no pending request, nothing happens. Failures only show a toast and log,
     * and no callback fires.
     */
    fun launchPicker(activity: Activity, storageVolume: String?) {
        try {
            pendingRequest?.openTree(activity, storageVolume?.takeIf { it.isNotEmpty() } ?: initialDir)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, 2131951887, Toast.LENGTH_LONG).show()
            Logger.warn()
        } catch (e: Throwable) {
            Toast.makeText(activity, 2131951868, Toast.LENGTH_LONG).show()
            Logger.warn()
        }
    }

    /**
     * A location line is added only when there is no pending request or it is not the 10002 kind.
     */
    fun showAccessDialog(activity: FragmentActivity, storageVolume: String) {
        val effectivePendingRequest = pendingRequest

        var locationLabel = ""
        if (effectivePendingRequest == null || effectivePendingRequest.requestCode != 10002) {
            val directory = File(requestPath)
            // A file path is shown by its parent folder.
            val rootPath = if (directory.isDirectory) directory.absolutePath else directory.parent ?: ""

            val storageRoots = StoragePaths.getStorageRoots(activity)
            val externalStoragePath = Environment.getExternalStorageDirectory().absolutePath
            val displayPath =
                if (rootPath.startsWith(externalStoragePath)) {
                    rootPath.replace(externalStoragePath, activity.getString(2131952456))
                } else {
                    val removableStorageName = activity.getString(2131952472)
                    var replaced = rootPath
                    for (root in storageRoots) {
                        if (rootPath.startsWith(root)) {
                            replaced = rootPath.replace(root, removableStorageName)
                        }
                    }
                    replaced
                }

            locationLabel = activity.getString(2131952172, displayPath)
        }

        // Not cancelable, so the dialog closes only through its buttons; the builder's empty
        // listeners only make the buttons appear.
        val builder = AlertDialog.Builder(activity, 2132017165)
            .setTitle(2131952436)
            .setMessage(activity.getString(2131952099) + "\n\n" + locationLabel)
            .setCancelable(false)
            .setPositiveButton(2131951715) { _, _ -> }
            .setNegativeButton(2131951681) { _, _ -> }
        if (!DocumentsUi.isAvailable(activity)) {
            builder.setNeutralButton(2131951724) { _, _ -> }
        }
        val dialog = builder.show()

        // Listeners set on the buttons replace the builder's auto-dismissing ones
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
            // The outcome then arrives through onActivityResult, not from this listener.
            dialog.dismiss()
            launchPicker(activity, storageVolume)
        }

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setOnClickListener {
            // Declining reports failure to both callbacks at once.
            dialog.dismiss()
            notifyAndClear(false)
        }

        if (!DocumentsUi.isAvailable(activity)) {
            // Opens the app details screen of the documents UI package without dismissing, so the
            // dialog is still there when the user returns.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.setOnClickListener {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", "com.android.documentsui", null),
                    )
                )
            }
        }
    }

    companion object {
        /**
         * Writes only through the document tree: a target root without access, or a file URI or
         * stream that cannot be made, yields false without reading the source.
         */
        fun copyToDocument(context: Context, sourceFile: File, targetFile: File): Boolean {
            val dataRoot = StorageAccess.forPath(context, targetFile.absolutePath)
            var copied = false

            val destination =
                if (dataRoot.hasAccess()) {
                    val targetUri = dataRoot.createFileUri(targetFile.absolutePath, false)
                    val output =
                        if (targetUri != null) {
                            (dataRoot.context as Context).contentResolver.openOutputStream(targetUri)
                        } else {
                            null
                        }
                    if (output != null) output.sink().buffer() else null
                } else {
                    null
                }

            if (destination != null) {
                val sourcePath = sourceFile.absolutePath
                val srcStream: InputStream? =
                    if (sourcePath.contains("/Android/data/" + context.packageName, ignoreCase = true)) {
                        FileInputStream(File(sourcePath))
                    } else {
                        try {
                            FileInputStream(File(sourcePath))
                        } catch (e: Throwable) {
                            val srcFile = StorageAccess.forPath(context, sourcePath).findFile(sourcePath)
                            if (srcFile != null) context.contentResolver.openInputStream(srcFile.uri) else null
                        }
                    }

                // writeAll returns the number of bytes copied, and use closes both streams; with
                // no source, the destination is closed and 0 is recorded.
                val written =
                    if (srcStream != null) {
                        srcStream.source().use { input ->
                            destination.use { it.writeAll(input) }
                        }
                    } else {
                        destination.close()
                        0L
                    }

                // Success needs at least one byte written and a target visible on disk, so a
                // zero-byte source gives false.
                if (written > 0L && targetFile.exists()) {
                    copied = true
                }
            }
            return copied
        }

        fun listFilesFiltered(path: String, filter: (File) -> Boolean): ArrayList<FileEntry>? {
            // listFiles returns null for a non-directory or an I/O error, which this method passes
            // on as null; each accepted file is wrapped as a LocalFileEntry.
            val files = File(path).listFiles(FileFilter(filter)) ?: return null

            val entries = ArrayList<FileEntry>(files.size)
            for (file in files) {
                entries.add(LocalFileEntry(file))
            }
            return entries
        }
    }
}
