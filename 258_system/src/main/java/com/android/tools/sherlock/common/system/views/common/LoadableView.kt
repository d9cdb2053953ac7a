package com.android.tools.sherlock.common.system.views.common

import com.android.tools.sherlock.common.system.models.common.LoadableModel
import com.android.tools.sherlock.common.system.utils.Events
import com.intellij.openapi.Disposable
import com.intellij.ui.components.JBPanel
import com.intellij.util.application
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JComponent

/**
 * [LoadableView] may show a [LoadingView] until some data has finished being loaded, and then it
 * will set the content depending on the success/fail states.
 *
 * Note the view here has a [LoadableModel] and the set of [Events] it returns so that we may listen
 * for any updates.
 */
abstract class LoadableView<L : Events.Listener>(
    private val model: LoadableModel<*, *, L>,
    private val parentView: ParentView
) : JBPanel<LoadableView<L>>(), Disposable {

  abstract val loadableName: String

  /**
   * Atomic because setError can be reached from background callbacks and the dispatch thread; only
   * the first caller proceeds.
   */
  private val hasErrorOccurred = AtomicBoolean(false)
  /**
   * Set by load(); every duration reported to the hooks is measured from this point.
   */
  private var startTimeNs = 0L

  private lateinit var loadingView: LoadingView
  private lateinit var listener: L

  /** Sets the loading view in the frame, triggers a loading event and waits for callback. */
  fun load() {
    // Must run on the dispatch thread, since it swaps the parent's content.
    assert(application.isDispatchThread)

    loadingView = LoadingView("Loading: $loadableName")
    parentView.setContent(loadingView)

    // Registered before doLoad() so callbacks fired early in loading are not missed.
    listener = createListener()
    // Set the listener to listen for callbacks while the data is loading.
    model.addListener(listener)

    startTimeNs = System.nanoTime()
    doLoad()
  }

  /** Creates a listener specific to the [LoadableView], usually to be used in a model. */
  abstract fun createListener(): L

  /**
   * Allowed to trigger the loading of the data to show in [setResult]. Upon completion, callbacks
   * should be triggered to update the UI state.
   */
  abstract fun doLoad()

  fun updateLoadingStatus(status: String, progress: Double? = null) {
    // Safe to call from any thread; the UI change is queued to the dispatch thread. Requires
    // load() to have set loadingView.
    application.invokeLater {
      loadingView.setLoadingText(status)
      if (progress != null) {
        updateLoadingProgress(progress)
      } else {
        loadingView.setIndeterminate(true)
      }
    }
  }

  fun updateLoadingProgress(progress: Double) {
    application.invokeLater {
      // Progress is a fraction, for example 0.42 gives 42 on the 0..100 bar.
      loadingView.setProgressBarValue((progress * 100).toInt())
    }
  }

  protected fun getCurrentLoadDurationMs() =
      TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeNs)

  protected open fun onLoadCompleted(durationMs: Long) {}

  protected open fun onLoadFailed(durationMs: Long, errorMessage: String, t: Throwable?) {}

  fun setResult(resultSupplier: () -> JComponent) {
    // Measured at call time, so queueing on the dispatch thread is not counted.
    val durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeNs)
    onLoadCompleted(durationMs)

    application.invokeLater { parentView.setContent(resultSupplier()) }
  }

  fun setLoadableResult(resultSupplier: () -> LoadableView<*>) {
    val durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeNs)
    onLoadCompleted(durationMs)

    application.invokeLater {
      // The supplier runs on the dispatch thread; the child's load() then replaces it with its own
      // loading view.
      val loadableResult = resultSupplier()
      parentView.setContent(loadableResult)
      loadableResult.load()
    }
  }

  fun setError(errorMessage: String, t: Throwable? = null) {
    if (hasErrorOccurred.getAndSet(true)) {
      // An error was already reported and shown; only the first one is handled.
      return
    }
    val durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeNs)
    onLoadFailed(durationMs, errorMessage, t)

    showErrorView(errorMessage)
  }

  protected fun showErrorView(errorMessage: String) {
    application.invokeLater { parentView.setContent(ErrorView(errorMessage)) }
  }

  override fun dispose() {
    // Requires load() to have run, since listener is only assigned there.
    model.removeListener(listener)
  }
}
