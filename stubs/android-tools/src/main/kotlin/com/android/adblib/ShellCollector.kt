// Stand-in for adblib's ShellCollector: turns a shell command's output into the values its flow emits.
package com.android.adblib

interface ShellCollector<T> {
  fun collect(stdout: ByteArray, stderr: ByteArray, exitCode: Int): T
}
