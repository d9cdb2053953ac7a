/*
 * Holds the result of an asynchronous load and tells registered listeners how it ended. A subclass
 * starts the work in doLoad, and load clears data and waits on the returned future. Completion
 * goes to updateSuccess or updateFailure, which each set data before notifying listeners.
 */
package com.android.tools.sherlock.common.system.models.common

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.sherlock.common.system.utils.Events
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import org.jetbrains.annotations.VisibleForTesting

@StabilityInferred(parameters = 0)
abstract class LoadableModel<T : Any, S, L : Events.Listener>(listenerClass: Class<L>) {

  protected val listeners: Events.ListenerCollection<L> = Events.newListenerCollection(listenerClass)
  var data: T? = null
  val isLoaded: Boolean
    get() = data != null

  protected abstract fun doLoad(source: S): ListenableFuture<T>
  protected fun load(source: S) {
    // doLoad runs before data is cleared, and data is cleared before the callback is attached.
    // With directExecutor, an already-finished future calls back inside addCallback, so clearing
    // data afterwards would wipe the fresh result.
    val result = doLoad(source)
    data = null
    // Callbacks run on whichever thread completes the future, so listeners may be notified away
    // from the thread that called load.
    Futures.addCallback(result, object : FutureCallback<T> {
      override fun onSuccess(result: T) {
        updateSuccess(result)
      }

      override fun onFailure(t: Throwable) {
        updateFailure(t)
      }
    }, MoreExecutors.directExecutor())
  }

  fun addListener(listener: L) {
    listeners.addListener(listener)
  }

  fun removeListener(listener: L) {
    listeners.removeListener(listener)
  }

  @VisibleForTesting
  fun removeAllListeners() {
    listeners.removeAllListeners()
  }

  protected abstract fun fireLoadedEvent(result: T)
  protected fun updateSuccess(result: T) {
    // Data is assigned before firing so listeners that read data or isLoaded see the new value.
    data = result
    fireLoadedEvent(result)
  }

  fun updateFailure(t: Throwable) {
    data = null
    listeners.fire().onFailure(t)
  }
}
