// Stand-in for the IDE's com.android.tools.idea.wizard.model.ModelWizard: steps shown in their order; leaving the last
// one forward finishes their models.
package com.android.tools.idea.wizard.model

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

class ModelWizard private constructor(private val steps: List<ModelWizardStep<*>>) : Disposable {
  var currentIndex: Int = 0
    private set

  val currentStep: ModelWizardStep<*> get() = steps[currentIndex]

  val isLastStep: Boolean get() = currentIndex == steps.lastIndex

  /** The page of the current step. */
  val currentComponent: JComponent get() = currentStep.component

  /** Enters the first step; returns its component. */
  fun start(): JComponent {
    currentIndex = 0
    currentStep.enter()
    return currentStep.component
  }

  /** Leaves the current step forward: enters the next one, or after the last one finishes the models. True when finished. */
  fun goForward(): Boolean {
    currentStep.proceed()
    if (isLastStep) {
      steps.map { it.modelOf() }.distinct().forEach { it.handleFinished() }
      return true
    }
    currentIndex++
    currentStep.enter()
    return false
  }

  fun goBack() {
    if (currentIndex > 0) {
      currentIndex--
      currentStep.enter()
    }
  }

  override fun dispose() = steps.map { it.modelOf() }.distinct().forEach { Disposer.dispose(it) }

  private fun ModelWizardStep<*>.modelOf(): WizardModel =
    ModelWizardStep::class.java.getDeclaredField("model").apply { isAccessible = true }.get(this) as WizardModel

  class Builder {
    private val steps = mutableListOf<ModelWizardStep<*>>()

    fun addStep(step: ModelWizardStep<*>): Builder = apply { steps += step }

    fun build(): ModelWizard = ModelWizard(steps.toList())
  }
}
