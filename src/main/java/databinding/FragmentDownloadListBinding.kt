package databinding

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.code.app.view.custom.RefreshLayout

/** Views of layout/fragment_download_list (the Downloads tab), bound by the fragment. */
class FragmentDownloadListBinding(
    @JvmField val root: CoordinatorLayout,
    @JvmField val actionButton: Button,
    /** The link input box. */
    @JvmField val etUrl: EditText,
    @JvmField val emptyLayout: LayoutEmptyMessageBinding,
    @JvmField val recyclerView: RecyclerView,
    @JvmField val rewardAnimation: LottieAnimationView,
    @JvmField val refreshLayout: RefreshLayout,
    @JvmField val brandContainer: LinearLayout,
    @JvmField val toolbar: Toolbar,
    @JvmField val rewardLabel: TextView,
    @JvmField val freeSpaceText: TextView,
    /** The download folder's path. */
    @JvmField val storagePathText: TextView,
    @JvmField val lowSpaceWarning: TextView,
    @JvmField val summaryText: TextView,
    @JvmField val primaryActionText: TextView,
    @JvmField val secondaryActionText: TextView,
    @JvmField val footerLayout: LinearLayout,
) {
    /** The message view of the empty-list include. */
    @JvmField
    val tvEmptyMessage: TextView = emptyLayout.emptyView.messageView

    /** [rewardAnimation] under the name DownloadListAction uses. */
    @JvmField
    val rewardButton: LottieAnimationView = rewardAnimation

    /** [etUrl] under the name the clipboard check uses. */
    val urlText: EditText get() = etUrl
}
