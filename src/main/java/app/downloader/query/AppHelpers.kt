/*
 * Holds the downloader's shared helpers. An instance binds either a RequestInfo or a DownloadInfo
 * to numbered SQL parameters, and which one depends on the constructor that built it. The static
 * helpers cover index range checks with formatted messages, blocking waits and factories for
 * Tasks, locale and night-mode setup, notification channel setup, media route conversion, text
 * updates that skip unchanged values, and loading a DownloadConfig from JSON. The static part
 * keeps no state of its own. Its helpers share data only through the default shared preferences
 * file and through getTaskResult, which both await helpers call on tasks that are already
 * complete.
 */
package app.downloader.query

import com.code.app.R
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.media.AudioAttributes
import android.media.MediaRoute2Info
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.text.Spanned
import android.widget.EditText
import android.widget.TextView
import com.code.app.downloader.model.DownloadConfig
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import data.Converters
import app.util.SqlCursor
import downloads.DownloadInfo
import routing.RouteDescriptor
import notifications.ChannelFactory
import prefs.PreferencesProvider
import routing.RouteDescriptorBuilder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import types.EnqueueActionMapper
import types.ErrorMapper
import types.NetworkTypeMapper
import types.PriorityMapper
import types.RequestStatus
import java.io.File
import java.io.FileReader
import java.io.Reader
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Instances hold only the kind flag, which bindValues reads on every call; all other helpers live
 * in the companion object and need no instance.
 */
class AppHelpers {
    // 0 binds RequestInfo rows, 1 binds DownloadInfo rows
    val kind: Int

    /**
     * The no-argument form selects the DownloadInfo layout, kind 1.
     */
    constructor() {
        kind = 1
    }

    /**
     * This form selects the RequestInfo layout, kind 0.
     */
    constructor(requestStore: RequestStore) {
        kind = 0
    }

    /**
     * Writes the entity's fields into parameters 1 to 20 for kind 0, or 1 to 33 for any other
     * kind, in a fixed order that must match the column order of the statement being bound. The
     * entity must be the type the kind expects, or the cast throws ClassCastException. Nullable
     * values are bound as SQL NULL instead of being skipped, so every position in the range gets a
     * value on each call.
     */
    fun bindValues(statement: SqlCursor, entity: Any) {
        when (kind) {
            0 -> {
                val request: RequestInfo = entity as RequestInfo
                statement.bindLong(1, request.id.toLong())
                // The null check decides between NULL and a string, so an absent namespace stays
                // NULL in the column instead of becoming an empty string.
                if (request.namespace == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindString(2, request.namespace!!)
                }
                if (request.url == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindString(3, request.url!!)
                }
                if (request.file == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindString(4, request.file!!)
                }
                // Enum-like fields from here on are stored as their integer value. Renumbering a
                // mapper's values would change the meaning of rows already stored.
                statement.bindLong(5, request.group.toLong())
                val priority: PriorityMapper = request.priority
                statement.bindLong(6, priority.value.toLong())
                // Headers are flattened into one string by Converters before binding, so the
                // column always gets a string here.
                statement.bindString(7, Converters.headersToString(request.headers))
                statement.bindLong(8, request.writtenBytes)
                statement.bindLong(9, request.totalBytes)
                val status: RequestStatus = request.status
                statement.bindLong(10, status.value.toLong())
                val error: ErrorMapper = request.error
                statement.bindLong(11, error.value.toLong())
                val networkType: NetworkTypeMapper = request.networkType
                statement.bindLong(12, networkType.value.toLong())
                statement.bindLong(13, request.created)
                if (request.tag == null) {
                    statement.bindNull(14)
                } else {
                    statement.bindString(14, request.tag!!)
                }
                val enqueueAction: EnqueueActionMapper = request.enqueueAction
                statement.bindLong(15, enqueueAction.value.toLong())
                statement.bindLong(16, request.identifier)
                // Booleans are stored as 1 for true and 0 for false.
                statement.bindLong(17, if (request.downloadOnEnqueue) 1L else 0L)
                // Extras are serialized through Converters in the same way as the headers above.
                statement.bindString(18, Converters.extrasToString(request.extras()))
                statement.bindLong(19, request.autoRetryMaxAttempts.toLong())
                statement.bindLong(20, request.autoRetryAttempts.toLong())
            }
            else -> {
                // Each nullable property is copied into a local first, so the null check and the
                // bind see the same value. The local names differ from the properties they hold,
                // and the column gets the property that is read. For example, position 5 receives
                // info.file.
                val info: DownloadInfo = entity as DownloadInfo
                statement.bindLong(1, info.uid.toLong())
                val url: String? = info.url
                if (url == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindString(2, url)
                }
                val filePath: String? = info.origUrl
                if (filePath == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindString(3, filePath)
                }
                val fileName: String? = info.title
                if (fileName == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindString(4, fileName)
                }
                val mimeType: String? = info.file
                if (mimeType == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindString(5, mimeType)
                }
                val cookies: String? = info.thumbnail
                if (cookies == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindString(6, cookies)
                }
                val userAgent: String? = info.groupUid
                if (userAgent == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindString(7, userAgent)
                }
                val description: String? = info.groupTitle
                if (description == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindString(8, description)
                }
                val notificationTitle: String? = info.mimeType
                if (notificationTitle == null) {
                    statement.bindNull(9)
                } else {
                    statement.bindString(9, notificationTitle)
                }
                // Both media flags are stored as 1 or 0.
                statement.bindLong(10, if (info.isImage) 1L else 0L)
                statement.bindLong(11, if (info.isVideo) 1L else 0L)
                statement.bindLong(12, info.createdAt)
                val etag: String? = info.metadata
                if (etag == null) {
                    statement.bindNull(13)
                } else {
                    statement.bindString(13, etag)
                }
                statement.bindLong(14, info.downloadedBytes)
                statement.bindLong(15, info.totalSize)
                val tag: String? = info.status
                if (tag == null) {
                    statement.bindNull(16)
                } else {
                    statement.bindString(16, tag)
                }
                statement.bindLong(17, info.totalSegments.toLong())
                statement.bindLong(18, info.downloadedSegments.toLong())
                statement.bindLong(19, info.downloadedSegmentsFilePos)
                // Nullable Long fields are bound as NULL rather than 0, so a stored 0 and a
                // missing value stay distinct when read back.
                val nextRetryAt: Long? = info.regionLength
                if (nextRetryAt == null) {
                    statement.bindNull(20)
                } else {
                    statement.bindLong(20, nextRetryAt)
                }
                val startedAt: Long? = info.regionStart
                if (startedAt == null) {
                    statement.bindNull(21)
                } else {
                    statement.bindLong(21, startedAt)
                }
                val completedAt: Long? = info.regionEnd
                if (completedAt == null) {
                    statement.bindNull(22)
                } else {
                    statement.bindLong(22, completedAt)
                }
                val errorMessage: String? = info.fileUri
                if (errorMessage == null) {
                    statement.bindNull(23)
                } else {
                    statement.bindString(23, errorMessage)
                }
                val timeoutAt: Long? = info.bandwidth
                if (timeoutAt == null) {
                    statement.bindNull(24)
                } else {
                    statement.bindLong(24, timeoutAt)
                }
                val extra: String? = info.mediaUrl
                if (extra == null) {
                    statement.bindNull(25)
                } else {
                    statement.bindString(25, extra)
                }
                // The type and parent id are stored as plain integers and never as NULL.
                statement.bindLong(26, info.type.toLong())
                statement.bindLong(27, info.downloadParentId.toLong())
                // The media counters from here to position 33 mirror the non-media byte and
                // segment fields bound at positions 14 to 19.
                statement.bindLong(28, info.mediaDownloadedBytes)
                statement.bindLong(29, info.mediaTotalSize)
                val referer: String? = info.mediaStatus
                if (referer == null) {
                    statement.bindNull(30)
                } else {
                    statement.bindString(30, referer)
                }
                statement.bindLong(31, info.mediaTotalSegments.toLong())
                statement.bindLong(32, info.mediaDownloadedSegments.toLong())
                statement.bindLong(33, info.mediaDownloadedSegmentsFilePos)
            }
        }
    }

    companion object {
        /**
         * Builds the text for a failed position check. A negative index is reported first, before
         * the size is examined. Example: (5, 3, "index") gives "index (5) must not be greater than
         * size (3)". A negative size with a non-negative index throws IllegalArgumentException
         * instead of returning a message.
         */
        @JvmStatic
        fun positionMessage(index: Int, size: Int, desc: String): String {
            if (index < 0) {
                return String.format("%s (%s) must not be negative", desc, index)
            }
            if (size < 0) {
                throw IllegalArgumentException("negative size: $size")
            }
            return String.format("%s (%s) must not be greater than size (%s)", desc, index, size)
        }

        /**
         * Valid only when 0 <= index < size, so index == size fails, unlike checkPositionIndex.
         * Example: (3, 3) throws "index (3) must be less than size (3)", and (-1, 3) reports the
         * negative index. (2, -1) throws IllegalArgumentException for the negative size instead of
         * IndexOutOfBoundsException.
         */
        @JvmStatic
        fun checkElementIndex(index: Int, size: Int) {
            if (index >= 0 && index < size) {
                return
            }
            val message: String
            if (index >= 0) {
                if (size < 0) {
                    val sizeMessage: String = "negative size: $size"
                    throw IllegalArgumentException(sizeMessage)
                }
                message = String.format("%s (%s) must be less than size (%s)", "index", index, size)
            } else {
                message = String.format("%s (%s) must not be negative", "index", index)
            }
            throw IndexOutOfBoundsException(message)
        }

        /**
         * Accepts 0 through size inclusive, so index == size passes as an end position. A failure
         * takes its text from positionMessage.
         */
        @JvmStatic
        fun checkPositionIndex(index: Int, size: Int) {
            if (index >= 0 && index <= size) {
                return
            }
            throw IndexOutOfBoundsException(positionMessage(index, size, "index"))
        }

        /**
         * Accepts 0 <= start <= end <= size. The message names the first bad part: a start outside
         * 0..size, then an end outside it, then an end before the start. Example: (2, 1, 5) has
         * both values inside 0..5, so it reports "end index (1) must not be less than start index
         * (2)". A negative size reaches positionMessage and throws IllegalArgumentException.
         */
        @JvmStatic
        fun checkPositionIndexes(start: Int, end: Int, size: Int) {
            if (start >= 0 && end >= start && end <= size) {
                return
            }
            throw IndexOutOfBoundsException(
                if (start >= 0 && start <= size)
                    if (end >= 0 && end <= size)
                        String.format(
                            "end index (%s) must not be less than start index (%s)",
                            end,
                            start
                        )
                    else
                        positionMessage(end, size, "end index")
                else
                    positionMessage(start, size, "start index")
            )
        }

        @JvmStatic
        fun currentThreadId(): Long {
            val thread: Thread = Thread.currentThread()
            val id: Long = thread.id
            return id
        }

        /**
         * Returns a new context that carries the saved language and a night mode taken from a
         * boolean preference. Callers must use the returned context to see either change. As a
         * side effect, Locale.setDefault changes the process-wide default locale on every call.
         */
        @JvmStatic
        fun withAppLocale(context: Context): Context {
            val preferredLocale: String = getPreferredLanguage(context)
            val locale: Locale = Locale.forLanguageTag(preferredLocale)
            Locale.setDefault(locale)
            val resources: Resources = context.resources
            val configuration: Configuration = Configuration(resources.configuration)
            // Clearing these bits first lets the OR below leave exactly one night setting while
            // the other uiMode bits are kept.
            val baseUiMode: Int = configuration.uiMode and 0x30.inv()
            val sharedPreferences: SharedPreferences = context.getSharedPreferences(
                PreferencesProvider.defaultPreferencesName(context),
                0
            )
            // The preference defaults to false, so with no entry saved the configuration is forced
            // to UI_MODE_NIGHT_NO, whatever the system setting is.
            val useDarkTheme: Boolean = sharedPreferences.getBoolean(context.getString(2131952332), false)
            val newUiMode: Int = if (useDarkTheme) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
            configuration.uiMode = baseUiMode or newUiMode
            configuration.setLocale(locale)
            val localCtx: Context = context.createConfigurationContext(configuration)
            return localCtx
        }

        /**
         * Blocks the calling thread until the task finishes. It throws before any wait if called
         * on the main thread or given a null task. A task that is already complete goes straight
         * to getTaskResult, so its result is returned or its failure thrown without entering
         * Tasks.await.
         */
        @JvmStatic
        @Throws(InterruptedException::class, ExecutionException::class)
        fun awaitTask(task: Task<*>): Any? {
            Preconditions.checkNotMainThread("Must not be called on the main application thread")
            Preconditions.checkNotNull(task, "Task must not be null")
            if (task.isComplete()) {
                return getTaskResult(task)
            }
            return Tasks.await(task)
        }

        /**
         * Works like awaitTask but bounds the wait. An incomplete task that does not finish within
         * the timeout throws TimeoutException. A task that is already complete returns or throws
         * at once, even with a zero timeout.
         */
        @JvmStatic
        @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
        fun awaitTaskTimeout(
            task: Task<*>,
            timeout: Long,
            unit: TimeUnit
        ): Any? {
            Preconditions.checkNotMainThread("Must not be called on the main application thread")
            Preconditions.checkNotNull(task, "Task must not be null")
            Preconditions.checkNotNull(unit, "TimeUnit must not be null")
            if (task.isComplete()) {
                return getTaskResult(task)
            }
            return Tasks.await(task, timeout, unit)
        }

        /**
         * Combines the tasks into one that completes when all of them do. Null or empty input
         * gives an already successful task whose result is null. Any null element throws
         * NullPointerException before anything is combined, so filterNotNull below only narrows
         * the type and never drops an entry.
         */
        @JvmStatic
        fun allTasks(tasks: List<Task<*>?>?): Task<*> {
            if (tasks != null && !tasks.isEmpty()) {
                val iterator: Iterator<Task<*>?> = tasks.iterator()
                while (iterator.hasNext()) {
                    if (iterator.next() == null) {
                        throw NullPointerException("null tasks are not accepted")
                    }
                }
                return Tasks.whenAll(tasks.filterNotNull())
            }
            return completedTask(null)
        }

        /**
         * Zero tasks give an already-successful task holding an empty list. Otherwise a
         * continuation over the same list runs on the main thread once the combined task
         * completes.
         */
        @JvmStatic
        fun whenAllTasks(vararg tasks: Task<*>): Task<*> {
            if (tasks.size == 0) {
                return completedTask(Collections.EMPTY_LIST)
            }
            return Tasks.whenAllComplete(*tasks)
        }

        /**
         * Assumes min <= max. Example: (5, 0, 3) gives 3. With reversed bounds, (1, 5, 3) gives 5,
         * because the min test runs first.
         */
        @JvmStatic
        fun clampInt(value: Int, min: Int, max: Int): Int {
            return if (value < min) min else if (value > max) max else value
        }

        /**
         * Same ordering as clampInt. A NaN value fails both comparisons and is returned unchanged.
         */
        @JvmStatic
        fun clampFloat(value: Float, min: Float, max: Float): Float {
            return if (value < min) min else if (value > max) max else value
        }

        /**
         * Requires strictly increasing levels, so equal neighbours also fail. Example: (1f, 1f,
         * 3f) throws the minimum-zoom message. The minimum test runs before the medium test, so
         * only the first problem is reported.
         */
        @JvmStatic
        fun checkZoomLevels(minZoom: Float, midZoom: Float, maxZoom: Float) {
            if (minZoom >= midZoom) {
                throw IllegalArgumentException(
                    "Minimum zoom has to be less than Medium zoom. " +
                        "Call setMinimumZoom() with a more appropriate value"
                )
            }
            if (midZoom >= maxZoom) {
                throw IllegalArgumentException(
                    "Medium zoom has to be less than Maximum zoom. " +
                        "Call setMaximumZoom() with a more appropriate value"
                )
            }
        }

        /**
         * Returns the language tag saved in the default preferences, or the first system locale's
         * tag when nothing is saved. Any throwable, including the NullPointerException from the !!
         * when both are null, is reported and turned into "en-US", so the method never throws to
         * its callers.
         */
        @JvmStatic
        fun getPreferredLanguage(context: Context): String {
            if ("twitch".startsWith("_kc")) {
                return "en-US"
            }
            try {
                val sharedPreferences: SharedPreferences = context.getSharedPreferences(
                    PreferencesProvider.defaultPreferencesName(context),
                    0
                )
                val locales: LocaleList = context.resources.configuration.locales
                val locale: Locale? = locales.get(0)
                return sharedPreferences.getString(context.getString(2131952305), locale?.toLanguageTag())!!
            } catch (e: Throwable) {
                Converters.reportError()
                return "en-US"
            }
        }

        /**
         * Gives an already successful task, so awaitTask returns its result without waiting.
         * allTasks and whenAllTasks use it for empty input.
         */
        @JvmStatic
        fun completedTask(result: Any?): Task<*> {
            val task: TaskCompletionSource<Any?> = TaskCompletionSource()
            task.setResult(result)
            return task.task
        }

        /**
         * Gives an already failed task. getTaskResult on it throws ExecutionException wrapping
         * this exception.
         */
        @JvmStatic
        fun failedTask(exception: Exception): Task<*> {
            val task: TaskCompletionSource<Any?> = TaskCompletionSource()
            task.setException(exception)
            return task.task
        }

        /**
         * Collects route ids in list order. A null list gives an empty list, and null entries are
         * skipped. Every non-null entry must be a MediaRoute2Info, or the cast throws
         * ClassCastException.
         */
        @JvmStatic
        fun routeIds(routes: List<*>?): ArrayList<String> {
            if (routes == null) {
                return ArrayList()
            }
            val ids: ArrayList<String> = ArrayList()
            for (entry in routes) {
                val info: MediaRoute2Info? = entry as MediaRoute2Info?
                if (info == null) {
                    continue
                }
                ids.add(info.id)
            }
            return ids
        }

        /**
         * Any input type other than 0 counts as set.
         */
        @JvmStatic
        fun hasInputType(view: EditText): Boolean = view.getInputType() != 0

        /**
         * Calls setText only when the view would show something different. It returns without a
         * call for the same reference, for a null value against empty text, or for an equal-length
         * string whose characters all match. Example: "ab" against "ab" returns, while "ab"
         * against "ac" breaks at index 1 and sets the text.
         */
        @JvmStatic
        fun setTextIfChanged(view: TextView, value: String?) {
            val text = view.text
            // A null value against empty text counts as unchanged and skips everything below.
            if (value !== text && (value != null || text.length != 0)) {
                if ((value as Any?) is Spanned) {
                    if (value == text) {
                        return
                    }
                } else if ((value == null) == (text == null)) {
                    if (value == null) {
                        return
                    }
                    val length: Int = value.length
                    // A length difference skips the loop and goes straight to setText.
                    if (length == text.length) {
                        var i: Int = 0
                        while (true) {
                            if (i >= length) {
                                return
                            }
                            if (value[i] != text[i]) {
                                break
                            }
                            i++
                        }
                    }
                }
                view.setText(value)
            }
        }

        /**
         * Returns at once. The task completes only when the executor runs the callable, so
         * an executor that never runs it leaves the task pending.
         */
        @JvmStatic
        fun submitCallable(
            executor: Executor,
            callable: Callable<*>
        ): Task<*> {
            Preconditions.checkNotNull(executor, "Executor must not be null")
            return Tasks.call(executor, callable)
        }

        /**
         * Registers five notification channels on API 26 and later and does nothing on older
         * versions. ChannelFactory.prepare is called before each channel is built. The failed and
         * completed channels use the sound saved under the same preference key and fall back to
         * the default notification sound. The audio and auto-download channels are explicitly
         * silent. The alert channel sets no sound of its own.
         */
        @JvmStatic
        fun createNotificationChannels(context: Context) {
            val manager: NotificationManager =
                context.getSystemService("notification") as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val audioAttributes: AudioAttributes =
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
                // This is a var because the completed-downloads channel below overwrites it with
                // the saved sound when one exists.
                var notificationSound: Uri =
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val pref: SharedPreferences = context.getSharedPreferences(
                    PreferencesProvider.defaultPreferencesName(context),
                    0
                )
                ChannelFactory.prepare()
                manager.createNotificationChannel(ChannelFactory.createDefaultChannel())
                ChannelFactory.prepare()
                val soundChannel: NotificationChannel = NotificationChannel(ChannelFactory.CHANNEL_FAILED, "Failed downloads", NotificationManager.IMPORTANCE_HIGH)
                soundChannel.enableLights(true)
                soundChannel.enableVibration(true)
                soundChannel.setShowBadge(true)
                val soundUriStr: String? = pref.getString(context.getString(2131952327), null)
                // With no saved value, the failed channel uses the default notification sound.
                val channelSound: Uri = if (soundUriStr == null) notificationSound else Uri.parse(soundUriStr) ?: notificationSound
                soundChannel.setSound(channelSound, audioAttributes)
                manager.createNotificationChannel(soundChannel)
                ChannelFactory.prepare()
                val secondSoundChannel: NotificationChannel = NotificationChannel(ChannelFactory.CHANNEL_COMPLETED, "Completed downloads", NotificationManager.IMPORTANCE_HIGH)
                secondSoundChannel.enableLights(true)
                secondSoundChannel.enableVibration(true)
                secondSoundChannel.setShowBadge(true)
                // Reads the same key again. If a value is set, notificationSound is replaced, so
                // from here on the variable holds the saved sound.
                val soundUriStr2: String? = pref.getString(context.getString(2131952327), null)
                if (soundUriStr2 != null) {
                    val parsedSound: Uri? = Uri.parse(soundUriStr2)
                    if (parsedSound != null) {
                        notificationSound = parsedSound
                    }
                }
                secondSoundChannel.setSound(notificationSound, audioAttributes)
                manager.createNotificationChannel(secondSoundChannel)
                ChannelFactory.prepare()
                // The id and the visible name are both this localized string, so the channel id
                // depends on the language the app runs in.
                val namedChannel: NotificationChannel = context.getString(R.string.audio_channel_name).let { NotificationChannel(it, it, NotificationManager.IMPORTANCE_LOW) }
                namedChannel.setSound(null, null)
                namedChannel.enableVibration(false)
                namedChannel.setShowBadge(false)
                manager.createNotificationChannel(namedChannel)
                ChannelFactory.prepare()
                val fourthChannel: NotificationChannel = NotificationChannel("download_alert", "Download alerts", NotificationManager.IMPORTANCE_HIGH)
                fourthChannel.enableLights(true)
                fourthChannel.enableVibration(true)
                fourthChannel.setShowBadge(true)
                manager.createNotificationChannel(fourthChannel)
                ChannelFactory.prepare()
                val fifthChannel: NotificationChannel = NotificationChannel("auto_download", "Auto download", NotificationManager.IMPORTANCE_LOW)
                fifthChannel.setSound(null, null)
                fifthChannel.enableVibration(false)
                manager.createNotificationChannel(fifthChannel)
            }
        }

        /**
         * The task must already be complete. Success returns the result, cancellation throws
         * CancellationException, and anything else wraps the task's exception in
         * ExecutionException.
         */
        @JvmStatic
        @Throws(ExecutionException::class)
        fun getTaskResult(task: Task<*>): Any? {
            if (task.isSuccessful()) {
                return task.getResult()
            }
            if (task.isCanceled) {
                throw CancellationException("Task is already canceled")
            }
            throw ExecutionException(task.getException())
        }

        /**
         * Converts a platform media route into a RouteDescriptor, but only when its extras hold
         * all three mediarouter keys for extras, device type and control filters. A null route or
         * any missing key returns null, even after the basic fields have been copied.
         */
        @JvmStatic
        fun routeInfoToBundle(route: MediaRoute2Info?): RouteDescriptor? {
            if (route != null) {
                val builder: RouteDescriptorBuilder = RouteDescriptorBuilder(route.id, route.name.toString())
                val bundle: Bundle = builder.bundle as Bundle
                bundle.putInt("connectionState", route.connectionState)
                bundle.putInt("volumeHandling", route.volumeHandling)
                bundle.putInt("volumeMax", route.volumeMax)
                bundle.putInt("volume", route.volume)
                val extras: Bundle? = route.extras
                if (extras == null) {
                    bundle.putBundle("extras", null)
                } else {
                    // A new Bundle is built from the extras, so the descriptor holds its own
                    // top-level map.
                    bundle.putBundle("extras", Bundle(extras))
                }
                // Every converted route is marked enabled and not disconnectable, whatever state
                // the route reports.
                bundle.putBoolean("enabled", true)
                bundle.putBoolean("canDisconnect", false)
                val description: CharSequence? = route.description
                if (description != null) {
                    bundle.putString("status", description.toString())
                }
                val iconUri: Uri? = route.iconUri
                if (iconUri != null) {
                    bundle.putString("iconUri", iconUri.toString())
                }
                val routeExtras: Bundle? = route.extras
                if (routeExtras != null && routeExtras.containsKey("androidx.mediarouter.media.KEY_EXTRAS") && routeExtras.containsKey("androidx.mediarouter.media.KEY_DEVICE_TYPE") && routeExtras.containsKey("androidx.mediarouter.media.KEY_CONTROL_FILTERS")) {
                    // The nested extras replace the top-level extras copied above, so the
                    // descriptor ends up with only the inner bundle.
                    val innerExtras: Bundle? = routeExtras.getBundle("androidx.mediarouter.media.KEY_EXTRAS")
                    if (innerExtras == null) {
                        bundle.putBundle("extras", null)
                    } else {
                        bundle.putBundle("extras", Bundle(innerExtras))
                    }
                    bundle.putInt(
                        "deviceType",
                        routeExtras.getInt("androidx.mediarouter.media.KEY_DEVICE_TYPE", 0)
                    )
                    // A missing playback type defaults to 1. The missing device type above
                    // defaults to 0.
                    bundle.putInt(
                        "playbackType",
                        routeExtras.getInt("androidx.mediarouter.media.KEY_PLAYBACK_TYPE", 1)
                    )
                    val filters: ArrayList<IntentFilter>? = routeExtras.getParcelableArrayList<IntentFilter>("androidx.mediarouter.media.KEY_CONTROL_FILTERS")
                    // Control filters are added only when the list is present. A null list leaves
                    // the builder with no filters.
                    if (filters != null) {
                        builder.addControlFilters(filters)
                    }
                    return builder.build()
                }
            }
            return null
        }

        /**
         * Looks up the platform emoji consistency set through reflection, so it runs on versions
         * where the class does not exist. A missing class or method, a null result, a result that
         * is not a Set, or any element that is not an IntArray all give an empty set. The set is
         * returned as it is only when every element is an IntArray.
         */
        @JvmStatic
        fun loadEmojiConsistencySet(): Set<*> {
            try {
                val result: Any = Class.forName("android.text.EmojiConsistency")
                    .getMethod("getEmojiConsistencySet")
                    .invoke(null) ?: return Collections.EMPTY_SET
                val set: Set<*> = result as Set<*>
                for (element in set) {
                    if (element !is IntArray) {
                        return Collections.EMPTY_SET
                    }
                }
                return set
            } catch (e: Throwable) {
                return Collections.EMPTY_SET
            }
        }

        /**
         * Sets the title from the label resource the activity declares. A label of 0 means none is
         * declared, and the current title is kept. A NameNotFoundException is reported instead of
         * thrown.
         */
        @JvmStatic
        fun setTitleFromManifest(activity: Activity) {
            try {
                val labelRes: Int = activity.getPackageManager().getActivityInfo(
                    activity.getComponentName(),
                    PackageManager.GET_META_DATA
                ).labelRes
                if (labelRes != 0) {
                    activity.setTitle(labelRes)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Converters.reportError()
            }
        }

        /**
         * Returns a default DownloadConfig when the file is missing, when parsing yields null, or
         * when reading or parsing throws. Otherwise it returns the parsed value. Errors are
         * reported and never thrown.
         */
        @JvmStatic
        fun readDownloadConfig(configFile: File): DownloadConfig {
            var config: DownloadConfig = DownloadConfig()
            val gson: Gson = Gson()
            var reader: Reader? = null
            try {
                if (configFile.exists()) {
                    reader = FileReader(configFile)
                    val loaded: DownloadConfig? =
                        gson.fromJson(reader, TypeToken.get(DownloadConfig::class.java))
                    if (loaded != null) {
                        config = loaded
                    }
                }
            } catch (e: Throwable) {
                Converters.reportError()
            } finally {
                // The reader is closed whether or not parsing succeeded. It stays null when the
                // file does not exist, and a failed close is only reported.
                try {
                    reader?.close()
                } catch (e: Throwable) {
                    Converters.reportError()
                }
            }
            return config
        }
    }
}
