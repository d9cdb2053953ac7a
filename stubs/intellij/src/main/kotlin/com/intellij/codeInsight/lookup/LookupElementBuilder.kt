// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.lookup.LookupElementBuilder: a plain lookup item.
package com.intellij.codeInsight.lookup

class LookupElementBuilder private constructor(override val lookupString: String) : LookupElement() {
  companion object {
    @JvmStatic
    fun create(lookupString: String) = LookupElementBuilder(lookupString)
  }
}
