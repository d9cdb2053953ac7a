// Stand-in for the IntelliJ Platform's com.intellij.execution.process.ProcessOutput: what a finished process wrote and
// its exit code.
package com.intellij.execution.process

class ProcessOutput {
  private val out = StringBuffer()
  private val err = StringBuffer()

  constructor()

  constructor(stdout: String, stderr: String, exitCode: Int, timeout: Boolean, cancelled: Boolean) {
    out.append(stdout)
    err.append(stderr)
    this.exitCode = exitCode
    isTimeout = timeout
    isCancelled = cancelled
  }

  val stdout: String @JvmName("stdoutText") get() = out.toString()
  val stderr: String @JvmName("stderrText") get() = err.toString()

  // The Java getters, for callers that name them (e.g. as a function reference).
  fun getStdout(): String = stdout

  fun getStderr(): String = stderr

  /** The output's non-empty lines. */
  val stdoutLines: List<String>
    get() = stdout.lines().filter { it.isNotEmpty() }

  var exitCode: Int = -1
  var isCancelled: Boolean = false
  var isTimeout: Boolean = false

  fun appendStdout(text: String) {
    out.append(text)
  }

  fun appendStderr(text: String) {
    err.append(text)
  }
}
