// Stand-in for the IDE's com.android.tools.idea.wizard.model.WizardModel: the data a wizard's steps fill in; the
// wizard calls [handleFinished] once after its last step.
package com.android.tools.idea.wizard.model

import com.intellij.openapi.Disposable

abstract class WizardModel : Disposable {
  abstract fun handleFinished()

  override fun dispose() {}
}
