// Stand-in for the IntelliJ Platform's com.intellij.lang.LanguageCommenters: the commenter (`lang.commenter`) of a
// language.
package com.intellij.lang

object LanguageCommenters {
  @JvmField val INSTANCE = LanguageExtension<Commenter>("com.intellij.lang.commenter")
}
