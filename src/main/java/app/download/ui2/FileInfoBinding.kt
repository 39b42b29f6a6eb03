/*
 * Binds one FileInfo onto a list-item view that shows its name, thumbnail, quality choices and
 * size or status text. The constructors take 16 views from the array built by mapBindings and
 * clear their tags, then schedule a first bind. setVariable stores the FileInfo and marks it
 * dirty. executeBindings later takes the dirty bits and derives each value's text and visibility
 * from the current FileInfo, including the thumbnail load and the spinner entries. dirtyFlags is
 * the only state shared across threads, and it is read and written only inside synchronized(this).
 */
package app.download.ui2

import com.code.app.R
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import androidx.databinding.adapters.TextViewBindingAdapter
import app.util.AppUtils
import app.ui.dialog.ImageTransitions
import binding.FileListAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.code.app.downloader.model.FileInfo
import reporting.ErrorReporter

/**
 * The private constructor receives the mapped view array, and the public constructor builds that
 * array from the root view.
 */
class FileInfoBinding private constructor(
    bindingComponent: DataBindingComponent?,
    root: View,
    os: Array<Any?>,
) : ViewDataBinding(bindingComponent, root, 0) {

    /**
     * Each view is cast from a fixed index of the mapped array, so the indices must follow the
     * layout's binding order, or construction throws ClassCastException.
     */
    val selectCheckBox = os[11] as CheckBox
    val nameField = os[1] as EditText
    val removeButton = os[5] as ImageButton
    val thumbnailPlay = os[6] as ImageView
    val thumbnail = os[12] as ImageView
    val widthField = os[9] as EditText
    val heightField = os[8] as EditText
    val container = os[7] as LinearLayout
    val qualitySpinner = os[4] as AppCompatSpinner
    val dimensionsText = os[3] as TextView
    val sizeText = os[10] as TextView
    val statusText = os[2] as TextView
    val urlText = os[14] as TextView
    val pathText = os[15] as TextView
    val badge = os[13] as ImageView
    /**
     * Bit 0x1 means a new fileInfo and bit 0x2 a full invalidation; the initial -1 sets every bit
     * until invalidateAll in init replaces it with 0x2.
     */
    var dirtyFlags: Long = -1

    var fileInfo: FileInfo? = null

    constructor(bindingComponent: DataBindingComponent?, root: View) : this(
        bindingComponent,
        root,
        mapBindings(bindingComponent, root, 16, null, null)
    )

    /**
     * Tags are cleared on every bound view before setRootTag ties this binding to the root, and
     * invalidateAll then queues the first bind.
     */
    init {
        M()
        selectCheckBox.tag = null
        nameField.tag = null
        removeButton.tag = null
        thumbnailPlay.tag = null
        thumbnail.tag = null
        (os[0] as LinearLayout).tag = null
        badge.tag = null
        widthField.tag = null
        heightField.tag = null
        container.tag = null
        qualitySpinner.tag = null
        dimensionsText.tag = null
        sizeText.tag = null
        statusText.tag = null
        urlText.tag = null
        pathText.tag = null
        setRootTag(root)
        invalidateAll()
    }

    @Override
    override fun invalidateAll() {
        synchronized(this) {
            // Assigning rather than OR-ing drops bit 0x1, but executeBindings treats either bit as
            // a full rebind.
            dirtyFlags = 0x2L
        }
        requestRebind()
    }

    @Override
    override fun hasPendingBindings(): Boolean {
        synchronized(this) {
            return dirtyFlags != 0L
        }
    }

    @Override
    override fun setVariable(variableId: Int, variable: Any?): Boolean {
        // Any variableId is taken as the FileInfo, and a non-null value of another type throws
        // ClassCastException; the method always returns true.
        this.fileInfo = variable as FileInfo?
        synchronized(this) {
            dirtyFlags = dirtyFlags or 0x1L
        }
        y()
        requestRebind()
        return true
    }

    @Override
    override fun executeBindings() {
        // The flags are read and cleared in one locked step, so a setVariable that runs during the
        // bind sets a bit again and causes another pass.
        val dirty = synchronized(this) {
            val flags = dirtyFlags
            dirtyFlags = 0L
            flags
        }
        val fileInfo = this.fileInfo
        // Bit 0x1 marks a new fileInfo, bit 0x2 a full invalidation
        if ((dirty and 0x3L) == 0L) {
            return
        }

        // With a null fileInfo, every field falls back to false, 0 or null, so the row binds as
        // empty and unfetched.
        val isFetched = fileInfo?.isFetched ?: false
        val qualities = fileInfo?.qualities
        val thumbnailUrl = fileInfo?.thumbnailUrl
        val sizeValue = fileInfo?.sizeValue ?: 0L
        val showDetails = fileInfo?.showDetails ?: false
        val selectedQuality = fileInfo?.selectedQuality ?: 0
        var qualityLabel = fileInfo?.qualityLabel
        val heightValue = fileInfo?.heightValue ?: 0L
        val url = fileInfo?.url
        val path = fileInfo?.path
        val isSelected = fileInfo?.isSelected ?: false
        val fileName = fileInfo?.fileName
        val isBadgeEnabled = fileInfo?.isBadgeEnabled ?: false
        val isQualitySelectable = fileInfo?.isQualitySelectable ?: false
        val fileSize = fileInfo?.fileSize ?: 0L
        val widthValue = fileInfo?.widthValue ?: 0L

        val hasThumbnail = thumbnailUrl != null
        val sizeString = sizeValue.toString()
        val heightString = heightValue.toString()
        val hasFileSize = fileSize > 0L
        val widthString = widthValue.toString()

        var width = 0
        if (!isQualitySelectable) {
            width = fileInfo?.dimensions?.width ?: 0
        }
        // isIconOnly is consulted only when thumbnailUrl is null.
        val isIconOnly = if (!hasThumbnail && fileInfo != null) fileInfo.isIconOnly else false
        // With fileSize 0, isMp4 is read. With fileSize 2048 it is read only if the info is
        // fetched and not quality-selectable, and it is false otherwise.
        val isMp4 = if (!hasFileSize || (isFetched && !isQualitySelectable)) fileInfo?.isMp4 ?: false else false
        val hasBadgeText = if (isBadgeEnabled) !TextUtils.isEmpty(fileInfo?.badgeText) else false
        val hasQualityOptions = if (isQualitySelectable && fileInfo != null) fileInfo.hasQualityOptions else false

        val thumbnailVisible = hasThumbnail || isIconOnly
        val badgeVisible = isBadgeEnabled && hasBadgeText
        val qualityControlsVisible = isQualitySelectable && hasQualityOptions
        val statusVisible = hasFileSize || isMp4

        if (!isQualitySelectable && width <= 0 && fileInfo != null) {
            qualityLabel = fileInfo.qualityLabel
        }
        // The checks run in order: an unfetched info shows "Fetching..." whatever else is set, a
        // selectable one shows an empty string, then "MP4", then the formatted size.
        val status = if (!isFetched) {
            "Fetching..."
        } else if (isQualitySelectable) {
            ""
        } else if (isMp4) {
            "MP4"
        } else {
            AppUtils.formatFileSize(fileInfo?.fileSize ?: fileSize)
        }
        // For example, if the info is not selectable, has no label and its dimensions are 1280 by
        // 720, the text shown is "1280 x 720".
        val dimensionsVisible = !isQualitySelectable && (width > 0 || qualityLabel != null)
        // Without a quality label the dimensions are shown as "width x height"
        val dimensionsString = if (qualityLabel != null) {
            qualityLabel
        } else {
            val dims = fileInfo?.dimensions
            val height = dims?.height ?: 0
            val dimsWidth = dims?.width ?: 0
            "$dimsWidth x $height"
        }

        // The checkbox is written only when its state differs from isSelected.
        if (selectCheckBox.isChecked != isSelected) {
            selectCheckBox.isChecked = isSelected
        }

        TextViewBindingAdapter.setText(nameField, fileName)

        // nameField is editable once a name exists or the info has been fetched
        // With no file info yet the name field binds as an empty, unfetched one.
        val info = fileInfo ?: FileInfo()
        val currentName = info.fileName
        // A non-empty name always enables editing. Otherwise the hint and the enabled state follow
        // isFetched, and input type 0 blocks text entry until the info is fetched.
        if (currentName != null && currentName.length != 0) {
            nameField.isEnabled = true
            nameField.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        } else {
            nameField.hint = if (info.isFetched) {
                nameField.context.getString(2131951834)
            } else {
                nameField.context.getString(2131952102)
            }
            nameField.isEnabled = info.isFetched
            nameField.inputType = if (!info.isFetched) 0 else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }

        // The remove button and the play overlay share visibility with the quality spinner.
        mBindingComponent.getDataBindingUtils().setVisible(removeButton, qualityControlsVisible)
        mBindingComponent.getDataBindingUtils().setVisible(thumbnailPlay, qualityControlsVisible)

        // thumbnail icon or remote image
        val thumb = thumbnail
        // Here info.isIconOnly is used directly, without the thumbnailUrl check applied to
        // isIconOnly above. Any throw from the icon or the Glide load is reported and caught, so
        // the remaining views still bind.
        try {
            if (info.isIconOnly) {
                thumb.setImageResource(2131231063)
                thumb.scaleType = ImageView.ScaleType.CENTER_INSIDE
            } else {
                thumb.scaleType = ImageView.ScaleType.CENTER_CROP
                Glide.with(thumb)
                    .load(info.thumbnailUrl)
                    .transition(ImageTransitions.DEFAULT)
                    .apply(RequestOptions().placeholder(R.color.thumbnail_placeholder).centerCrop())
                    .into(thumb)
            }
        } catch (e: Throwable) {
            ErrorReporter.report()
        }

        // The thumbnail is shown when a URL exists or the info is icon-only.
        mBindingComponent.getDataBindingUtils().setVisible(thumbnail, thumbnailVisible)
        mBindingComponent.getDataBindingUtils().setVisible(badge, badgeVisible)

        TextViewBindingAdapter.setText(widthField, widthString)
        TextViewBindingAdapter.setText(heightField, heightString)

        mBindingComponent.getDataBindingUtils().setVisible(container, showDetails)
        mBindingComponent.getDataBindingUtils().setVisible(qualitySpinner, qualityControlsVisible)

        // qualitySpinner entries: the quality label, or the dimensions label when it is empty
        val spinner = qualitySpinner
        // Each quality becomes a one-key map under "dimen". A null or empty qualityLabel falls
        // back to the dimensions label.
        if (qualities != null && !qualities.isEmpty()) {
            val items = qualities.map { quality ->
                val map = HashMap<String, String?>()
                val label = quality.qualityLabel?.takeIf { it.length > 0 } ?: quality.dimensions?.label
                map["dimen"] = label
                map
            }
            // The spinner's adapter is rebuilt on every bind that has a non-empty list, and it
            // receives selectedQuality as well.
            spinner.adapter = FileListAdapter(
                items,
                arrayOf("dimen"),
                intArrayOf(2131362726),
                selectedQuality,
                spinner.context
            )
            // The selection is applied only within bounds; with 3 qualities, a selectedQuality of
            // 3 or -1 leaves the spinner's default selection.
            if ((selectedQuality >= 0) && (selectedQuality < qualities.size)) {
                spinner.setSelection(selectedQuality)
            }
        }

        TextViewBindingAdapter.setText(dimensionsText, dimensionsString)
        mBindingComponent.getDataBindingUtils().setVisible(dimensionsText, dimensionsVisible)

        // sizeText shows the raw sizeValue number and is visible only with the details container.
        TextViewBindingAdapter.setText(sizeText, sizeString)
        mBindingComponent.getDataBindingUtils().setVisible(sizeText, showDetails)

        TextViewBindingAdapter.setText(statusText, status)
        mBindingComponent.getDataBindingUtils().setVisible(statusText, statusVisible)

        // URL and path text are hidden whenever the value is null.
        TextViewBindingAdapter.setText(urlText, url)
        mBindingComponent.getDataBindingUtils().setVisible(urlText, url != null)

        TextViewBindingAdapter.setText(pathText, path)
        mBindingComponent.getDataBindingUtils().setVisible(pathText, path != null)
    }
}
