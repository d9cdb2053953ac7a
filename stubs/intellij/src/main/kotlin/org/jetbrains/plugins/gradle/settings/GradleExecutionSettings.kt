// Stand-in for the IntelliJ Gradle plug-in's GradleExecutionSettings: the command-line arguments and init scripts of a
// Gradle run, and data the run's starter attached.
package org.jetbrains.plugins.gradle.settings

import com.intellij.openapi.util.UserDataHolderBase

class GradleExecutionSettings : UserDataHolderBase() {
  val arguments: MutableList<String> = mutableListOf()
  /** The init scripts, by key. */
  val initScripts: MutableMap<String, String> = linkedMapOf()

  fun withArgument(argument: String): GradleExecutionSettings = apply { arguments += argument }

  fun addInitScript(key: String, script: String) {
    initScripts[key] = script
  }
}
