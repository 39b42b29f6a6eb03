/*
 * One class serves two list callbacks chosen by kind. Kind 8 runs a selection action. Every other
 * kind clears the url field once its lookup has queued.
 */
package listener

import android.view.View
import com.code.app.view.download.DownloadListFragment
import downloads.DownloadAction

/**
 * Callbacks of the downloads list, chosen by [kind]. 8 runs a confirmed selection action and ends
 * the selection mode; 0 (made with a url) runs when the link lookup started from the list's url
 * field has queued its downloads, and clears the field.
 */
class FragmentActionListener private constructor(
    val kind: Int,
    val fragment: DownloadListFragment,
    val arg: Any?,
) : View.OnClickListener, () -> Unit {

    /**
     * The url form always makes kind 0.
     */
    constructor(fragment: DownloadListFragment, url: String?) : this(0, fragment, url)

    /**
     * invoke takes the url branch for any kind but 8, so only kind 8 runs the action.
     */
    constructor(kind: Int, fragment: DownloadListFragment, action: DownloadAction) : this(kind, fragment, action as Any)

    override fun onClick(v: View?) = invoke()

    override fun invoke() {
        when (kind) {
            8 -> {
                (arg as DownloadAction).run(fragment)
                // actionMode is null outside selection mode. Finishing it after the action ends
                // that mode.
                fragment.actionMode?.finish()
            }
            else -> {
                // A detached fragment must not touch binding, so the call returns early.
                if (fragment.context == null) return
                val field = fragment.binding.etUrl
                // The field is cleared only if it still holds the looked-up url, so text typed
                // since then stays.
                if (field.text.toString() == arg) field.setText("")
            }
        }
    }
}
