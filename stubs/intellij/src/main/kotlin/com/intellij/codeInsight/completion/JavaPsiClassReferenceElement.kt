// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.completion.JavaPsiClassReferenceElement: a class as a
// completion item, shown by its name with its package.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.psi.PsiClass

class JavaPsiClassReferenceElement(val `object`: PsiClass) : LookupElement() {
  var insertHandler: InsertHandler<LookupElement>? = null

  override val lookupString: String = `object`.name.orEmpty()

  override val tailText: String? = `object`.qualifiedName?.substringBeforeLast('.', "")?.takeIf { it.isNotEmpty() }?.let { " ($it)" }

  override fun handleInsert(context: InsertionContext) {
    insertHandler?.handleInsert(context, this) ?: super.handleInsert(context)
  }
}
