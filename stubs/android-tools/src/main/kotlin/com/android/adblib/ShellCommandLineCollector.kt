// Stand-in for adblib's withLineCollector: a shell command whose output comes as lines, then its exit code.
package com.android.adblib

fun ShellCommand<*>.withLineCollector(): ShellCommand<ShellCommandOutputElement> =
  ShellCommand(services, device, command, null, asLines = true)
