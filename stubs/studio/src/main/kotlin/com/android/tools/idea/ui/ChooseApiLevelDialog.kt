// Stand-in for the IDE's com.android.tools.idea.ui.ChooseApiLevelDialog: asks for an API level.
package com.android.tools.idea.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import javax.swing.JComponent
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel

/**
 * Asks for a level with a 1–99 spinner, where Android Studio's dialog has the user pick from an
 * API distribution chart.
 */
class ChooseApiLevelDialog(project: Project?, apiLevel: Int) : DialogWrapper(project) {
  private val spinner = JSpinner(SpinnerNumberModel(apiLevel.coerceIn(1, 99), 1, 99, 1))

  init {
    title = "Android Platform/API Version Distribution"
    init()
  }

  override fun createCenterPanel(): JComponent = spinner

  fun getSelectedApiLevel(): Int = spinner.value as Int
}
