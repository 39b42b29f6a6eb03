/*
 * Runs one of five deferred jobs chosen by kind: enqueueing a list of download requests,
 * requeueing them, reporting a batch of cancellations, moving a WorkManager worker into the
 * foreground, or picking which login dialog a content selector needs. The four untyped fields hold
 * that job's inputs, and invoke casts them back to concrete types, so a caller must pair each kind
 * with matching argument types or the cast throws ClassCastException. The three download jobs
 * share one shape: call the dispatcher's query handler, notify its EventListener for each returned
 * item, then post either the result list or a DownloadError built from the caught exception
 * through the dispatcher's handler.
 */
package app.download.task

import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.work.ForegroundInfo
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.foreground.SystemForegroundService
import androidx.work.impl.model.generationalId
import androidx.work.impl.utils.WorkForegroundUpdater
import app.downloader.error.FetchException
import app.downloader.query.Request
import app.downloader.query.RequestInfo
import app.downloader.query.RequestStatus
import app.downloader.util.DownloadInfoCopier
import app.util.Action
import app.util.CallbackRunnable
import com.code.app.downloader.manager.FailureCallback
import com.code.app.view.download.DownloadInputController
import com.code.domain.app.model.ContentSelector
import enums.DownloadError
import login.LoginPatternMatcher
import java.util.HashSet
import java.util.UUID

/**
 * Field roles depend on kind. For kinds 0 to 2, owner is the EventDispatcher, listener receives
 * the error, callback receives the results, and payload is the request list (for kind 2, a
 * function that yields the cancelled list). For kind 3 the fields hold the updater, the work UUID,
 * the ForegroundInfo and the Context. For any other kind they hold the selector, the content type,
 * the controller and the activity.
 */
class DownloadTask(
    @JvmField val payload: Any?,
    @JvmField val owner: Any?,
    @JvmField val listener: Any?,
    @JvmField val callback: Any?,
    @JvmField val kind: Int
) : () -> Any? {
    /**
     * Builds a requeue job with kind 1, where the failure callback becomes the listener and the
     * action becomes the success callback.
     */
    constructor(owner: EventDispatcher, payload: List<*>, listener: FailureCallback, callback: Action) : this(
        payload = payload,
        owner = owner,
        listener = listener,
        callback = callback,
        kind = 1
    )

    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val requests = payload as List<*>
                val ed = owner as EventDispatcher
                val handler = ed.handler
                val logger = ed.logger
                val action = listener
                val callback = this.callback

                try {
                    val set = HashSet<Any?>()
                    // set.add returns false for a key already seen, so the filter keeps only first
                    // occurrences. For example, keys a, b, a leave two survivors against three
                    // inputs, so the size check below throws.
                    val requestsDistinct = requests.filter { set.add((it as Request).uniqueKey) }
                    if (requestsDistinct.size != requests.size) {
                        // This is thrown inside the try, so it reaches the error callback instead
                        // of escaping invoke, and nothing has been enqueued yet.
                        throw FetchException("request_list_not_distinct", 0)
                    }

                    val downloadQueryHandler = ed.queryHandler
                    val eventListener = ed.listenerHolder.listener as EventListener
                    // enqueue returns pairs whose first element is the stored RequestInfo. Every
                    // listener call below happens before the caller's callback is posted.
                    val requestsPair = downloadQueryHandler.enqueue(requests)
                    for (requestPair in requestsPair) {
                        val requestInfo = requestPair.first as RequestInfo
                        // Dispatch on the ordinal of the stored download's status.
                        when (requestInfo.status.ordinal) {
                            1 -> {
                                // For ordinal 1 the listener first gets a separate copy marked
                                // ADDED, so the stored info keeps its own status. onQueued then
                                // receives the original object.
                                val added = RequestInfo()
                                DownloadInfoCopier.copy(requestInfo, added)
                                added.status = RequestStatus.ADDED
                                eventListener.onAdded(added)
                                logger.debug("Added $requestInfo")
                                eventListener.onQueued(requestInfo, false)
                                logger.debug("Queued $requestInfo for download")
                            }
                            4 -> {
                                eventListener.onCompleted(requestInfo)
                                logger.debug("Completed download $requestInfo")
                            }
                            9 -> {
                                eventListener.onAdded(requestInfo)
                                logger.debug("Added $requestInfo")
                            }
                            else -> Unit
                        }
                    }
                    // The whole pair list is posted, including items whose status ordinal fired no
                    // listener event.
                    handler.post(CallbackRunnable(18, callback, requestsPair))
                } catch (e: Exception) {
                    val message = "Failed to enqueue list $requests"
                    // The error is derived from the exception message, and the exception itself is
                    // attached so its cause travels with it to the error callback.
                    val error = DownloadError.fromMessage(e.message)
                    error.attachThrowable(e)
                    handler.post(CallbackRunnable(19, action, error))
                }
                Unit
            }
            1 -> {
                val ed = owner as EventDispatcher
                val handler = ed.handler
                val logger = ed.logger
                val requests = payload as List<*>
                val onDownload = listener
                val action = callback

                try {
                    // Unlike enqueue's pairs, requeue returns RequestInfo items directly. Each one
                    // is announced as queued before the batch is posted.
                    val requestsPair = ed.queryHandler.requeue(requests)
                    for (item in requestsPair) {
                        val request = item as RequestInfo
                        logger.debug("Queued $request for download")
                        (ed.listenerHolder.listener as EventListener).onQueued(request, false)
                    }
                    handler.post(CallbackRunnable(24, action, requestsPair))
                } catch (e: Exception) {
                    logger.error("Fetch with namespace LibGlobalFetchLib error", e)
                    val error = DownloadError.fromMessage(e.message)
                    error.attachThrowable(e)
                    handler.post(CallbackRunnable(25, onDownload, error))
                }
                Unit
            }
            2 -> {
                val ids = payload as () -> Any?
                val dispatcher = owner as EventDispatcher
                val onDownload = listener
                val action = callback

                try {
                    // The supplied function runs only here, inside the try, so an exception from
                    // it is reported through the error callback just like a listener failure.
                    val cancelledList = ids() as List<*>
                    for (item in cancelledList) {
                        val request = item as RequestInfo
                        dispatcher.logger.debug("Cancelled download $request")
                        (dispatcher.listenerHolder.listener as EventListener).onCancelled(request)
                    }
                    dispatcher.handler.post(CallbackRunnable(26, action, cancelledList))
                } catch (e: Exception) {
                    dispatcher.logger.error("Fetch with namespace LibGlobalFetchLib error", e)
                    val error = DownloadError.fromMessage(e.message)
                    error.attachThrowable(e)
                    dispatcher.handler.post(CallbackRunnable(27, onDownload, error))
                }
                Unit
            }
            3 -> {
                val workSpecFuture = payload as WorkForegroundUpdater
                val workSpecId = owner as UUID
                val foregroundInfo = listener as ForegroundInfo
                val context = callback as Context

                // The UUID's string form is used both to look up the work spec and to address the
                // worker in the processor.
                val workerId = workSpecId.toString()
                val workManager = WorkManagerImpl.getInstance(context)
                val workSpec = workManager.workDatabase.workSpecDao().getWorkSpec(workerId)
                // This throws when the work spec no longer exists or when its state is finished.
                if (workSpec == null || workSpec.state.isFinished) {
                    throw IllegalStateException(
                        "Calls to setForegroundAsync() must complete before a ListenableWorker " +
                                "signals completion of work by returning an instance of Result."
                    )
                }
                // The processor moves the worker from the enqueued to the foreground workers, takes
                // its wake lock and starts the foreground service; a worker that is not enqueued
                // is not moved.
                workManager.processor.startForeground(workerId, foregroundInfo)
                // The generational id pairs the spec id with its generation, and both are passed
                // as extras below.
                val workGenerationalId = workSpec.generationalId()
                // Ask the foreground service to post the notification.
                val intent = Intent(context, SystemForegroundService::class.java)
                // The action and extra keys must match the names the foreground service reads. The
                // notification id, service type and notification come straight from the
                // ForegroundInfo.
                intent.action = "ACTION_NOTIFY"
                intent.putExtra("KEY_NOTIFICATION_ID", foregroundInfo.notificationId)
                intent.putExtra("KEY_FOREGROUND_SERVICE_TYPE", foregroundInfo.foregroundServiceType)
                intent.putExtra("KEY_NOTIFICATION", foregroundInfo.notification)
                intent.putExtra("KEY_WORKSPEC_ID", workGenerationalId.workSpecId)
                intent.putExtra("KEY_GENERATION", workGenerationalId.generation)
                context.startService(intent)
                null
            }
            else -> {
                val selector = payload as ContentSelector
                val contentType = owner as String
                val controller = listener as DownloadInputController
                val snackBarHostState = callback as FragmentActivity

                // Without login info the pattern check is skipped and control goes straight to the
                // dialog choice below.
                val requireLoginInfo = selector.rlgnInfo
                if (requireLoginInfo != null) {
                    // The candidate list holds the content type first, then every code from the
                    // login info, and a single match against the pattern is enough.
                    val permissions = arrayListOf(contentType).apply {
                        addAll(requireLoginInfo.rqLgnCDs)
                    }
                    if (LoginPatternMatcher.matchesAny(requireLoginInfo.rqLgnCSgdIPat, permissions)) {
                        // On a match, the controller's dialog is shown, lookup is stopped, the
                        // input's file list is emptied and the content type is reported. invoke
                        // then returns early, so no login dialog follows.
                        controller.dialog?.show()
                        controller.stopLookup(true)
                        controller.inputView?.setFileList(ArrayList())
                        controller.dialogShowing(contentType)
                        return Unit
                    }
                }

                if ("twitch".contains("_kc", false)) {
                    controller.dialog?.show()
                } else {
                    controller.showLoginDialog(snackBarHostState, contentType)
                }
                Unit
            }
        }
    }
}
