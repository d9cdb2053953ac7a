// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.completion.CompletionProvider: adds the items of one
// kind of completion place.
package com.intellij.codeInsight.completion

import com.intellij.util.ProcessingContext

abstract class CompletionProvider<V : CompletionParameters> {
  protected abstract fun addCompletions(parameters: V, context: ProcessingContext, result: CompletionResultSet)

  fun addCompletionVariants(parameters: V, context: ProcessingContext, result: CompletionResultSet) =
    addCompletions(parameters, context, result)
}
