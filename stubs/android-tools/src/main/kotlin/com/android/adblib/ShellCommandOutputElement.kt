// Stand-in for adblib's ShellCommandOutputElement: one line of a shell command's output, or its exit code.
package com.android.adblib

sealed class ShellCommandOutputElement {
  class StdoutLine(val contents: String) : ShellCommandOutputElement()

  class StderrLine(val contents: String) : ShellCommandOutputElement()

  class ExitCode(val exitCode: Int) : ShellCommandOutputElement()
}
