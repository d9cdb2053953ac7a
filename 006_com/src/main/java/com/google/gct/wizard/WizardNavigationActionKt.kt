package com.google.gct.wizard

import androidx.compose.runtime.Composable
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.theme.outlinedButtonStyle

@Composable
internal fun WizardActionButton(action: WizardNavigationAction, wizardContext: WizardDialogController, style: ButtonStyle = JewelTheme.outlinedButtonStyle) {
  // invoke and displayText are member extensions, so both the action and the controller must be in
  // scope as receivers.
  OutlinedButton(onClick = { with(wizardContext) { with(action) { invoke() } } }, enabled = action.enabled, style = style) {
    Text(with(action) { wizardContext.displayText() })
  }
}
