// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.intention.impl.ShowIntentionActionsHandler: Alt+Enter in
// an editor lists the registered intention actions (`com.intellij.intentionAction`, by `<className>`) available at the
// caret, and those the `intentionMenuContributor` extensions add there; choosing one (double click or Enter) runs it.
package com.intellij.codeInsight.intention.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.psi.PsiDocumentManager
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JList
import javax.swing.KeyStroke

object ShowIntentionActionsHandler {
  /** The registered intentions available in [editor] now. */
  fun availableIntentions(project: Project, editor: Editor): List<IntentionAction> {
    val app = ApplicationManager.getApplication() as? ApplicationImpl ?: return emptyList()
    val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return emptyList()
    return app.plugins.extensions("com.intellij.intentionAction").mapNotNull { ext ->
      val name = ext.element.getElementsByTagName("className").item(0)?.textContent?.trim() ?: return@mapNotNull null
      runCatching { Class.forName(name).getDeclaredConstructor().newInstance() as IntentionAction }.getOrNull()
    }.plus(mutableListOf<IntentionAction>().also { contributed ->
      // The `intentionMenuContributor` extensions' actions for the caret's offset (e.g. for the problem there).
      com.intellij.openapi.extensions.ExtensionPointName<com.intellij.codeInsight.daemon.impl.IntentionMenuContributor>(
        "com.intellij.intentionMenuContributor").extensionList.forEach { contributor ->
        runCatching { contributor.collectActions(editor, file, contributed, -1, editor.caretModel.offset) }
      }
    }).filter { runCatching { it.isAvailable(project, editor, file) }.getOrDefault(false) }
  }

  /** Shows the available intentions in a list at the caret; returns false when there is none. */
  fun invoke(project: Project, editor: Editor): Boolean {
    val intentions = availableIntentions(project, editor)
    if (intentions.isEmpty()) return false
    val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return false
    val list = JList(intentions.map { it.text }.toTypedArray()).apply { selectedIndex = 0 }
    val popup = JBPopupFactory.getInstance().createComponentPopupBuilder(list, list).setRequestFocus(true).createPopup()
    val run = {
      popup.cancel()
      intentions.getOrNull(list.selectedIndex)?.invoke(project, editor, file)
    }
    list.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) { if (e.clickCount == 2) run() }
    })
    list.registerKeyboardAction({ run() }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), javax.swing.JComponent.WHEN_FOCUSED)
    popup.showInFocusCenter()
    return true
  }
}
