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

  /** The program and its parameters as one list. */
  constructor(command: List<String>) : this(*command.toTypedArray())

  fun withExePath(exePath: String): GeneralCommandLine = apply { this.exePath = exePath }

  fun withParameters(vararg parameters: String): GeneralCommandLine = apply { this.parameters += parameters }

  fun withParameters(parameters: List<String>): GeneralCommandLine = apply { this.parameters += parameters }

  fun withEnvironment(environment: Map<String, String>?): GeneralCommandLine = apply { environment?.let { extraEnvironment.putAll(it) } }

  /** Whether the program's error output goes into its standard output. */
  fun withRedirectErrorStream(redirect: Boolean): GeneralCommandLine = apply { redirectErrorStream = redirect }

  private var redirectErrorStream = false

  /** The variables added to the parent environment. */
  val environment: MutableMap<String, String> get() = extraEnvironment

  /** The environment the program starts from (this process's). */
  val parentEnvironment: Map<String, String> get() = System.getenv()

  fun addParameter(parameter: String) {
    parameters += parameter
  }

  fun addParameters(parameters: List<String>) {
    this.parameters += parameters
  }

  fun addParameters(vararg parameters: String) {
    this.parameters += parameters
  }

  /** The folder the process starts in, or null for the current one. */
  val workingDirectory: java.nio.file.Path? get() = workDirectory?.toPath()

  fun withWorkDirectory(directory: File?): GeneralCommandLine = apply { workDirectory = directory }

  fun withWorkDirectory(path: String?): GeneralCommandLine = apply { workDirectory = path?.let { File(it) } }

  fun withWorkingDirectory(path: java.nio.file.Path?): GeneralCommandLine = apply { workDirectory = path?.toFile() }

  fun withEnvironment(key: String, value: String): GeneralCommandLine = apply { extraEnvironment[key] = value }

  fun createProcess(): Process =
    ProcessBuilder(listOf(exePath!!) + parameters).directory(workDirectory).apply { environment().putAll(extraEnvironment) }
      .redirectErrorStream(redirectErrorStream).start()

  override fun toString() = (listOfNotNull(exePath) + parameters).joinToString(" ")
}
