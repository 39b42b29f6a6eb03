/*
 * Row root layout whose only logic is finding its child row view by id on each access; the
 * property is null when the inflated row lacks that child.
 */
package com.code.app.view.download

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.code.app.R

/** Root of a Downloads list row; holds the [DownloadItemView] and shows the row's selection. */
class DownloadItemViewContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    val downloadItemView: DownloadItemView?
        get() = findViewById(R.id.download_item_view)
}
