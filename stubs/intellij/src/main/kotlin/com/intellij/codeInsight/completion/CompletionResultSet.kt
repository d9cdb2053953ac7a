// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.completion.CompletionResultSet: collects the items a
// completion offers.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement

class CompletionResultSet(val prefixMatcher: PrefixMatcher, private val consumer: (LookupElement) -> Unit) {
  fun addElement(element: LookupElement) = consumer(element)
}
