// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.CodeInsightBundle: the texts its callers name.
package com.intellij.codeInsight

object CodeInsightBundle {
  private val texts = mapOf("create.directory.command" to "Create Directory")

  @JvmStatic fun message(key: String, vararg params: Any): String = texts[key] ?: key
}
