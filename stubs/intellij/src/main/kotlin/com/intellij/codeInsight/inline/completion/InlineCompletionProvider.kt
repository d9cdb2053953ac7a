// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.inline.completion.InlineCompletionProvider: a source of
// grey-text suggestions, registered on the `com.intellij.inline.completion.provider` extension point.
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.openapi.extensions.ExtensionPointName

interface InlineCompletionProvider {
  val id: InlineCompletionProviderID

  /** Whether this provider answers [event]; the handler asks the first that does. */
  fun isEnabled(event: InlineCompletionEvent): Boolean

  suspend fun getSuggestion(request: InlineCompletionRequest): InlineCompletionSuggestion

  val insertHandler: InlineCompletionInsertHandler

  val providerPresentation: InlineCompletionProviderPresentation

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<InlineCompletionProvider> = ExtensionPointName.create("com.intellij.inline.completion.provider")
  }
}
