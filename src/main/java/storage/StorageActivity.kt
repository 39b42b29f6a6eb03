/*
 * Lets an activity register a storage helper that receives its activity results; attachHelper,
 * registerStorageHelper and the StorageHelperHost alias are other names for the same call.
 */
package storage

import com.code.app.safhelper.ActivityResultHandler

/** An activity that passes its results to a registered storage helper first. */
interface StorageActivity {
    fun setResultHandler(handler: ActivityResultHandler?)

    /** Registers the helper as this activity's result handler. */
    fun attachHelper(helper: ActivityResultHandler?) = setResultHandler(helper)

    fun registerStorageHelper(helper: ActivityResultHandler?) = setResultHandler(helper)
}

typealias StorageHelperHost = StorageActivity
