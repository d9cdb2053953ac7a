// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.lookup.LookupElementBuilder: a lookup item with its
// presentation (icon, tail and type text, bold, struck out) and what choosing it inserts.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.completion.InsertionContext
import javax.swing.Icon

class LookupElementBuilder private constructor(
  override val lookupString: String,
  val icon: Icon? = null,
  override val tailText: String? = null,
  val typeText: String? = null,
  val isBold: Boolean = false,
  val isStrikeout: Boolean = false,
  private val insertHandler: InsertHandler<LookupElement>? = null,
) : LookupElement() {
  private fun copy(
    icon: Icon? = this.icon, tailText: String? = this.tailText, typeText: String? = this.typeText, bold: Boolean = isBold,
    strikeout: Boolean = isStrikeout, insertHandler: InsertHandler<LookupElement>? = this.insertHandler,
  ) = LookupElementBuilder(lookupString, icon, tailText, typeText, bold, strikeout, insertHandler)

  fun withIcon(icon: Icon?) = copy(icon = icon)
  fun withTailText(tailText: String?) = copy(tailText = tailText)
  fun withTypeText(typeText: String?) = copy(typeText = typeText)
  fun withBoldness(bold: Boolean) = copy(bold = bold)
  fun withStrikeoutness(strikeout: Boolean) = copy(strikeout = strikeout)
  fun withInsertHandler(insertHandler: InsertHandler<LookupElement>) = copy(insertHandler = insertHandler)

  /**
   * Without an insert handler, this stub writes the lookup string itself; in the IntelliJ
   * Platform, the lookup inserts it before handleInsert, whose base version does nothing.
   */
  override fun handleInsert(context: InsertionContext) {
    insertHandler?.handleInsert(context, this) ?: super.handleInsert(context)
  }

  companion object {
    @JvmStatic
    fun create(lookupString: String) = LookupElementBuilder(lookupString)
  }
}
