// Stand-in for the IntelliJ Platform's com.intellij.execution.process.ProcessOutput: what a finished process wrote and
// its exit code.
package com.intellij.execution.process

class ProcessOutput {
  private val out = StringBuffer()
  private val err = StringBuffer()

  val stdout: String get() = out.toString()
  val stderr: String get() = err.toString()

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
