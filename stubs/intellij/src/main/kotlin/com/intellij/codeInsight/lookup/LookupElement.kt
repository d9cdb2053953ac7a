// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.lookup.LookupElement: an item of a completion list.
package com.intellij.codeInsight.lookup

abstract class LookupElement {
  abstract val lookupString: String
}
