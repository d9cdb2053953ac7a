/*
 * Shows an error message beside the standard error icon in a centered flow-layout row;
 * LoadableView.showErrorView places it as the parent view's content.
 */
package com.android.tools.sherlock.common.system.views.common

import com.intellij.icons.AllIcons
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import java.awt.FlowLayout
import javax.swing.JPanel

class ErrorView(errorMessage: String) : JBPanel<ErrorView>() {
  init {
    val errorPanel = JPanel(FlowLayout(FlowLayout.CENTER))
    val errorIcon = JBLabel(AllIcons.General.Error)
    val errorLabel = JBLabel(errorMessage)

    errorPanel.add(errorIcon)
    errorPanel.add(errorLabel)
    add(errorPanel)
  }
}
