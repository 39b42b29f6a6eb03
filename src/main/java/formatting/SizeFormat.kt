package formatting

import app.util.AppUtils
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** The progress and speed texts of a download row. */
object SizeFormat {
    /** At most two decimals with a dot: 1.5 gives "1.5", 2.0 gives "2". */
    @JvmField
    val decimalFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))

    /** A byte count as text, e.g. "1.5 MB". */
    @JvmStatic
    fun formatSize(bytes: Long): String = AppUtils.formatFileSize(bytes)

    /** "downloaded / total", e.g. "1.5 MB / 3.0 MB". */
    @JvmStatic
    fun formatProgress(downloaded: Long, total: Long): String =
        "${AppUtils.formatFileSize(downloaded)} / ${AppUtils.formatFileSize(total)}"
}
