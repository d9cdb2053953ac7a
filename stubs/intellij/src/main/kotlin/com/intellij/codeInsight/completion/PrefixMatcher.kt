// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.completion.PrefixMatcher: which names the text typed
// before the caret matches (here: names that start with it, in any case).
package com.intellij.codeInsight.completion

open class PrefixMatcher(val prefix: String) {
  open fun prefixMatches(name: String): Boolean = name.startsWith(prefix, ignoreCase = true)
}
