package com.android.tools.sherlock.common.system.perfetto.models.tracks.common

import com.android.tools.sherlock.common.system.utils.MoreFutures.transform
import com.android.tools.sherlock.common.system.utils.MoreFutures.transformAsync
import com.android.tools.sherlock.common.system.utils.Scheduler
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.intellij.util.getApplication
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.toJavaDuration
import org.jetbrains.annotations.VisibleForTesting

/**
 * A delegate class for keeping track of [Track.Data] requests and querying the Perfetto query
 * engine as to produce the requested data.
 *
 * The [TrackDataHandler] should be instantiated with the [Track] in question, and requests for data
 * forwarded to the [TrackDataHandler.getData] method.
 */
class TrackDataHandler<D : Track.Data>(private val track: Track<D>) {
  /** A reference to the current (non-scheduled) [Track.Data] for this [Track]. */
  @VisibleForTesting var data: D? = null
  /** A reference to any scheduled [Track.Data] for this [Track]. */
  @VisibleForTesting val scheduledRequest = AtomicReference<ScheduledRequest<D>?>(null)
  /** A reference to the future for the scheduled [Track.Data] request for this [Track]. */
  private var scheduledFuture: ListenableFuture<*>? = null
  /** A lock for when computing the [Track.Data] for this [Track]. */
  private val dataLock = Semaphore(1)
  /** A flag for whether the [Track] has been initialized or not. */
  private var initialized = false

  /**
   * Gets the data for a given [Track]. If the data is ready and hasn't been updated, it will
   * return. Otherwise, it will schedule a new request and return the current data. When the data
   * has been updated and recomputed, it will be passed to any [onUiThread] callbacks.
   */
  fun getData(req: Track.DataRequest, onUiThread: Track.OnUiThread<D>): D? {
    // The handler's request state (data, scheduledFuture) is read and replaced on the dispatch
    // thread.
    assert(getApplication().isDispatchThread)

    // If we have scheduled a request already, check to see if the request will be satisfied by
    // that scheduled request. If so, add the callback to that scheduled request.
    if (!isRequestAlreadyScheduled(req, onUiThread)) {
      // Otherwise, test if the current data loaded will already satisfy this request. If it does,
      // then do nothing, otherwise, schedule a new request.
      if (!doesCurrentDataSatisfyRequest(req)) {
        // Schedule the future to be computed later on, additionally compute skirt for the new
        // request
        schedule(req.skirt(), onUiThread)
      }
    }
    // May be null or cover a different range than asked for. Fresh data arrives later through the
    // callback.
    return data
  }

  private fun schedule(request: Track.DataRequest, callback: Track.OnUiThread<D>) {
    assert(getApplication().isDispatchThread)
    // See if the computed data already exists in the cache, otherwise schedule a request for
    // computing the data later and plug in the callbacks
    cache.getIfPresent(track, request)?.let {
      data = it
      return
    }

    // Create the scheduled request and schedule the future
    val scheduled = ScheduledRequest(request, callback)
    // Replacing the reference makes any older query that is still waiting on dataLock see a
    // mismatch and drop its work.
    scheduledRequest.set(scheduled)
    // The delay lets a burst of requests coalesce. A newer, unsatisfied request cancels this
    // future before it ever runs.
    scheduledFuture =
      Scheduler.EXECUTOR.schedule({ query(scheduled) }, REQUEST_DELAY.toJavaDuration())
  }

  private fun isRequestAlreadyScheduled(req: Track.DataRequest, callback: Track.OnUiThread<D>): Boolean {
    assert(getApplication().isDispatchThread)
    return scheduledRequest.get()?.let {
      // Test if the scheduled request will satisfy the current request. If so, just attach the
      // callback to it
      if (it.request.satisfies(req)) {
        it.addCallback(callback)
        true
      } else {
        // The new request cannot be satisfied by the previous request, so cancel the previous
        // request
        scheduledFuture!!.cancel(true)
        scheduledFuture = null
        scheduledRequest.set(null)
        false
      }
    } ?: false
  }

  private fun doesCurrentDataSatisfyRequest(req: Track.DataRequest): Boolean {
    assert(getApplication().isDispatchThread)
    // Test if the current data satisfies the request, otherwise schedule a new request
    return data?.request?.satisfies(req) ?: false
  }

  private fun query(scheduled: ScheduledRequest<D>) {
    // Although this code is synchronous, it will be called asynchronously (hopefully) on executor
    // threads. We use a mutex in order to ensure that only one thread is running at a time so that
    // we can process the requests serially.
    try {
      // A semaphore is used because the permit is released from a future listener, often on a
      // different thread than the one that acquired it.
      dataLock.acquire()
    } catch (_: InterruptedException) {
      // Cleared only if still ours, so a newer request stored meanwhile is kept.
      scheduledRequest.compareAndSet(scheduled, null)
      return
    }

    // In case the scheduled request changed during a call to this, then that means the
    // requests will not be satisfied with this data, thus we can throw out the currently
    // processing data.
    if (scheduledRequest.get() != scheduled) {
      dataLock.release()
      return
    }

    try {
      // Do the actual query for the data. Compute and update the result.
      setup()
        .transformAsync { track.computeData(scheduled.request) }
        .apply {
          // Callbacks receive the result even if it is stale. update only adopts it as current
          // data when the request is still the scheduled one.
          scheduled.scheduleCallbacks(this) { update(scheduled, it) }

          // Ensures that once the query is complete, the lock is released so other queries can be
          // sent.
          addListener({ dataLock.release() }, Scheduler.EXECUTOR)
        }
    } catch (ex: Throwable) {
      // If building the chain throws, the listener was never attached, so the permit must be
      // released here.
      dataLock.release()
      throw ex
    }
  }

  private fun update(scheduled: ScheduledRequest<D>, newData: D) {
    // Put the new data into the cache
    cache.put(track, scheduled.request, newData)

    // Check if the pending future is for this scheduled request. This could be false in the
    // case the data the user is requesting has changed.
    if (scheduledRequest.compareAndSet(scheduled, null)) {
      data = newData
      scheduledFuture = null
    }
  }

  /**
   * Runs only while dataLock is held, so this handler never starts initialize twice at once.
   */
  private fun setup(): ListenableFuture<*> {
    if (initialized) {
      return Futures.immediateFuture(null)
    }

    // Initialize the track first
    return track.initialize().transform { initialized = true }
  }

  companion object {
    private val REQUEST_DELAY = 50.milliseconds

    // The track data cache is used in order to store previously queried data
    private val cache = TrackDataCache()
  }
}
