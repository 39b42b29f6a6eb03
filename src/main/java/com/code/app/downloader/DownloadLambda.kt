/*
 * Routes one two-argument callback to one of several behaviours chosen by kind. Each branch casts
 * owner and arg to the values captured when the callback was created, and casts p1 and p2 to the
 * result and error being delivered. Kinds 0 and 2 pass fetched file information on, and kind 2
 * first stamps its URL and then forwards to another DownloadLambda. Kind 1 reports whether the
 * download manager is idle, and kind 3 turns a link lookup into either an error shown on the input
 * view and reported, or FileInfo entries. Kind 5 stores a loaded configuration and queues
 * follow-up work, kind 4 starts playback, and any other kind fills an array of coroutine context
 * elements. The secondary constructor builds the kind-5 form.
 */
package com.code.app.downloader

import actions.ActionTask
import app.download.task.DownloadTask
import android.content.DialogInterface
import android.view.View
import app.premium.SelectorConfig
import callbacks.BiCallback
import com.code.app.downloader.manager.DownloadManager2
import com.code.app.downloader.model.DownloadStatus
import com.code.app.downloader.model.DownloadSummary
import com.code.app.downloader.model.FileInfo
import com.code.app.downloader.workder.IdleCallback
import com.code.app.view.download.DownloadInputController
import com.code.app.view.download.DownloadListFragment
import com.code.domain.app.model.AppConfig
import com.code.domain.app.model.MediaFile
import errors.ThrowableChecks
import app.data.exception.NetworkException
import fetch.ServiceException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import app.ads.AppMediator
import parse.ExtractionException
import parse.ParserException
import tasks.ConfigFallbackTask

/**
 * kind picks the branch of invoke, and owner and arg must have the types that branch casts them
 * to; a mismatch fails with ClassCastException only when invoke runs, not at construction.
 */
class DownloadLambda(val kind: Int, val owner: Any?, val arg: Any?) : BiCallback {

    // The third argument is accepted but not used
    constructor(config: SelectorConfig, callback: BiCallback?, unused: String?) : this(5, config, callback)

    /**
     * Every branch returns Unit. Results only reach callers through the owner
     * objects.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            0 -> {
                // Hands the result, the error and the captured URL to the downloader inside its
                // own coroutine scope, so invoke returns before fileInfoUpdate has run.
                val downloader = owner as com.code.app.downloader.Downloader
                val url = arg as String
                val fileInfo = p1 as FileInfo?
                val error = p2 as Throwable?

                downloader.scope.launch {
                    downloader.fileInfoUpdate(fileInfo, url, error)
                }
            }

            1 -> {
                val lambda = owner as IdleCallback
                val manager = arg as DownloadManager2
                val list = p1 as List<*>
                val summary = p2 as DownloadSummary

                // The manager is idle only when no queued item is in one of these seven states. An
                // empty queue counts as idle. PAUSED, ERROR and other states do not keep it busy.
                val hasActive = manager.downloadQueue.any { update ->
                    update.status() == DownloadStatus.ADDED ||
                            update.status() == DownloadStatus.STARTED ||
                            update.status() == DownloadStatus.DOWNLOADING ||
                            update.status() == DownloadStatus.QUEUED ||
                            update.status() == DownloadStatus.CONNECTING ||
                            update.status() == DownloadStatus.CANCELLING ||
                            update.status() == DownloadStatus.PROCESSING
                }

                // Passes true for idle, so a queue holding only PAUSED and ERROR items, or no
                // items at all, delivers true to the callback.
                lambda.invoke(!hasActive)
            }

            2 -> {
                // Stamps the captured URL onto the result, then forwards both values to the
                // wrapped lambda. A null result is forwarded as null together with its error, so
                // the inner lambda must accept that pair.
                val lambda = owner as DownloadLambda
                val url = arg as String
                val fileInfo = p1 as FileInfo?
                val error = p2 as Throwable?

                fileInfo?.applyUrl(url)
                lambda.invoke(fileInfo, error)
            }

            3 -> {
                val c = owner as DownloadInputController
                val url = arg as String
                val mediaFile = p1 as MediaFile?
                val error = p2 as Throwable?

                c.inputView?.findViewById<View>(com.code.app.R.id.pb_loading)?.visibility = View.GONE

                // The loading indicator above is hidden before either outcome is handled, so it
                // disappears on failure as well as on success.
                if (error != null) {
                    // The first matching cause wins. IOException is broad, so any I/O cause in the
                    // chain gets the failed-link title, with the first I/O cause's message (a network
                    // exception is one). The service, parser and extraction titles are used only
                    // when none of the earlier types is present.
                    val errorMessage = when {
                        ThrowableChecks.hasCause(error, NetworkException::class.java) ||
                                ThrowableChecks.hasCause(error, ConnectException::class.java) ||
                                ThrowableChecks.hasCause(error, SocketTimeoutException::class.java) ||
                                ThrowableChecks.hasCause(error, IOException::class.java) ->
                            c.uiContext.getString(com.code.app.R.string.title_failed_get_link) +
                                    "\n\n" + ThrowableChecks.causeMessage(error, IOException::class.java)

                        ThrowableChecks.hasCause(error, ServiceException::class.java) ->
                            c.uiContext.getString(com.code.app.R.string.title_services_not_supported) +
                                    "\n\n" +
                                    ThrowableChecks.causeMessage(error, ServiceException::class.java)

                        ThrowableChecks.hasCause(error, ParserException::class.java) ->
                            c.uiContext.getString(com.code.app.R.string.title_parser_error) +
                                    "\n\n" + ThrowableChecks.causeMessage(error, ParserException::class.java)

                        ThrowableChecks.hasCause(error, ExtractionException::class.java) ->
                            c.uiContext.getString(com.code.app.R.string.title_get_link_failed) +
                                    "\n\n" + ThrowableChecks.causeMessage(error, ExtractionException::class.java)

                        else ->
                            c.uiContext.getString(com.code.app.R.string.title_fail)
                    }

                    // The chosen prefix, a colon and a blank line come before the classified
                    // message; the combined text goes to the input view's error label, which is
                    // then made visible.
                    val toastMessage =
                        (if (!"twitch".contains("_kc"))
                            c.uiContext.getString(com.code.app.R.string.link_invalid)
                        else
                            c.uiContext.getString(
                                com.code.app.R.string.twitch_terms_of_service_violation
                            )) + ":\n\n" + errorMessage

                    c.inputView?.tvErrorMessage?.text = toastMessage
                    c.inputView?.tvErrorMessage?.setVisibility(View.VISIBLE)

                    AppMediator.clearCache()
                    // errorReport must be initialized before reporting
                    c.errorReport
                    // The report names the URL. When the error's own message contains the phrase
                    // checked below and the error has a cause, that cause is reported in its
                    // place; with no cause, or with any other message, the original error is kept.
                    val reportMessage = "Social fetch error: " + url + " "
                    var reportCause: Throwable = error
                    val message = error.message
                    if (message != null && message.contains("An error has occurred")) {
                        val cause = error.cause
                        if (cause != null) {
                            reportCause = cause
                        }
                    }
                    c.errorReport.report(Exception(reportMessage, reportCause))
                    // A site that wants its users signed in gets the login prompt (DownloadTask kind 4).
                    val site = com.bumptech.glide.e_2.m(c.uiContext, SelectorConfig.config, url)
                    if (site?.rlgnInfo != null && c.activity != null) DownloadTask(site, url, c, c.activity, 4).invoke()

                } else {
                    // On success nothing happens when the input view is gone. The return@let below
                    // leaves only this let block, not invoke, so the method still returns Unit.
                    c.inputView?.let {

                        when {
                            mediaFile == null -> {
                                c.showToast(2131951856)
                                return@let
                            }
                            // A non-master file with at least one child is split, and each child
                            // becomes its own FileInfo with the same URL. A master file, or one
                            // whose children are null or empty, is added as a single entry. For
                            // example, a non-master item with three children gives three
                            // updateFileInfo calls.
                            !mediaFile.isMasterFile && mediaFile.children?.isNotEmpty() == true -> {
                                mediaFile.children?.forEach { child ->
                                    c.updateFileInfo(c.buildFileInfo(child, url))
                                }
                            }
                           else -> {
                                c.updateFileInfo(c.buildFileInfo(mediaFile, url))
                            }
                        }


                    }
                }
            }

            5 -> {
                val config = owner as SelectorConfig
                val callback = config.dispatcher
                val downloadLogic = arg as BiCallback?
                val response = p1 as AppConfig?
                val error = p2 as Throwable?

                if (response != null) {
                    // The response is cached first, so the value is already in place when
                    // downloadLogic and the queued ActionTask run.
                    SelectorConfig.cachedConfig = response

                    downloadLogic?.invoke(response, null)

                    callback.execute(
                        ActionTask(
                            config,
                            5
                        )
                    )
                } else {
                    // Without a response, the fallback task is queued and given the same
                    // downloadLogic, which is not called directly on this path.
                    callback.execute(
                        ConfigFallbackTask(config, downloadLogic, 2)
                    )
                }
            }

            4 -> {
                val dialog = owner as DownloadListFragment
                val path = arg as String
                val dialogInterface = p1 as DialogInterface?
                val isPositive = p2 as Boolean

                // Starts playback of the captured path on the fragment, whichever dialog button
                // produced the callback.
                dialog.startPlayback(path)
            }

            else -> {
                // Fills a caller-owned array with one element per call. p2 goes to the slot held
                // by the IntRef, and the IntRef is then advanced, so three calls fill indices 0, 1
                // and 2. More calls than the array has slots throw ArrayIndexOutOfBoundsException.
                val collector = owner as Array<CoroutineContext.Element>
                val container = arg as Ref.IntRef
                collector[container.element++] = p2 as CoroutineContext.Element
            }
        }
        return Unit
    }
}
