package app.jobs

import io.reactivex.rxjava3.schedulers.Schedulers

/** Where lookups run: the I/O threads. */
class Scheduler(val scheduler: io.reactivex.rxjava3.core.Scheduler = Schedulers.io())
