// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.inline.completion.InlineCompletionProviderID: names a
// provider.
package com.intellij.codeInsight.inline.completion

data class InlineCompletionProviderID(val id: String)
