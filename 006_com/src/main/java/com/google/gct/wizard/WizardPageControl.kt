/*
 * Turns per-page hooks into footer actions: each can* result becomes its button's enabled flag,
 * and onProceed supplies the check run before goNext.
 */
package com.google.gct.wizard

@Suppress("unused")
abstract class WizardPageControl {
  open suspend fun shouldShow() = true

  open fun canCancel() = true

  fun cancelAction(): WizardNavigationAction = WizardNavigationAction.Cancel(canCancel())

  open fun canGoBack() = true

  fun backAction(): WizardNavigationAction = WizardNavigationAction.Back(canGoBack())

  open fun canProceed() = true

  open fun onProceed(): WizardDialogController.() -> Boolean = { true }

  fun proceedAction(): WizardNavigationAction = WizardNavigationAction.Proceed(canProceed(), onProceed())
}
