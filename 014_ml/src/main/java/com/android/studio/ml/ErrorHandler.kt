package com.android.studio.ml

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import kotlinx.coroutines.CoroutineScope

interface ErrorHandler {

  enum class ErrorSource {
    Chat,
    CompleteCode, GenerateCode, TransformCode, Onboarding, Unknown
  }

  /**
   * The result is nullable, so callers must handle a throwable that maps to no ModelError. The
   * source defaults to Chat when it is omitted.
   */
  fun convertExceptionToModelError(t: Throwable, errorSource: ErrorSource = ErrorSource.Chat) : ModelError?
  fun convertKeysToActions(keys: List<String>, coroutineScope: CoroutineScope): List<AnAction> = listOf()

  companion object {
    /** One action per help link (a URL) that opens it in the browser. */
    fun convertHelpLinksToActions(helpLinks: List<String>): List<AnAction> =
      helpLinks.map { link -> object : AnAction(link) { override fun actionPerformed(e: AnActionEvent) = BrowserUtil.browse(link) } }
  }
}

/** The error handler of a provider with no errors of its own: nothing is converted. */
object NullErrorHandler : ErrorHandler {
  override fun convertExceptionToModelError(t: Throwable, errorSource: ErrorHandler.ErrorSource): ModelError? = null
}
