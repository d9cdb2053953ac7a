/*
 * Shows a floating editor toolbar only while the open file has a pending agent change in the
 * project's AgentChangesDrawerState, and lets the user step between changed files and accept or
 * reject that file's change. register watches the state's changes flow to show or hide the
 * toolbar. Each action reads the project and file from its event's data context, looks up the same
 * project service and works on the current snapshot in changes.value. The order of that list sets
 * the previous/next navigation and the position counter.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import androidx.annotation.VisibleForTesting
import com.android.studio.ml.DefaultBrandingProviderFactory
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.SmlBundle
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.CommonDataKeys.PROJECT
import com.intellij.openapi.actionSystem.CommonDataKeys.VIRTUAL_FILE
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DecorativeElement
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.toolbar.floating.FloatingToolbarComponent
import com.intellij.openapi.editor.toolbar.floating.FloatingToolbarProvider
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.ui.components.JBLabel
import com.intellij.util.cancelOnDispose
import javax.swing.JComponent
import kotlinx.coroutines.launch

class AgentChangesFloatingToolbarProvider : FloatingToolbarProvider {

  /**
   * Turns off the platform's automatic hiding, so visibility follows the scheduleShow and
   * scheduleHide calls made in register.
   */
  override val autoHideable = false

  override val actionGroup: ActionGroup
    get() {
      // The getter builds a new group and new action instances on each access. The constructor
      // order below is the toolbar's left-to-right button order.
      val branding = DefaultBrandingProviderFactory.forFirstParty()
      return DefaultActionGroup(
        PreviousFileAction(),
        FileCountDisplayAction(),
        NextFileAction(),
        AcceptAllAction(branding),
        RejectAllAction(branding),
      )
    }

  override fun register(dataContext: DataContext, component: FloatingToolbarComponent, parentDisposable: Disposable) {
    val project = dataContext.getData(CommonDataKeys.PROJECT) ?: return
    val file = dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    val drawerState = project.service<AgentChangesDrawerState>()
    // Show the toolbar only while the file has a pending agent change.
    val job = drawerState.scope.launch {
      // Runs once per emission of the flow. For example, if a later emission no longer contains an
      // entry for this file, the toolbar is scheduled to hide.
      drawerState.changes.collect { changes ->
        if (changes.any { it.file == file }) component.scheduleShow() else component.scheduleHide()
      }
    }
    // Ties the collector to parentDisposable. Without this, collection would keep running in the
    // state's scope after the toolbar's owner is disposed.
    job.cancelOnDispose(parentDisposable)
  }

  @VisibleForTesting
  internal class AcceptAllAction(branding: ProductBrandingProvider) :
    DumbAwareAction(branding.diffKeepAll, branding.diffInEditorKeepToolbarDescription, AllIcons.Actions.Checked), CustomComponentAction {

    override fun actionPerformed(e: AnActionEvent) {
      val project = PROJECT.getData(e.dataContext) ?: return
      val file = VIRTUAL_FILE.getData(e.dataContext) ?: return
      val drawerState = project.service<AgentChangesDrawerState>()
      // singleOrNull returns null when no change or more than one change matches this file. The
      // action does nothing in either case.
      val change = drawerState.changes.value.singleOrNull { it.file == file } ?: return
      drawerState.acceptChange(change)
    }

    override fun createCustomComponent(presentation: Presentation, place: String): JComponent =
      ActionButtonWithText(this, presentation, place, ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE)
  }

  @VisibleForTesting
  internal class RejectAllAction(branding: ProductBrandingProvider) :
    DumbAwareAction(branding.diffRevertAll, branding.diffInEditorRevertToolbarDescription, AllIcons.Actions.Rollback), CustomComponentAction {

    override fun actionPerformed(e: AnActionEvent) {
      val project = PROJECT.getData(e.dataContext) ?: return
      val file = VIRTUAL_FILE.getData(e.dataContext) ?: return
      val drawerState = project.service<AgentChangesDrawerState>()
      // Same matching rule as accept: exactly one change for the file must exist, and only that
      // change is rolled back.
      val change = drawerState.changes.value.singleOrNull { it.file == file } ?: return
      drawerState.rollbackChange(change)
    }

    override fun createCustomComponent(presentation: Presentation, place: String): JComponent =
      ActionButtonWithText(this, presentation, place, ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE)
  }

  @VisibleForTesting
  internal class PreviousFileAction :
    DumbAwareAction(
      SmlBundle.message("sml.studiobot.editor.changes.toolbar.previous.file"),
      SmlBundle.message("sml.studiobot.editor.changes.toolbar.previous.file.description"),
      AllIcons.General.ArrowLeft,
    ),
    CustomComponentAction {

    override fun actionPerformed(e: AnActionEvent) {
      val project = PROJECT.getData(e.dataContext) ?: return
      val file = VIRTUAL_FILE.getData(e.dataContext) ?: return
      val drawerState = project.service<AgentChangesDrawerState>()
      val changes = drawerState.changes.value
      val currentIndex = changes.indexOfFirst { it.file == file }
      // indexOfFirst gives -1 when the file has no change and 0 when it is first, so both cases
      // stop here. For example, in [A, B, C] with B open, the index is 1 and A's inline diff
      // opens.
      if (currentIndex < 1) return
      changes[currentIndex - 1].openInlineDiff()
    }

    /**
     * update and actionPerformed for these actions read the shared state on the event dispatch
     * thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.EDT

    override fun update(e: AnActionEvent) {
      val project = PROJECT.getData(e.dataContext) ?: return
      val file = VIRTUAL_FILE.getData(e.dataContext) ?: return
      val drawerState = project.service<AgentChangesDrawerState>()
      val changes = drawerState.changes.value
      // The button is hidden when there are fewer than two changes. With two or more it shows, but
      // it is disabled when the open file is the first entry.
      if (changes.size < 2) {
        e.presentation.setEnabledAndVisible(false)
      } else {
        e.presentation.setEnabledAndVisible(true)
        if (changes.firstOrNull()?.file == file) {
          e.presentation.isEnabled = false
        }
      }
    }

    override fun createCustomComponent(presentation: Presentation, place: String): JComponent =
      ActionButton(this, presentation, place, ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE)
  }

  @VisibleForTesting
  internal class NextFileAction :
    DumbAwareAction(
      SmlBundle.message("sml.studiobot.editor.changes.toolbar.next.file"),
      SmlBundle.message("sml.studiobot.editor.changes.toolbar.next.file.description"),
      AllIcons.General.ArrowRight,
    ) {

    override fun getActionUpdateThread() = ActionUpdateThread.EDT

    override fun update(e: AnActionEvent) {
      val project = PROJECT.getData(e.dataContext) ?: return
      val file = VIRTUAL_FILE.getData(e.dataContext) ?: return
      val drawerState = project.service<AgentChangesDrawerState>()
      val changes = drawerState.changes.value
      // Visible and enabled only with two or more changes, then disabled when the open file is the
      // last entry, mirroring PreviousFileAction.
      e.presentation.setEnabledAndVisible(changes.size >= 2)
      if (changes.lastOrNull()?.file == file) {
        e.presentation.isEnabled = false
      }
    }

    override fun actionPerformed(e: AnActionEvent) {
      val project = PROJECT.getData(e.dataContext) ?: return
      val file = VIRTUAL_FILE.getData(e.dataContext) ?: return
      val drawerState = project.service<AgentChangesDrawerState>()
      val changes = drawerState.changes.value
      val currentIndex = changes.indexOfFirst { it.file == file }
      // Stops when the file is absent or already last. For example, in [A, B, C] with B open, the
      // index is 1 and C's inline diff opens.
      if (currentIndex == -1 || currentIndex == changes.size - 1) return
      changes[currentIndex + 1].openInlineDiff()
    }
  }

  @VisibleForTesting
  internal class FileCountDisplayAction :
    DecorativeElement(), CustomComponentAction {

    /**
     * One label per action instance. It is returned from createCustomComponent and changed
     * directly in update, so every component made for this instance shows the same text.
     */
    private val textLabel = JBLabel().apply {
      isVisible = false
      isOpaque = false
    }

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun update(e: AnActionEvent) {
      val project = PROJECT.getData(e.dataContext) ?: return
      val file = VIRTUAL_FILE.getData(e.dataContext) ?: return
      val drawerState = project.service<AgentChangesDrawerState>()
      val changes = drawerState.changes.value
      // With fewer than two changes the counter is hidden, matching the navigation buttons.
      if (changes.size < 2) {
        textLabel.isVisible = false
        return
      }
      val index = changes.indexOfFirst { it.file == file }
      // When the file has no change, the label keeps whatever text and visibility it already had.
      if (index == -1) return

      textLabel.isVisible = true
      // Converts the index to one-based for display. For example, index 1 in a list of 3 passes 2
      // and 3 to the message.
      val newText = SmlBundle.message("sml.studiobot.editor.changes.toolbar.files.count", index + 1, changes.size)
      if (textLabel.text != newText) {
        textLabel.text = newText
      }
    }

    /**
     * Returns the shared label instead of a new component, so text set in update appears in the
     * toolbar without rebuilding anything.
     */
    override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
      return textLabel
    }
  }
}
