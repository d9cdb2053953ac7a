package com.android.studio.ml.completion.metrics

import com.android.studio.ml.completion.SmlInlineCompletionProvider
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import kotlinx.datetime.Instant

interface SmlInlineCompletionMetricsService {
  fun recordCompletionShown(element: SmlInlineCompletionProvider.SmlInlineCompletionElement, shownTime: Instant)

  fun recordCompletionHidden(hiddenTime: Instant, wasAccepted: Boolean)

  fun recordCompletionAccepted(acceptedTime: Instant, insertedRange: RangeMarker, editor: Editor)

  companion object {
    fun getInstance(): SmlInlineCompletionMetricsService {
      val service = SmlInlineCompletionMetricsService::class.java
      // A null from getService becomes an exception naming the class loader and current client id,
      // so callers never receive null.
      return ApplicationManager.getApplication().getService(service)
        ?: throw RuntimeException("Cannot find service ${service.name} (classloader=${service.classLoader}, client=${ClientId.currentOrNull})")
    }
  }
}
