package com.android.tools.asfp.run.configs

import com.intellij.openapi.ui.LabeledComponent

import javax.swing.JPanel

/**
 * Overrides doLayout to place [label] at the top left, as tall as the module text field,
 * and [moduleInput] to its right, 10 px after the label, filling the remaining space.
 */
internal class ModuleFieldComponent(
  private val editor: SoongTestRunConfigurationEditor,
  private val moduleInput: JPanel,
) : LabeledComponent<JPanel>() {
  override fun doLayout() {
    val lw = label.preferredSize.width
    // A 60 px label gives mx 70; in a 65 px component mx clamps to 65 and the input width to 0.
    val mx = (lw + 10).coerceAtMost(width)
    label.setBounds(0, 0, lw, editor.testModuleTextField.preferredSize.height)
    moduleInput.setBounds(mx, 0, (width - mx).coerceAtLeast(0), height)
  }
}
