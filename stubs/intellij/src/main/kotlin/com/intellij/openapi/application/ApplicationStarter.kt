// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.ApplicationStarter.
package com.intellij.openapi.application

/** A command of the IDE's command line (`<appStarter id=".." implementation=".."/>`), run by `bin/studio <command> <args>`. */
interface ApplicationStarter {
  /** The command's name; an `id` attribute on the registration names it as well. */
  val commandName: String?
    get() = null

  val isHeadless: Boolean
    get() = false

  val requiredModality: Int
    get() = NOT_IN_EDT

  fun premain(args: List<String>) {}

  fun main(args: List<String>)

  companion object {
    const val NON_MODAL: Int = 1
    const val ANY_MODALITY: Int = 2
    const val NOT_IN_EDT: Int = 3
  }
}
