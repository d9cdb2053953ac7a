// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.completion.CompletionContributor: adds completion items
// for a language (extension point com.intellij.completion.contributor); Code > Completion asks each one.
package com.intellij.codeInsight.completion

import com.intellij.openapi.extensions.ExtensionPointName

abstract class CompletionContributor {
  /** Adds what this contributor offers at [parameters]' position to [result]. */
  open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {}

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<CompletionContributor> = ExtensionPointName.create("com.intellij.completion.contributor")
  }
}
