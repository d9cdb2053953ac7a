/*
 * A callback that forwards a table row choice, or null for no row, to the tab's updateSelection.
 */
package com.android.tools.idea.play.findings.ui

import com.android.tools.idea.findings.model.AppFinding

private class FindingsTabTableSelection(private val tab: FindingsTab) : (AppFinding?) -> Unit {

  override fun invoke(finding: AppFinding?) {
    tab.updateSelection(finding)
  }
}
