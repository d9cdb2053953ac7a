// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.Separator.
package com.intellij.openapi.actionSystem

/** A line between the actions of a group. */
class Separator @JvmOverloads constructor(text: String? = null) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {}

  companion object {
    private val instance = Separator()

    @JvmStatic
    fun getInstance(): Separator = instance

    @JvmStatic
    fun create(): Separator = instance
  }
}
