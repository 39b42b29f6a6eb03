/*
 * Collects stateless helpers used across the app: cleaning, de-duplicating and guessing file
 * names, formatting sizes and extensions, deciding night mode from the default shared preferences,
 * locating an emoji font provider, checking WebView features, duration arithmetic, hashing and
 * escaping bytes, and loading a playlist into a player. The object has no fields. The only shared
 * state it touches is PlayerManager.mediaCache, which is created on the first HTTP playback and
 * reused afterwards. getDarkModeStatus builds on isNightModeEnabled and isInQuietHours, and
 * saturatedMinus builds on normalizeDuration, so changing either helper changes its caller.
 */
package app.util

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.content.pm.ProviderInfo
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.View
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AppCompatDelegate
import com.code.app.R
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import media.MediaData
import player.MediaCacheConfig
import player.PlayerManager
import prefs.PreferencesProvider
import support.SupportUtils
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.content.res.ResourcesCompat
import androidx.core.provider.FontRequest
import androidx.core.util.Preconditions
import androidx.core.view.ViewCompat
import androidx.emoji2.text.DefaultEmojiCompatConfig
import androidx.emoji2.text.FontRequestEmojiCompatConfig
import androidx.webkit.internal.ConditionallySupportedFeature
import androidx.webkit.internal.WebViewFeatureInternal
import app.downloader.query.RequestInfo
import app.logging.CrashReporter
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.material.shape.CornerTreatment
import com.google.android.material.shape.CutCornerTreatment
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.RoundedCornerTreatment
import com.google.common.collect.Sets
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Deferred
import java.util.concurrent.CancellationException
import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.Normalizer
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.regex.Pattern
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object AppUtils {
    /**
     * Bridges a coroutine Deferred into a Guava ListenableFuture so that callers written against
     * futures can wait on coroutine work.
     */
    fun toListenableFuture(job: Deferred<*>): ListenableFuture<Any?> {
        return CallbackToFutureAdapter.getFuture { completer ->
            job.invokeOnCompletion { error ->
                when (error) {
                    // A null cause means normal completion; cancellation maps to a cancelled
                    // future and any other throwable fails the future with that same error.
                    null -> completer.set(job.getCompleted())
                    is CancellationException -> completer.setCancelled()
                    else -> completer.setException(error)
                }
            }
            "Deferred.asListenableFuture"
        }
    }

    /**
     * Produces a file name from arbitrary text; an empty input yields an empty string rather than
     * a placeholder name.
     */
    fun sanitizeFileName(inputName: String): String {
        var outputName = if (!TextUtils.isEmpty(inputName)) {
            // NFD splits accented letters into a base letter plus combining marks, and the
            // following regex drops the marks, so "café" becomes "cafe".
            Normalizer.normalize(inputName, Normalizer.Form.NFD)
                .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
        } else {
            ""
        }
        // Trimming happens before the replacement below, so a forbidden character at either end
        // leaves a space there: "a/b?" becomes "a b ".
        outputName = outputName.replace("\n", "").trim()
        outputName = outputName.replace("[|?*<\":>+\\[\\]/'#!]".toRegex(), " ")
        // After the replacements, this keeps only letters, marks, digits, punctuation, separators,
        // format characters, surrogates and whitespace, removing symbols and control characters.
        outputName = outputName.replace(
            "[^\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{Cf}\\p{Cs}\\s]".toRegex(),
            ""
        )

        return outputName
    }

    /**
     * Returns null unless a system-installed app offers a content provider for the emoji font
     * action and its signatures can be read.
     */
    fun createDefaultEmojiConfig(context: Context): FontRequestEmojiCompatConfig? {
        val info = when {
            // The API 28 helper reads signing certificates with the newer platform API; older
            // releases use the base helper.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper_API28()
            else -> DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper()
        }
        val pm = context.packageManager
        Preconditions.checkNotNull(pm, "Package manager required to locate emoji font provider")
        val emojiFontProviders = pm.queryIntentContentProviders(
            Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0
        )
        // Only a provider from a system app is accepted
        var preferredProvider: ProviderInfo? = null
        // Takes the first provider whose application carries FLAG_SYSTEM; resolve entries without
        // provider info are skipped.
        for (provider in emojiFontProviders) {
            val candidate = provider.providerInfo ?: continue
            val providerApplicationInfo = candidate.applicationInfo
            if ((providerApplicationInfo != null && (providerApplicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)) {
                preferredProvider = candidate
                break
            }
        }

        var providerInfo: FontRequest? = null
        if (preferredProvider != null) {
            try {
                val providerAuthority = preferredProvider.authority
                val providerPackage = preferredProvider.packageName
                // Signatures are looked up by package name, which throws NameNotFoundException if
                // the package disappeared after the query; that case is logged and yields null
                // below.
                val signatures = info.getSigningSignatures(pm, providerPackage)
                val signaturesList = ArrayList<ByteArray>()
                for (signature in signatures) {
                    signaturesList.add(signature.toByteArray())
                }
                // All of the provider's signatures go in as a single certificate set, wrapped in a
                // one-element list.
                providerInfo = FontRequest(
                    providerAuthority, providerPackage,
                    "emojicompat-emoji-font", listOf(signaturesList)
                )
            } catch (e: PackageManager.NameNotFoundException) {
                Log.wtf("emoji2.text.DefaultEmojiConfig", e)
                providerInfo = null
            }
        }

        return if (providerInfo != null) FontRequestEmojiCompatConfig(context, providerInfo) else null
    }

    /**
     * Type 1 gives cut corners; 0 and every other value give rounded corners.
     */
    fun createForType(type: Int): CornerTreatment {
        return when (type) {
            0 -> RoundedCornerTreatment()
            1 -> CutCornerTreatment()
            else -> RoundedCornerTreatment()
        }
    }


    /**
     * Builds a sibling path that does not collide with an existing file by bumping or adding a
     * "(n)" counter. For example, "/d/a(2).mp4" becomes "/d/a(3).mp4", and "/d/a.mp4" becomes
     * "/d/a(1).mp4".
     */
    fun getUniqueFilePath(fileToDuplicate: String): String {
        var newPath: String
        val file = File(fileToDuplicate)
        val ext: String = file.extension
        val originalName: String = file.nameWithoutExtension
        val openBracket = originalName.lastIndexOf("(")
        val close = originalName.lastIndexOf(")")
        // The counter path is taken only when the last "(" comes before the last ")" in the name
        // without its extension.
        if (openBracket in 0 until close) {
            val countStr =
                kotlin.runCatching { originalName.substring(openBracket + 1, close) }.getOrNull()
            val countNumber: Int? = countStr?.toIntOrNull()
            // Text between the brackets that is not an Int, such as "(v2)", becomes Int.MAX_VALUE
            // and is handled like a name with no counter; a literal "(2147483647)" is handled the
            // same way.
            val intCount = countNumber ?: Int.MAX_VALUE
            if (intCount != Int.MAX_VALUE) {
                val baseName = originalName.substring(0, openBracket)
                // The parent directory is required here: a bare name such as "a(2).mp4" has no
                // parent and the !! throws.
                newPath = File(file.parent!!, baseName + "(" + (intCount + 1) + ")" + "." + ext).absolutePath
            } else {
                val extWithDot = if (ext.isEmpty()) "" else ".$ext"
                if (!extWithDot.isNullOrEmpty()) {
                    // Inserts "(1)" before the extension by replacing every occurrence of ".ext"
                    // in the whole path.
                    newPath = fileToDuplicate.replace(extWithDot, "(1)$extWithDot")
                } else {
                    newPath = "$fileToDuplicate(1)"
                }
            }
        } else {
            val extWithDot = if (ext.isEmpty()) "" else ".$ext"
            if (!extWithDot.isNullOrEmpty()) {
                newPath = fileToDuplicate.replace(extWithDot, "(1)$extWithDot")
            } else {
                newPath = "$fileToDuplicate(1)"
            }
        }

        val newFile = File(newPath)
        // If the candidate exists, recursion keeps bumping the counter, for example "(1)" to
        // "(2)", until a free path is found.
        if (newFile.exists()) {
            // When the candidate resolves to the input file itself, recursing would not change the
            // name, so "(1)" is appended once more instead.
            if (newFile.absolutePath != File(fileToDuplicate).absolutePath) {
                newPath = getUniqueFilePath(newPath)
            } else {
                val extWithDot = if (ext.isEmpty()) "" else ".$ext"
                if (!extWithDot.isNullOrEmpty()) {
                    newPath = newPath.replace(extWithDot, "(1)$extWithDot")
                } else {
                    newPath += "(1)"
                }
            }
        }
        return newPath
    }

    /**
     * Resolves a font resource from the current theme attribute. A null attr throws at the !!. An
     * unset attribute (resource id 0) or a font that fails to load returns null.
     */
    fun loadThemeTypeface(ctx: Context, attr: Int?): Typeface? {
        val array = ctx.theme.obtainStyledAttributes(intArrayOf(attr!!))
        return try {
            val resId = array.getResourceId(0, 0)
            if (resId == 0) {
                return null
            } else {
                try {
                    ResourcesCompat.getFont(ctx, resId)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    null
                }
            }
        } finally {
            // The finally block recycles the TypedArray on every path, including the early null
            // return.
            array.recycle()
        }
    }

    /**
     * Returns a lowercase extension with its dot, such as ".mp4", or an empty string when none is
     * found; it never returns null.
     */
    fun getExtensionWithDot(url: String): String? {
        val ext: String = if (Patterns.WEB_URL.matcher(url).matches()) {
            // MimeTypeMap is tried first for strings that match the web URL pattern; an empty
            // answer falls back to the text after the last dot.
            val ext1 = MimeTypeMap.getFileExtensionFromUrl(url)
            if (ext1 == null || ext1.isEmpty()) {
                getFileExtension(url)
            } else {
                ext1
            }
        } else {
            getFileExtension(url)
        }
        return (if (ext.isNotEmpty()) ".$ext" else ext).lowercase()
    }

    fun getFileExtension(fileName: String): String {
        // Uses the last dot anywhere in the string: "archive.tar.gz" gives "gz", and "README"
        // gives "".
        val dotIndex = fileName.lastIndexOf('.')
        val extension = if (dotIndex >= 0) fileName.substring(dotIndex + 1) else ""
        return extension.lowercase()
    }

    /**
     * Picks the largest unit that reaches 1 and prints one decimal place using powers of 1024. For
     * example, 1536 gives "1.5 KB", 1023 gives "1023 B", and any negative size gives "na".
     */
    fun formatFileSize(size: Long): String {
        if (size < 0) {
            return "na"
        }

        var kiloBytes = size / 1024.0f
        val megaBytes = kiloBytes / 1024.0f
        val gigaBytes = megaBytes / 1024.0f

        return if (gigaBytes >= 1.0f) {
            String.format(Locale.US, "%.1f GB", gigaBytes)
        } else if (megaBytes >= 1.0f) {
            String.format(Locale.US, "%.1f MB", megaBytes)
        } else if (kiloBytes >= 1.0f) {
            String.format(Locale.US, "%.1f KB", kiloBytes)
        } else {
            // Below 1 KB the raw byte count is printed as an integer, without a decimal.
            String.format(Locale.US, "%d B", size)
        }
    }

    /**
     * Returns night mode only when the night-mode preference is on and either the system-schedule
     * preference is off or the current time falls in the quiet-hours window; every other
     * combination returns MODE_NIGHT_NO.
     */
    fun getDarkModeStatus(context: Context): Int {
        val preferences = PreferencesProvider.defaultPreferencesName(context)
        val sharedPreferences =
            context.getSharedPreferences(preferences, Context.MODE_PRIVATE)

        val systemDarkMode = AppUtils.isNightModeEnabled(context)
        val useSystemSchedule =
            sharedPreferences.getBoolean(context.getString(R.string.pref_key_use_system_schedule), false)

        if (systemDarkMode && (!useSystemSchedule || isInQuietHours(context))) {
            return AppCompatDelegate.MODE_NIGHT_YES
        }

        return AppCompatDelegate.MODE_NIGHT_NO
    }

    /**
     * Derives a download file name in three steps: the Content-Disposition header, then the last
     * path segment of the URL, then "downloadfile". It then fixes the extension according to
     * mimeType.
     */
    fun guessFileName(url: String, contentDisposition: String?, mimeType: String?): String {
        var filename = ""
        if (contentDisposition != null) {
            try {
                // Matches headers such as `attachment; filename="report.pdf"`; group 1 captures an
                // optional opening quote that group 2's closing \1 must match.
                val regex = Pattern.compile(
                    "attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*",
                    Pattern.CASE_INSENSITIVE
                )
                val match = regex.matcher(contentDisposition)
                if (match.find()) {
                    val temp = match.group(2)
                    if (temp != null) {
                        filename = temp.replace("\"", "").trim()
                    }
                } else {
                    // Headers that are not in the attachment form, for example `inline;
                    // filename=a.txt`, fall back to a looser search that stops at a quote or
                    // semicolon.
                    filename = Regex("filename\\s*=\\s*\"?([^\";]*)\"?", RegexOption.IGNORE_CASE).find(contentDisposition)?.groupValues?.get(1) ?: ""
                }
            } catch (t: Throwable) {
                // Errors are reported, and the name simply stays empty so the URL is tried
                // instead.
                CrashReporter.logError(t)
            }

            if (filename.isNotEmpty()) {
                // Keeps only the part after the last slash, so a header value like "dir/x.zip"
                // yields "x.zip".
                val pos = filename.lastIndexOf('/') + 1
                if (pos > 0) {
                    filename = filename.substring(pos)
                }
                if (File(filename).extension.isNotEmpty()) {
                    // This is the only early return: a header name that already has an extension
                    // is returned as-is, skipping the mime-type adjustment below.
                    return filename
                }
            }
        }
        if (filename.isEmpty()) {
            // Percent-escapes are decoded first, so ".../video%20one.mp4?t=1" becomes "video
            // one.mp4" once the query is cut.
            var decodedUrl: String? = Uri.decode(url)
            if (decodedUrl != null) {
                val pos = decodedUrl.indexOf('?')
                if (pos > 0) {
                    decodedUrl = decodedUrl.substring(0, pos)
                }
                // A URL ending in "/" has no file segment and leaves the name empty.
                if (!decodedUrl.endsWith("/")) {
                    val pos1 = decodedUrl.lastIndexOf('/') + 1
                    if (pos1 > 0) {
                        filename = decodedUrl.substring(pos1)
                    }
                }
            }
        }
        if (filename.isEmpty()) {
            filename = "downloadfile"
        }

        var finalFilename: String
        //Split filename between base and extension
        var extension = ""
        val dotIndex = filename.lastIndexOf('.')
        // With no dot in the name, the extension comes from mimeType. Unknown types fall back to
        // .html for text/html, .txt for other text, .mp4 for anything starting with "video", and
        // .bin otherwise.
        if (dotIndex < 0) {
            if (mimeType != null) {
                val mimeTypeMap = MimeTypeMap.getSingleton()
                extension = mimeTypeMap.getExtensionFromMimeType(mimeType) ?: ""
                if (extension.isNotEmpty()) {
                    extension = ".$extension"
                }
            }
            if (extension.isEmpty()) {
                extension = if (mimeType != null && mimeType.lowercase().startsWith("text/")) {
                    if (mimeType.equals("text/html", ignoreCase = true)) {
                        ".html"
                    } else {
                        ".txt"
                    }
                } else if (mimeType != null && mimeType.lowercase().startsWith("video")) {
                    ".mp4"
                } else {
                    ".bin"
                }
            }
            finalFilename = filename
        } else if (mimeType == null || mimeType.isEmpty() || mimeType.contains("application/")) {
            //Do not change filename based on mime-type
            extension = filename.substring(1 + filename.lastIndexOf('.'))
            if (extension.isNotEmpty()) {
                extension = ".$extension"
            }
            // A name ending in a bare dot such as "a." has an empty extension, so the lone dot is
            // kept and "a." is returned.
            if (extension.isEmpty()) {
                extension = filename.substring(dotIndex)
            }
            finalFilename = filename.substring(0, dotIndex)
        } else {
            //Change filename to reflect mime-type
            val originalExtension = filename.substring(1 + filename.lastIndexOf('.'))
            val originalMimeType =
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(originalExtension)
            // Replaces the extension only when both the old extension's type is known and it
            // differs from mimeType. For example, "clip.txt" served as video/mp4 becomes
            // "clip.mp4", while an unknown extension is kept.
            if (originalMimeType != null && !originalMimeType.equals(mimeType, ignoreCase = true)) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: ""
                if (extension.isNotEmpty()) {
                    extension = ".$extension"
                }
            }
            if (extension.isEmpty()) {
                extension = filename.substring(dotIndex)
            }
            finalFilename = filename.substring(0, dotIndex)
        }
        return finalFilename + extension;
    }

    /**
     * Ignores the magnitude: any negative value maps to negative infinity, and zero or above maps
     * to positive infinity.
     */
    fun normalizeDuration(value: Long): Duration {
        return if (value < 0L)
            -Duration.INFINITE
        else
            Duration.INFINITE
    }

    /**
     * Looks a feature up by its public name among all internal WebView feature entries. An unknown
     * name throws RuntimeException. The feature counts as enabled if any matching entry is
     * supported by either the framework or the installed WebView.
     */
    fun isFeatureEnabled(featureName: String): Boolean {
        val features = WebViewFeatureInternal.values().toSet()
        val featureSet: MutableSet<ConditionallySupportedFeature> = HashSet()
        for (feature in features) {
            if ((feature as WebViewFeatureInternal).publicFeatureName == featureName) {
                featureSet.add(feature)
            }
        }
        if (featureSet.isEmpty()) {
            throw RuntimeException("Unknown feature $featureName")
        }
        for (feature in featureSet) {
            if ((feature as WebViewFeatureInternal).isSupportedByFramework) {
                return true
            } else if (feature.isSupportedByWebView) {
                return true
            }
        }
        return false
    }

    /**
     * Times are compared as minutes since midnight, using stored hours and minutes with defaults
     * of 18:00 and 05:00.
     */
    fun isInQuietHours(context: Context): Boolean {
        val preferences = PreferencesProvider.defaultPreferencesName(context)
        val sharedPreferences =
            context.getSharedPreferences(preferences, Context.MODE_PRIVATE)
        val startHour = sharedPreferences.getInt(context.getString(R.string.pref_key_night_mode_start_hour), 18)
        val startMin = sharedPreferences.getInt(context.getString(R.string.pref_key_night_mode_start_min), 0)
        val endHour = sharedPreferences.getInt(context.getString(R.string.pref_key_night_mode_end_hour), 5)
        val endMin = sharedPreferences.getInt(context.getString(R.string.pref_key_night_mode_end_min), 0)

        val calendar = Calendar.getInstance()
        val currentTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        val quietStartTime = startHour * 60 + startMin
        val quietEndTime = endHour * 60 + endMin

        // Both ends are inclusive. A window that starts earlier than it ends lies within one day;
        // else it crosses midnight: with the defaults of 18:00 (1080) and 05:00 (300), 23:00
        // (1380) matches and 12:00 (720) does not.
        if (quietStartTime < quietEndTime) return currentTime in quietStartTime..quietEndTime
        // Equal start and end times fall through to this line, and one of the two comparisons
        // always holds, so the whole day counts as quiet.
        return quietStartTime <= currentTime || currentTime <= quietEndTime
    }

    /** [dp] density-independent pixels as pixels of this screen. */
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

    /** True when one of the apps named by [packageNames] is installed. */
    fun isAnyAppInstalled(context: Context, packageNames: List<String>?): Boolean {
        // A null list is treated as empty and gives false; the check stops at the first package
        // that resolves.
        val packageManager = context.packageManager
        return packageNames.orEmpty().any { name ->
            try {
                // getPackageInfo throws NameNotFoundException for a package that cannot be found,
                // and that exception is the only signal treated as "not installed".
                packageManager.getPackageInfo(name, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
    }

    fun isNightModeEnabled(context: Context): Boolean {
        val preferences = PreferencesProvider.defaultPreferencesName(context)
        val sharedPreferences =
            context.getSharedPreferences(preferences, Context.MODE_PRIVATE)
        // Reads the stored flag and defaults to false when it was never set.
        return sharedPreferences.getBoolean(context.getString(R.string.pref_key_night_mode_enabled), false)
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes, or an empty string if the
     * platform offers no MD5.
     */
    fun md5Hex(input: String): String =
        try {
            val md = MessageDigest.getInstance("MD5")
            md.update(input.toByteArray(Charsets.UTF_8))
            val digest = md.digest()
            val builder = StringBuilder()
            for (byte in digest) {
                // Masking with 0xFF drops sign extension, so byte -1 prints as "ff" rather than
                // "ffffffff". The padding loop turns a value like 0x0A into "0a".
                val current = StringBuilder(Integer.toHexString(0xFF and byte.toInt()))
                while (current.length < 2) current.insert(0, "0")
                builder.append(current)
            }
            builder.toString()
        } catch (e: NoSuchAlgorithmException) {
            ""
        }

    /**
     * Keeps the first occurrence of each element in argument order and drops later duplicates, so
     * (b, a, b) gives [b, a].
     */
    fun newLinkedHashSet(vararg elements: Any?): Set<Any?> {
        return elements.toCollection(Sets.newLinkedHashSetWithExpectedSize(elements.size))
    }

    /**
     * Subtracts two amounts in the given unit and returns a Duration that does not wrap around on
     * Long overflow.
     */
    fun saturatedMinus(a: Long, b: Long, unit: DurationUnit): Duration {
        val result = a - b
        // The subtraction overflowed
        if (((result xor a) and (result xor b).inv()) < 0L) {
            // For units finer than a millisecond, the operands are split into whole milliseconds
            // and remainders so that each part can be subtracted without wrapping. For
            // nanoseconds, unitsInMilli is 1,000,000.
            if (unit < DurationUnit.MILLISECONDS) {
                val unitsInMilli = 1L.toDuration(DurationUnit.MILLISECONDS).toLong(unit)
                val resultMs = a / unitsInMilli - b / unitsInMilli
                val resultUnit = a % unitsInMilli - b % unitsInMilli
                return resultMs.toDuration(DurationUnit.MILLISECONDS) + resultUnit.toDuration(unit)
            }
            // For coarser units the result saturates. With a = Long.MAX_VALUE and b = -1, the
            // result wraps negative, normalizeDuration gives negative infinity, and negating it
            // yields positive infinity.
            return -normalizeDuration(result)
        }
        return result.toDuration(unit)
    }

    /**
     * Collections.singleton returns an immutable set holding exactly this element.
     */
    fun <T> singletonSet(element: T): Set<T> = Collections.singleton(element)

    /**
     * Feeds the bottom sheet's elevation overlay the summed elevation of every View ancestor;
     * nothing happens when the overlay is disabled.
     */
    fun updateElevationOffset(view: View, bottomSheet: MaterialShapeDrawable) {
        if (bottomSheet.isElevationOverlayEnabled) {
            var elevationWithParents = 0f
            var parent = view.parent
            // The walk stops at the first parent that is not a View, which is the top of the view
            // tree.
            while (parent is View) {
                elevationWithParents += ViewCompat.getElevation(parent as View)
                parent = parent.getParent()
            }

            bottomSheet.setParentAbsoluteElevation(elevationWithParents)
        }
    }


    /**
     * Replaces the player's whole queue with mediaList and prepares playback from index 0. An
     * empty list returns before the player or its state is touched.
     */
    fun setMediaSources(player: PlayerManager,
        mediaList: ArrayList<MediaData>,
        mask: Int
    ) {
        // Bit 8 of mask keeps the current position: when the bit is clear, resetPosition is true
        // and prepareAt resets the position.
        val resetPosition
                : Boolean = (mask and 8) == 0

        if (mediaList.isEmpty()) return

        // A missing ExoPlayer is created; an existing current player is paused first, so it does
        // not play while the queue is rebuilt.
        if (player.exoPlayer == null) player.createPlayer() else player.currentPlayer?.setPlayWhenReady(false)

        player.mediaItems.clear()

        // Queue contents, shuffle orders and the current index are all reset together, with
        // orderChanged flagged, so no stale order refers to removed items.
        player.concatenatingMediaSource.clear()
        player.originalOrder = IntArray(0)
        player.shuffledOrder = IntArray(0)
        player.orderChanged = true
        player.currentIndex = -1

        player.mediaItems.addAll(mediaList)

        val concatenatingMediaSource = player.concatenatingMediaSource
        val mediaSources: MutableList<MediaSource> = ArrayList(mediaList.size)

        for (entry in mediaList) {
            val source: MediaSource
            val context = player.context
            val dataSourceOptions = player.dataSourceOptions
            val uri = entry.playbackUri()
            val mediaItem = MediaItem.Builder().setUri(uri).build()

            // The match is on the exact mime strings shown, so only these three spellings choose
            // DASH, SmoothStreaming or HLS; anything else is played as a progressive stream.
            when (entry.mimeType) {
                "application/dash+xml" -> {
                    val dashMediaSourceFactory =
                        DashMediaSource.Factory(SupportUtils.createDataSourceFactory(context, dataSourceOptions))
                    source = dashMediaSourceFactory.createMediaSource(mediaItem)
                }
                "application/vnd.ms-sstr+xml" -> {
                    val ssMediaSourceFactory =
                        SsMediaSource.Factory(SupportUtils.createDataSourceFactory(context, dataSourceOptions))
                    source = ssMediaSourceFactory.createMediaSource(mediaItem)
                }
                "application/x-mpegURL" -> {
                    val hlsMediaSourceFactory =
                        HlsMediaSource.Factory(SupportUtils.createDataSourceFactory(context, dataSourceOptions))
                    source = hlsMediaSourceFactory.createMediaSource(mediaItem)
                }
                else -> {
                    // The scheme is read from entry.uri, while playback uses entry.playbackUri();
                    // a scheme starting with "http" covers both http and https.
                    val scheme = entry.uri.scheme
                    val isHttp = scheme != null && scheme.startsWith("http")
                    val escapedUri = uri.toString().replace(" ", "%20")
                    val upstreamFactory: DataSource.Factory
                    if (isHttp) {
                        // The media cache is created once and shared through PlayerManager. It
                        // lives in the "media" folder under MediaCacheConfig.directory, or under
                        // the app cache directory if none is set. NoOpCacheEvictor never removes
                        // cached data.
                        if (PlayerManager.mediaCache == null) {
                            var downloadDirectory = MediaCacheConfig.directory
                            if (downloadDirectory == null) {
                                downloadDirectory = context.cacheDir
                            }
                            val downloadCache = File(downloadDirectory, "media")
                            PlayerManager.mediaCache = SimpleCache(
                                downloadCache,
                                NoOpCacheEvictor(),
                                StandaloneDatabaseProvider(context)
                            )
                        }
                        // HTTP media reads go through the cache first and fall back to the
                        // upstream factory from SupportUtils.
                        val cacheSourceFactory = CacheDataSource.Factory()
                        upstreamFactory = cacheSourceFactory
                        cacheSourceFactory.setCache(PlayerManager.mediaCache!!)
                        cacheSourceFactory.setUpstreamDataSourceFactory(
                            SupportUtils.createDataSourceFactory(context, dataSourceOptions)
                        )
                    } else {
                        upstreamFactory = DefaultDataSource.Factory(context)
                    }

                    val extractorsFactory = DefaultExtractorsFactory()
                        .setConstantBitrateSeekingEnabled(true)
                        .setTsExtractorTimestampSearchBytes(1880000)
                    val parsedUri = Uri.parse(escapedUri)
                    source = ProgressiveMediaSource.Factory(upstreamFactory, extractorsFactory)
                        .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy())
                        .setContinueLoadingCheckIntervalBytes(1048576)
                        .createMediaSource(MediaItem.fromUri(parsedUri))
                }
            }
            mediaSources.add(source)
        }

        // Locks the concatenating source while the new sources are appended at its current size,
        // which is 0 after the clear above.
        synchronized(concatenatingMediaSource) {
            concatenatingMediaSource.addMediaSources(concatenatingMediaSource.size, mediaSources)
        }

        val currentPlayer = player.currentPlayer
        val exoPlayer = player.exoPlayer
        // When the current player is the ExoPlayer, the playlist is attached and prepared there.
        // Otherwise, the other player is moved to index 0 by seeking.
        if (currentPlayer === exoPlayer) {
            if (exoPlayer != null) {
                exoPlayer.setMediaSource(player.concatenatingMediaSource)
            }
            player.exoPlayer?.prepare()
            player.prepareAt(0, -9223372036854775807L, resetPosition)
        } else {
            player.currentIndex = 0
            player.seekTo(0, -9223372036854775807L)
        }
    }

    /**
     * Bit 2 of mask turns fading off regardless of fade, and bit 4 replaces fadeDuration with
     * 2500.
     */
    fun setVolume(player: PlayerManager, volume: Float, fade: Boolean, fadeDuration: Long, mask: Int) {
        player.changeVolume(
            volume,
            if ((mask and 2) != 0) false else fade,
            if ((mask and 4) != 0) 2500L else fadeDuration,
            null,
            null
        )
    }

    /**
     * Copies every listed field from one request into another. Headers get a new map through
     * toMap, and all other fields are assigned directly.
     */
    fun copyDownloadInfo(from: RequestInfo, downloadInfo: RequestInfo) {
        downloadInfo.id = from.id
        downloadInfo.namespace = from.namespace
        downloadInfo.url = from.url
        downloadInfo.file = from.file
        downloadInfo.group = from.group
        downloadInfo.priority = from.priority
        downloadInfo.headers = from.headers.toMap()
        downloadInfo.writtenBytes = from.writtenBytes
        downloadInfo.totalBytes = from.totalBytes
        downloadInfo.status = from.status
        downloadInfo.networkType = from.networkType
        downloadInfo.error = from.error
        downloadInfo.created = from.created
        downloadInfo.tag = from.tag
        downloadInfo.enqueueAction = from.enqueueAction
        downloadInfo.identifier = from.identifier
        downloadInfo.downloadOnEnqueue = from.downloadOnEnqueue
        downloadInfo.extras = from.extras
        downloadInfo.autoRetryMaxAttempts = from.autoRetryMaxAttempts
        downloadInfo.autoRetryAttempts = from.autoRetryAttempts
    }

    /**
     * Renders bytes as a C-style escaped string: quotes, backslash and common control characters
     * get backslash escapes, printable ASCII is kept, and all other bytes become three-digit
     * octal.
     */
    fun escapeBytes(input: ByteArray): String {
        val builder = StringBuilder(input.size)
        for (i in 0 until input.size) {
            // Bytes are signed, so values 0x80 and above arrive here as negative ints and always
            // fall to the octal branch.
            val byteVal: Int = input[i].toInt()
            when (byteVal) {
                '\\'.code -> builder.append("\\\\")
                '\''.code -> builder.append("\\'")
                '"'.code -> builder.append("\\\"")
                // 7 is the bell character, escaped as \a.
                7 -> builder.append("\\a")
                '\b'.code -> builder.append("\\b")
                '\n'.code -> builder.append("\\n")
                // 0x0C is form feed, and 0x0B below is vertical tab.
                0x0C -> builder.append("\\f")
                '\r'.code -> builder.append("\\r")
                '\t'.code -> builder.append("\\t")
                0x0B -> builder.append("\\v")
                else -> {
                    if (byteVal in 0x20..0x7e) {
                        builder.append(byteVal.toChar())
                    } else {
                        // Octal escape of the byte
                        builder.append('\\')
                        // Only the low eight bits end up in the three digits, so byte -1 prints as
                        // \377 and byte 1 prints as \001.
                        builder.append(((byteVal ushr 6 and 0x3) + '0'.code).toChar())
                        builder.append(((byteVal ushr 3 and 0x7) + '0'.code).toChar())
                        builder.append(((byteVal and 0x7) + '0'.code).toChar())
                    }
                }
            }
        }

        return builder.toString()
    }
}
