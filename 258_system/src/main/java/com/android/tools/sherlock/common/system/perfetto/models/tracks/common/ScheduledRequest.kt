package com.android.tools.sherlock.common.system.perfetto.models.tracks.common

import com.google.common.util.concurrent.ListenableFuture
import com.intellij.util.application
import java.util.function.Consumer
import org.jetbrains.annotations.TestOnly

/** Represents a request that is scheduled to run in the future. */
class ScheduledRequest<D : Track.Data>(
  /**
   * The request that was used to create this data.
   */
  val request: Track.DataRequest,

  /**
   * We make sure this request happens on the UI thread, so if it needs to happen on non-UI thread,
   * make sure that logic is inside the future.
   */
  private val requestCallback: Track.OnUiThread<D>
) {
  /**
   * Callbacks added here are only repainted; only requestCallback's future delivers data.
   */
  @get:TestOnly val otherCallbacks: MutableList<Track.OnUiThread<D>> = mutableListOf()

  fun addCallback(callback: Track.OnUiThread<D>) {
    // Java asserts run only when enabled, so this check may be skipped.
    assert(application.isDispatchThread)
    otherCallbacks.add(callback)
  }

  fun scheduleCallbacks(future: ListenableFuture<D>, update: Consumer<D>) {
    // Must be called off the UI thread; the data is applied once the future completes.
    assert(!application.isDispatchThread)
    // The update is applied before any repaint, so every callback repaints with the new data.
    requestCallback.onUiThread(future) { data ->
      update.accept(data)
      requestCallback.repaint()
      otherCallbacks.forEach { callback -> callback.repaint() }
      // Cleared after repainting so each added callback repaints at most once.
      otherCallbacks.clear()
    }
  }
}
