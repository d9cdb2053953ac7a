/*
 * Supplies a floating toolbar for main editors with two buttons that accept or reject all pending
 * changes in that editor through the project's FinishChangesSessionManager. The platform asks
 * isApplicable first, then register passes the toolbar component to the session manager from a
 * coroutine tied to the toolbar's disposable. Each button finds its editor and project from the
 * click's data context and calls the matching manager method. A custom component shows each
 * button's text beside its icon.
 */
package com.google.tools.intellij.aiplugin.transform

import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.toolbar.floating.FloatingToolbarComponent
import com.intellij.openapi.editor.toolbar.floating.FloatingToolbarProvider
import com.intellij.openapi.editor.toolbar.floating.isInsideMainEditor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.util.cancelOnDispose
import javax.swing.Icon
import javax.swing.JComponent
import kotlinx.coroutines.launch

class FinishChangesFloatingToolbarProvider : FloatingToolbarProvider {
  /**
   * False turns off the platform's automatic hiding, so the toolbar stays visible until whatever
   * drives the component changes that.
   */
  override val autoHideable: Boolean = false

  /**
   * The getter builds a new group with fresh action instances on every access.
   */
  override val actionGroup: ActionGroup
    get() = DefaultActionGroup(AcceptAllAction(), RejectAllAction())

  /**
   * A null editor yields false, because null never equals MAIN_EDITOR, so both the placement check
   * and the editor kind must pass.
   */
  override fun isApplicable(dataContext: DataContext): Boolean {
    val editor = dataContext.getData(CommonDataKeys.EDITOR)

    // Only main editors get the toolbar.
    return dataContext.isInsideMainEditor() && editor?.editorKind == EditorKind.MAIN_EDITOR
  }

  override fun register(
    dataContext: DataContext,
    component: FloatingToolbarComponent,
    parentDisposable: Disposable,
  ) {
    // If the project or editor is missing, nothing is registered and the component is never handed
    // to the manager.
    val project = dataContext.getData(CommonDataKeys.PROJECT) ?: return
    val editor = dataContext.getData(CommonDataKeys.EDITOR) ?: return

    val sessionManager = FinishChangesSessionManager.getInstance(project)

    // Registration runs asynchronously in the manager's scope, and cancelOnDispose cancels the job
    // when parentDisposable is disposed, so the coroutine cannot outlive the toolbar.
    sessionManager.coroutineScope
      .launch {
        sessionManager.registerFinishChanges(editor, component)
      }
      .cancelOnDispose(parentDisposable)
  }

  /**
   * Shared base for both buttons, which differ only in text, icon and the onClick callback.
   */
  private abstract class FinishChangesAction(
    text: String,
    description: String,
    icon: Icon,
    private val onClick: (Project, Editor) -> Unit,
  ) : DumbAwareAction(text, description, icon), CustomComponentAction {
    override fun actionPerformed(e: AnActionEvent) {
      val editor = e.dataContext.getData(CommonDataKeys.EDITOR) ?: return
      // The project comes from the editor itself, and a click without an editor or project does
      // nothing.
      val project = editor.project ?: return
      onClick(project, editor)
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
      // Presentation updates for these actions run on a background thread, not the UI thread.
      return ActionUpdateThread.BGT
    }

    override fun createCustomComponent(
      presentation: Presentation,
      place: String,
    ): JComponent {
      // Renders the presentation text next to the icon at the toolbar's default minimum button
      // size.
      return ActionButtonWithText(
        this,
        presentation,
        place,
        ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE,
      )
    }
  }

  /**
   * Calls acceptAll on the session manager for the clicked editor.
   */
  private class AcceptAllAction :
    FinishChangesAction(
      text = SmlIjBundle.message("ai.companion.code.transform.finishchanges.accept.all.text"),
      description =
        SmlIjBundle.message("ai.companion.code.transform.finishchanges.accept.all.description"),
      icon = AllIcons.Actions.Checked,
      onClick = { project, editor ->
        FinishChangesSessionManager.getInstance(project).acceptAll(editor)
      },
    )

  /**
   * Calls rejectAll on the session manager for the clicked editor.
   */
  private class RejectAllAction :
    FinishChangesAction(
      text = SmlIjBundle.message("ai.companion.code.transform.finishchanges.reject.all.text"),
      description =
        SmlIjBundle.message("ai.companion.code.transform.finishchanges.reject.all.description"),
      icon = AllIcons.Actions.Rollback,
      onClick = { project, editor ->
        FinishChangesSessionManager.getInstance(project).rejectAll(editor)
      },
    )
}
