/*
 * Refreshes the run configuration editor's deploy tooltips whenever a watched Swing document's
 * text changes.
 */
package com.android.tools.asfp.run.configs

import com.intellij.ui.DocumentAdapter

import javax.swing.event.DocumentEvent

internal class DeployTooltipDocumentAdapter(private val editor: SoongTestRunConfigurationEditor) : DocumentAdapter() {
  override fun textChanged(e: DocumentEvent) = editor.updateDeployTooltips()
}
