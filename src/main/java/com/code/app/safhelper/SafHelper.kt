package com.code.app.safhelper

import access.StorageRequest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import handle.UniversalStorageFile
import java.io.File

/**
 * File operations that fall back to the storage access framework where plain File access is not
 * allowed, plus the folder-access request that needs the host activity's results.
 */
interface SafHelper : ActivityResultHandler {
    fun moveFile(context: Context, sourcePath: String, targetPath: String): Boolean

    fun onActivityResult(activity: AppCompatActivity, requestCode: Int, resultCode: Int, data: Intent?): Boolean

    fun renameFile(context: Context, sourceFile: File, targetFile: File): Boolean

    fun getContentUri(context: Context, filePath: String, forWrite: Boolean): Uri?

    fun makeDirectory(context: Context, folder: File): Boolean

    fun deleteFileAtPath(context: Context, filePath: String): Boolean

    /** Asks for folder access; [onResult] gets the granted folder path, or "" when none. */
    fun requestAccess(activity: FragmentActivity, forceRequest: Boolean, onResult: (String) -> Any?)

    fun makeDirectoryAtPath(context: Context, folder: String): Boolean

    fun deleteFile(context: Context, file: File): Boolean

    fun isInStorage(context: Context, filePath: String): Boolean

    fun getStorageEntry(context: Context, path: String): StorageRequest

    fun getDocumentFile(context: Context, filePath: String): UniversalStorageFile?

    fun exists(filePath: String): Boolean

    fun getFileLength(filePath: String): Long

    /** The folder the picker opens at. */
    fun setInitialDir(activity: Activity, path: String)

    /** The settings screen's name for [setInitialDir]. */
    fun setDefaultPath(activity: Activity, path: String) = setInitialDir(activity, path)

    /** True when the folder can be written, directly or through a granted tree. */
    fun isFolderAccessible(activity: Activity, path: String): Boolean

    /** Drops the pending request and its callbacks. */
    fun release()

    override fun handleResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        activity is AppCompatActivity && onActivityResult(activity, requestCode, resultCode, data)

    companion object {
        /** The helper of the access request in progress, released when the main activity ends. */
        var session: SafSession? = null
    }
}

/** Holds the helper whose request is in progress. */
class SafSession(val delegate: SafHelper)

/** The helper as the settings screen names it. */
typealias SafFileWriter = SafHelper
