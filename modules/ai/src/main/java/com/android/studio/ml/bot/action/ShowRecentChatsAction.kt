package com.android.studio.ml.bot.action

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.history.SessionInfo
import com.android.studio.ml.bot.history.SessionManager
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.wm.ToolWindow
import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.ListSelectionModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The chat tool window's "Recent Chats" title action: a popup of the stored chat sessions, latest
 * first; choosing one hands [ChatSessionAction.SelectSession] to [onAction] in [coroutineScope].
 */
class ShowRecentChatsAction(
  private val toolWindow: ToolWindow,
  private val coroutineScope: CoroutineScope,
  private val isVisible: () -> Boolean,
  private val onAction: suspend (ChatSessionAction) -> Unit,
) : AnAction("Recent Chats", "Show recent chats", AllIcons.Vcs.History), DumbAware {
  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = isVisible()
  }

  override fun actionPerformed(e: AnActionEvent) {
    val user = Authenticator.getInstance().authenticationState.value.toSessionUser()
    val sessions =
      SessionManager.getInstance(toolWindow.project)
        .availableSessions(user, ResponseMode.Chat)
        .sortedByDescending { it.lastUpdateTimestamp }
    val list = JList(sessions.toTypedArray())
    list.selectionMode = ListSelectionModel.SINGLE_SELECTION
    list.cellRenderer = object : DefaultListCellRenderer() {
      override fun getListCellRendererComponent(l: JList<*>?, value: Any?, index: Int, selected: Boolean, focus: Boolean) =
        super.getListCellRendererComponent(l, (value as? SessionInfo)?.title ?: (value as? SessionInfo)?.id, index, selected, focus)
    }
    val popup = JBPopupFactory.getInstance().createComponentPopupBuilder(list, list).setTitle("Recent Chats").createPopup()
    list.addListSelectionListener {
      val chosen = list.selectedValue ?: return@addListSelectionListener
      popup.cancel()
      coroutineScope.launch { onAction(ChatSessionAction.SelectSession(chosen)) }
    }
    popup.showUnderneathOf(toolWindow.component)
  }
}
