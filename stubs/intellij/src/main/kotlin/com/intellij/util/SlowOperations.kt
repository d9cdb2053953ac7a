// Stand-in for the IntelliJ Platform's com.intellij.util.SlowOperations: this host does not check for slow operations on
// the UI thread, so a section marked as a known issue needs nothing closed.
package com.intellij.util

object SlowOperations {
  @JvmStatic
  fun knownIssue(ytIssueId: String): AutoCloseable = AutoCloseable {}
}
