package com.android.tools.idea.projectsystem.lightbuild.filters

/** Passes the daemon's output lines of a test run on to the test console, each as a line of text. */
class LightbuildTestOutputFilter(private val output: (String) -> Unit) {
  fun filter(line: String) = output(if (line.endsWith("\n")) line else line + "\n")
}
