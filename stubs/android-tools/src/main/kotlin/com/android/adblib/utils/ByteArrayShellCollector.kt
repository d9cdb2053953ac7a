// Stand-in for adblib's ByteArrayShellCollector: collects stdout bytes, stderr text and the exit code.
package com.android.adblib.utils

import com.android.adblib.ShellCollector

class ByteArrayShellCollector : ShellCollector<ByteArrayShellCollector.CommandResult> {
  override fun collect(stdout: ByteArray, stderr: ByteArray, exitCode: Int) =
    CommandResult(stdout, stderr.toString(Charsets.UTF_8), exitCode)

  class CommandResult(val stdout: ByteArray, val stderr: String, val exitCode: Int)
}
