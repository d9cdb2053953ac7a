/*
 * Models the wizard's back, cancel and proceed buttons as a sealed hierarchy that pairs an enabled
 * flag with an action on the controller. WizardActionButton draws one as an outlined button:
 * displayText gives its label and a click goes through invoke, which shows an error dialog for
 * unexpected exceptions.
 */
package com.google.gct.wizard

import androidx.compose.runtime.Composable
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.ui.Messages
import java.util.concurrent.CancellationException
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.theme.outlinedButtonStyle

sealed class WizardNavigationAction private constructor(
  val enabled: Boolean,
  val action: WizardDialogController.() -> Unit,
  val text: String? = null,
) {
  fun WizardDialogController.displayText(): String =
    text ?: when (this@WizardNavigationAction) {
      is Back -> "Previous"
      is Cancel -> "Cancel"
      is Proceed -> hasNextPage().let { if (it) "Next" else "Finish" }
    }

  internal fun WizardDialogController.invoke() {
    val parentComponent = component
    val message = "An unexpected error occurred. See idea.log for details."
    val title = "Error"
    try {
      action()
    } catch (e: Exception) {
      // Cancellation and control-flow exceptions are rethrown so they keep propagating instead of
      // being logged as errors.
      if (e is CancellationException || e is ControlFlowException) throw e
      val logger = logger<StructuredFlowWizard>()
      logger.error(e)
      Messages.showErrorDialog(parentComponent, message, title)
    }
  }

  class Back(enabled: Boolean = true) : WizardNavigationAction(enabled, { goPrevious() }) {
    companion object {
      val disabled = Back(false)
    }
  }

  class Cancel(enabled: Boolean = true) : WizardNavigationAction(enabled, { cancel() }) {
    companion object {
      val disabled = Cancel(false)
    }
  }

  class Proceed(enabled: Boolean = true, onProceedProvider: WizardDialogController.() -> Boolean = { true }) :
    WizardNavigationAction(enabled, {
      // The provider can veto navigation: if it returns false, the wizard stays on the current
      // page.
      if (onProceedProvider()) {
        goNext()
      }
    }) {
    companion object {
      val disabled = Proceed(false)
    }
  }
}

@Composable
internal fun WizardActionButton(action: WizardNavigationAction, wizardContext: WizardDialogController, style: ButtonStyle = JewelTheme.outlinedButtonStyle) {
  // Both receivers must be in scope because invoke and displayText are member extensions on the
  // controller.
  OutlinedButton(onClick = { with(wizardContext) { with(action) { invoke() } } }, enabled = action.enabled, style = style) {
    Text(with(action) { wizardContext.displayText() })
  }
}
