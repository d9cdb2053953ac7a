// Stand-in for the IDE's com.android.tools.idea.wizard.model.ModelWizardStep: one page of a ModelWizard over [model].
package com.android.tools.idea.wizard.model

import javax.swing.JComponent

abstract class ModelWizardStep<M : WizardModel>(protected val model: M, val title: String) {
  /** Called each time the wizard shows this step. */
  protected open fun onEntering() {}

  /** Called when the user leaves this step forward; an exception keeps the wizard on it. */
  protected open fun onProceeding() {}

  protected abstract fun getComponent(): JComponent

  internal fun enter() = onEntering()

  internal fun proceed() = onProceeding()

  internal val component: JComponent get() = getComponent()
}
