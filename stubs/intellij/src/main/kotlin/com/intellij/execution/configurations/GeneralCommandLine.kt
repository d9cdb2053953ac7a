// Stand-in for the IntelliJ Platform's com.intellij.execution.configurations.GeneralCommandLine.
package com.intellij.execution.configurations

import java.io.File

/** A program, its parameters, work directory and added environment variables; [createProcess] starts it. */
class GeneralCommandLine(vararg command: String) {
  var exePath: String? = command.firstOrNull()
    private set
  private val parameters = command.drop(1).toMutableList()
  private var workDirectory: File? = null
  private val extraEnvironment = LinkedHashMap<String, String>()

  fun withExePath(exePath: String): GeneralCommandLine = apply { this.exePath = exePath }

  fun withParameters(vararg parameters: String): GeneralCommandLine = apply { this.parameters += parameters }

  fun withWorkDirectory(path: String?): GeneralCommandLine = apply { workDirectory = path?.let { File(it) } }

  fun withEnvironment(key: String, value: String): GeneralCommandLine = apply { extraEnvironment[key] = value }

  fun createProcess(): Process =
    ProcessBuilder(listOf(exePath!!) + parameters).directory(workDirectory).apply { environment().putAll(extraEnvironment) }.start()

  override fun toString() = (listOfNotNull(exePath) + parameters).joinToString(" ")
}
