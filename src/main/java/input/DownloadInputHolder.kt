package input

import android.view.View

/** Holds the link-input sheet's root view (a DownloadInputView). */
class DownloadInputHolder(@JvmField val view: View)
