// Stand-in for the IntelliJ Platform's com.intellij.ui.IdeUICustomization: the IDE's wording of project-related texts.
package com.intellij.ui

import java.text.MessageFormat

class IdeUICustomization private constructor() {
  /** The text of [key], formatted with [params]; the key itself for a text this host does not hold. */
  fun projectMessage(key: String, params: Array<Any>): String =
    MessageFormat.format(MESSAGES[key] ?: key, *params)

  companion object {
    private val MESSAGES = mapOf("configurable.current.project.tooltip" to "Applies to the current project only")
    private val instance = IdeUICustomization()

    @JvmStatic
    fun getInstance(): IdeUICustomization = instance
  }
}
