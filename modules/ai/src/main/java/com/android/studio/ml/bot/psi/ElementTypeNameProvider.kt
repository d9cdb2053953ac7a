package com.android.studio.ml.bot.psi

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement

/** Names the kind of an element of one language as the user knows it ("function", "class" ...). */
interface ElementTypeNameProvider {
  val language: MimeType

  fun getElementTypeName(element: PsiElement): String

  companion object {
    val EP_NAME = ExtensionPointName.create<ElementTypeNameProvider>("com.android.sml.elementTypeNameProvider")

    /** Used for a language no provider names elements of: every element is an "element". */
    private val GENERIC = object : ElementTypeNameProvider {
      override val language: MimeType
        get() = MimeType.TEXT

      override fun getElementTypeName(element: PsiElement) = "element"
    }

    fun getInstance(language: MimeType): ElementTypeNameProvider =
      EP_NAME.extensionList.firstOrNull { it.language == language } ?: GENERIC
  }
}
