package com.android.tools.idea.projectsystem.lightbuild.filters

/** Passes the daemon's output lines of a test run on to the test console, each as a line of text. */
class LightbuildTestOutputFilter(private val output: (String) -> Unit) {
  fun filter(line: String) = output(if (line.endsWith("\n")) line else line + "\n")

  /** [line] without its ANSI escape sequences and line end, as the test-result processor reads it. */
  fun cleanLine(line: String): String = line.replace(Regex("\u001B\\[[0-9;?]*[A-Za-z]"), "").trimEnd('\n', '\r')
}
