package com.android.tools.sherlock.common.system.utils

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

/**
 * Provides an structure to run a function in a data thread, switch to an app thread, and pass the
 * resulting value to an [onUiThread] function.
 */
abstract class UiListener<T, U>(private val logger: Logger) : ListenableFutureExtensions.Callback<T> {
  /**
   * onDataThread runs on the thread that delivers onFinish, and onUiThread is queued with
   * invokeLater only if it returned. A cancellation is only traced. Any other exception, including
   * an ExecutionException from get(), is logged as a warning, and onUiThread is skipped.
   */
  override fun onFinish(result: ListenableFutureExtensions.Result<T>) {
    try {
      val uiResult = onDataThread(result)
      application.invokeLater { onUiThread(uiResult) }
    } catch (cancel: CancellationException) {
      logger.trace("Future was cancelled: " + cancel.message)
    } catch (e: Exception) {
      logger.warn("error in ${this::class.java.getName()}.onDataThread", e)
    }
  }

  /**
   * Executed before switching to the UI Thread.
   */
  @Throws(ExecutionException::class)
  protected abstract fun onDataThread(result: ListenableFutureExtensions.Result<T>): U

  /**
   * Executed in the main processes' UI Thread.
   */
  protected abstract fun onUiThread(result: U)
}
