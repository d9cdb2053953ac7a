/*
 * Zero-argument callback that tells the findings tab its filter changed.
 */
package com.android.tools.idea.play.findings.ui

internal class SeverityFilterCallback(private val tab: FindingsTab) : () -> Unit {
  override fun invoke() {
    tab.onFilterUpdated()
  }
}
