// Stand-in for the IDE's com.android.tools.idea.wizard.ui.StudioWizardDialogBuilder: a dialog with Previous, Next (Finish
// on the last step) and Cancel around a ModelWizard's current step.
package com.android.tools.idea.wizard.ui

import com.android.tools.idea.wizard.model.ModelWizard
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JPanel

class StudioWizardDialogBuilder(private val wizard: ModelWizard, private val title: String) {
  fun build(layout: SimpleStudioWizardLayout): DialogWrapper = WizardDialog(wizard, title, layout)

  private class WizardDialog(
    private val wizard: ModelWizard,
    dialogTitle: String,
    private val layout: SimpleStudioWizardLayout,
  ) : DialogWrapper(null) {
    private val page = JPanel(BorderLayout()).apply { preferredSize = Dimension(760, 560) }

    private val previous = object : AbstractAction("Previous") {
      override fun actionPerformed(e: ActionEvent) {
        wizard.goBack()
        showStep()
      }
    }

    private val next = object : AbstractAction("Next") {
      override fun actionPerformed(e: ActionEvent) {
        val finished = try {
          wizard.goForward()
        } catch (e: IllegalStateException) {
          // The step refused to be left (its fields are invalid): stay on it and show why, as a dialog shows a failed validation.
          val errors = panelsOf(wizard.currentComponent).flatMap { it.validateAll() }.map { it.message }
          setErrorText(errors.joinToString("<br>").ifEmpty { e.message })
          return
        }
        setErrorText(null)
        if (finished) close(OK_EXIT_CODE) else showStep()
      }
    }

    init {
      title = dialogTitle
      Disposer.register(myDisposable, wizard)
      wizard.start()
      showStep()
      init()
    }

    private fun showStep() {
      page.removeAll()
      page.add(layout.decorate(wizard.currentStep.title, wizard.currentComponent))
      page.revalidate()
      page.repaint()
      previous.isEnabled = wizard.currentIndex > 0
      next.putValue(Action.NAME, if (wizard.isLastStep) "Finish" else "Next")
    }

    override fun createCenterPanel(): JComponent = page

    private fun panelsOf(component: java.awt.Component): List<DialogPanel> =
      listOfNotNull(component as? DialogPanel) + ((component as? java.awt.Container)?.components.orEmpty().flatMap { panelsOf(it) })

    override fun createActions(): Array<Action> = arrayOf(previous, next, cancelAction)
  }
}
