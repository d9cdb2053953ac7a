package com.android.studio.ml

import com.intellij.openapi.actionSystem.AnAction
import kotlinx.coroutines.CoroutineScope

interface ErrorHandler {

  enum class ErrorSource {
    Chat,
    CompleteCode, GenerateCode, TransformCode, Unknown
  }

  /**
   * The result is nullable, so callers must handle a throwable that maps to no ModelError. The
   * source defaults to Chat when it is omitted.
   */
  fun convertExceptionToModelError(t: Throwable, errorSource: ErrorSource = ErrorSource.Chat) : ModelError?
  fun convertKeysToActions(keys: List<String>, coroutineScope: CoroutineScope): List<AnAction> = listOf()
}

/** The error handler of a provider with no errors of its own: nothing is converted. */
object NullErrorHandler : ErrorHandler {
  override fun convertExceptionToModelError(t: Throwable, errorSource: ErrorHandler.ErrorSource): ModelError? = null
}
