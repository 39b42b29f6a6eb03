package tutorial

import com.code.app.view.download.DownloadListFragment
import databinding.TooltipBinding
import model.GuidePage

/** Binds the guide's pages into its tooltip over the downloads list. */
class GuidePageBinder(
    val pages: ArrayList<GuidePage>,
    val tooltip: TooltipBinding,
    val fragment: DownloadListFragment,
)
