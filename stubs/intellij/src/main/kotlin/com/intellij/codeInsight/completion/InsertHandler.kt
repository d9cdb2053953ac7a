// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.completion.InsertHandler: what choosing an item does.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement

fun interface InsertHandler<T : LookupElement> {
  fun handleInsert(context: InsertionContext, item: T)
}
