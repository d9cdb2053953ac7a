package com.google.gct.wizard

import javax.swing.JComponent

/** What a wizard page's navigation acts on: the wizard dialog, its pages and its component. */
interface WizardDialogController {
  /** The dialog's component, the parent of error messages. */
  val component: JComponent?

  fun hasNextPage(): Boolean

  fun goNext()

  fun goPrevious()

  fun cancel()
}
