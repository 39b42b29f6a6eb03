package app.thread

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Scheduler

/** Where lookup results are delivered: the main thread. */
class PostExecutionThread(val scheduler: Scheduler = AndroidSchedulers.mainThread())
