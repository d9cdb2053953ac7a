// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.EditorBundle: the texts its callers name.
package com.intellij.openapi.editor

object EditorBundle {
  private val texts = mapOf("editing.viewer.hint" to "This view is read-only")

  @JvmStatic fun message(key: String, vararg params: Any): String = texts[key] ?: key
}
