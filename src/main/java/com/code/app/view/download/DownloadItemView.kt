/*
 * Renders one download row and keeps it in step with a DownloadItem. After inflation it caches its
 * child views and sets the progress bar's scale; callers then push updates through separate
 * setters. setDownloadState chooses a tint and a description for each DownloadStatus, and loads a
 * thumbnail once the download is completed. setProgress, setETA and setSpeed refresh the numeric
 * fields; setETA and setSpeed hide their views outside DOWNLOADING. Every setter reads the
 * lateinit view fields, so none may run before onFinishInflate has completed outside edit mode.
 */
package com.code.app.view.download

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.code.app.R
import com.code.app.downloader.model.DownloadStatus
import formatting.SizeFormat
import java.io.FileNotFoundException
import java.util.Locale

/**
 * The only constructor takes an AttributeSet, so this view is built by layout inflation rather
 * than directly in code.
 */
class DownloadItemView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs) {

    private val resources = context.resources
    /**
     * The bar runs from 0 to 1000, so progress shows in steps of 0.1%; setProgress scales by the
     * same value, e.g. a progress of 0.4567 gives 456.
     */
    private val progressMax = 1000

    /**
     * Bound in onFinishInflate; reading any of these before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var progressBar: ProgressBar
    lateinit var tvPercent: TextView
    lateinit var tvDownloaded: TextView
    lateinit var tvDescription: TextView
    lateinit var tvETA: TextView
    lateinit var tvSpeed: TextView
    lateinit var ibDownload: ImageButton
    lateinit var ivThumb: ImageView

    /**
     * Default tint for downloading, paused and unmatched states; its color resource is chosen by
     * the same string test that sets isTwitch.
     */
    private val colorNormal = ColorStateList.valueOf(
        resources.getColor(
            if ("twitch".contains("_kc", false)) R.color.vid_contentNormal
            else R.color.textColorNormal, null
        )
    )
    private val colorAccent =
        ColorStateList.valueOf(resources.getColor(R.color.colorAccent, null))
    private val colorError = ColorStateList.valueOf(resources.getColor(R.color.colorError, null))
    private val colorCompleted =
        ColorStateList.valueOf(resources.getColor(R.color.colorCompleted, null))
    /**
     * Status texts are resolved once per view, so each later state update reuses them.
     */
    private val textErrorGeneric: String = resources.getString(R.string.generic_failure)
    private val textCanceled: String = resources.getString(R.string.status_canceled)
    private val textCompleted: String = resources.getString(R.string.status_completed)
    private val textStopped: String = resources.getString(R.string.status_stopped)
    private val textDownloading: String = resources.getString(R.string.status_downloading)
    private val textPaused: String = resources.getString(R.string.status_paused)
    private val textUnknown: String = resources.getString(R.string.status_unknown)
    /**
     * When true, setDownloadState leaves tvDownloaded's text color unchanged.
     */
    private val isTwitch = "twitch".contains("_kc", false)

    /*Set up the progress bar after the view has been inflated*/
    override fun onFinishInflate() {
        super.onFinishInflate()
        // Layout previews skip the lookups, so in edit mode the view fields stay uninitialized.
        if (isInEditMode)
            return
        progressBar = findViewById(R.id.pb_upload)
        tvPercent = findViewById(R.id.tv_percent)
        tvDownloaded = findViewById(R.id.tv_downloaded)
        tvDescription = findViewById(R.id.tv_upload_description)
        tvETA = findViewById(R.id.tv_ETA)
        tvSpeed = findViewById(R.id.tv_speed)
        ibDownload = findViewById(R.id.ib_download)
        ivThumb = findViewById(R.id.iv_thumb)
        // Must match progressMax, the factor setProgress multiplies by.
        progressBar.max = progressMax
    }

    /*Set the download button and progressbar color for state*/
    fun setDownloadState(downloadItem: DownloadItem) {
        // These defaults apply to DOWNLOADING, PAUSED and any unmatched status; the other branches
        // override the tint.
        var iconTint = colorNormal
        var isSelected = false
        val description: String = when (downloadItem.download.status) {
            DownloadStatus.DOWNLOADING -> {
                // Only DOWNLOADING and PAUSED mark the button selected; every other status leaves
                // it unselected.
                isSelected = true
                textDownloading
            }
            DownloadStatus.PAUSED -> {
                isSelected = true
                textPaused
            }
            DownloadStatus.ERROR -> {
                iconTint = colorError
                val error = downloadItem.download.error
                // The error's own message is checked first, and the cause's message decides only
                // when that is null; a missing error or cause counts as false. For example, an
                // error with the message "write failed" whose cause says "File too large" is not
                // flagged, because the outer message is non-null.
                val isLargeFile =
                    if (error?.message != null) error.message!!.contains("File too large")
                    else error?.cause?.message?.contains("File too large") ?: false
                when {
                    isLargeFile ->
                        context.getString(R.string.store_file_too_large)
                    // This test comes after the size test, so an error that matches both shows the
                    // file-too-large text.
                    error is FileNotFoundException
                            || error?.cause is FileNotFoundException ->
                        context.getString(R.string.failed_file_not_exists_message)
                    else -> textErrorGeneric
                }
            }
            // COMPLETED, CANCELLED and CANCELLING share the accent tint; for COMPLETED, the bar
            // and downloaded text are later recolored with colorCompleted.
            DownloadStatus.COMPLETED -> {
                iconTint = colorAccent
                textCompleted
            }
            DownloadStatus.CANCELLED -> {
                iconTint = colorAccent
                textCanceled
            }
            DownloadStatus.CANCELLING -> {
                iconTint = colorAccent
                textStopped
            }
            // Processing shows the download's own status message, or an empty text when there
            // is none.
            DownloadStatus.PROCESSING -> {
                iconTint = colorAccent
                downloadItem.download.statusMessage.orEmpty()
            }
            else -> {
                textUnknown
            }
        }

        // One tint drives the button and the bar, and its default color drives the description
        // text.
        ibDownload.imageTintList = iconTint
        ibDownload.isSelected = isSelected
        progressBar.progressTintList = iconTint

        if (!isTwitch) tvDownloaded.setTextColor(iconTint)
        val descriptionTextColor = iconTint.defaultColor
        tvDescription.text = description
        tvDescription.setTextColor(descriptionTextColor)
        tvDescription.visibility = View.VISIBLE

        // Only completed downloads load a thumbnail, and an empty or null thumbnail falls back to
        // the file URI; in other states ivThumb keeps whatever it showed before.
        if (downloadItem.download.status == DownloadStatus.COMPLETED)
            Glide.with(this)
                .load(downloadItem.download.thumbnail?.ifEmpty { null } ?: downloadItem.download.fileUri)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(
                    RequestOptions().centerCrop()
                        .placeholder(R.color.colorFileIcon)
                )
                .into(ivThumb)

        // In-progress downloads show a progress string until the downloaded bytes reach the total,
        // then only the total size. Completed downloads show a fixed label. Any other state keeps
        // the previous text.
        when {
            downloadItem.download.isInProgress ->
                if (downloadItem.download.downloadedBytes < downloadItem.download.totalBytes)
                    tvDownloaded.text =
                        SizeFormat.formatProgress(
                            downloadItem.download.downloadedBytes,
                            downloadItem.download.totalBytes
                        )
                else
                    tvDownloaded.text =
                        SizeFormat.formatSize(
                            downloadItem.download.totalBytes
                        )
            downloadItem.download.status == DownloadStatus.COMPLETED -> {
                tvDownloaded.setText(R.string.download_completed_cap)
                // This replaces the accent tint applied above, so a completed item ends with
                // colorCompleted on the bar.
                if (!isTwitch) tvDownloaded.setTextColor(colorCompleted)
                progressBar.progressTintList = colorCompleted
            }
        }
    }

    /**
     * Sets a status message to be updated on the description text view
     */
    fun setDownloadStatusMessage(message: String) {
        // Uses the accent color whatever the current state is; the next setDownloadState call
        // replaces this text.
        val descriptionTextColor = colorAccent.defaultColor
        tvDescription.text = message
        tvDescription.setTextColor(descriptionTextColor)
        tvDescription.visibility = View.VISIBLE
    }

    /*Set ETA using the downloaded item*/
    fun setETA(downloadItem: DownloadItem) {
        // The ETA is shown only while DOWNLOADING; any other status hides it with GONE.
        if (downloadItem.download.status == DownloadStatus.DOWNLOADING) {
            tvETA.text =
                when {
                    // With zero bytes downloaded, the downloading label is shown in place of an
                    // ETA; a negative eta blanks the text.
                    downloadItem.download.downloadedBytes == 0L -> textDownloading
                    downloadItem.download.eta < 0 -> {
                        ""
                    }
                    else -> {
                        // eta is in milliseconds. For example, 3,725,000 ms gives 3725 s: 1 h,
                        // with 125 s left, giving 2 min and 5 s. The text is "ETA 1h 2m" and the
                        // seconds are dropped. 125,000 ms gives "ETA  2m  5s", because %2d pads
                        // each number to two columns.
                        val totalSeconds = (downloadItem.download.eta / 1000).toInt()
                        val hours = totalSeconds / 3600
                        var remainder = totalSeconds - hours * 3600
                        val min = remainder / 60
                        remainder -= min * 60
                        if (hours > 0) {
                            String.format(Locale.US, "ETA %dh %dm", hours, min)
                        } else if (min > 0) {
                            String.format(Locale.US, "ETA %2dm %2ds", min, remainder)
                        } else {
                            String.format(Locale.US, "ETA %ds", remainder)
                        }
                    }
                }
            tvETA.setTextColor(colorAccent.defaultColor)
            // Visibility is read first, so an unchanged view is not set again.
            if (tvETA.visibility != View.VISIBLE)
                tvETA.visibility = View.VISIBLE
        } else {
            if (tvETA.visibility != View.GONE)
                tvETA.visibility = View.GONE
        }
    }

    /*Set progress bar progress and text view for progress percent*/
    fun setProgress(download: DownloadItem) {
        progressBar.progress = (download.download.progress * progressMax).toInt()
        // A negative fraction leaves the percent blank; otherwise the value is truncated, not
        // rounded, e.g. 0.4567 shows "45%".
        tvPercent.text =
            if (((download.download.progress * 100).toInt()) < 0) ""
            else String.format(Locale.US, "%d%%", ((download.download.progress * 100).toInt()))
        // Uses the same size-text rule as the in-progress branch of setDownloadState, but here it
        // applies whatever the status is.
        if (download.download.downloadedBytes < download.download.totalBytes)
            tvDownloaded.text =
                SizeFormat.formatProgress(
                    download.download.downloadedBytes,
                    download.download.totalBytes
                )
        else
            tvDownloaded.text =
                SizeFormat.formatSize(
                    download.download.totalBytes
                )
    }

    /*Sets the speed from the given download item*/
    fun setSpeed(downloadItem: DownloadItem) {
        // Speed is shown only while DOWNLOADING, and a negative speed blanks the text.
        if (downloadItem.download.status == DownloadStatus.DOWNLOADING) {
            tvSpeed.text =
                if (downloadItem.download.speed < 0) ""
                else {
                    val speed = downloadItem.download.speed.toDouble()  // bytes per sec
                    val kbSpeed = speed / 1000   // 1 KB = 1000 bytes
                    val mbSpeed = kbSpeed / 1000   // 1 MB = 1000 KB
                    // Units are decimal. For example, 2,500,000 B/s gives 2.5 and shows in MB/s,
                    // 850,000 shows 850 KB/s and 900 stays in B/s; the number format comes from
                    // SizeFormat.decimalFormat.
                    when {
                        mbSpeed >= 1 -> String.format(Locale.US, "%s MB/s", SizeFormat.decimalFormat.format(mbSpeed))
                        kbSpeed >= 1 -> String.format(Locale.US, "%s KB/s", SizeFormat.decimalFormat.format(kbSpeed))
                        else -> String.format(Locale.US, "%d B/s", downloadItem.download.speed)
                    }
                }
            if (tvSpeed.visibility != View.VISIBLE)
                tvSpeed.visibility = View.VISIBLE
        } else {
            if (tvSpeed.visibility != View.GONE)
                tvSpeed.visibility = View.GONE
        }
    }
}
