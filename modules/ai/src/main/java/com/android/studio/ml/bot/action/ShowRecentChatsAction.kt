package com.android.studio.ml.bot.action

import androidx.compose.runtime.mutableStateOf
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.history.SessionManager
import com.android.studio.ml.bot.ui.compose.StudioBotToolWindowComposePanel
import com.android.studio.ml.bot.ui.compose.timeline.ComposeChatTimelineController
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.wm.ToolWindow
import java.awt.Dimension
import java.awt.Point
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The chat tool window's "Recent Chats" title action: a popup ([RecentChatsPopupContent]) of the
 * stored chat sessions, the current one first, then the others latest first; choosing one hands
 * [ChatSessionAction.SelectSession] to [onAction] in [coroutineScope], deleting one
 * [ChatSessionAction.DeleteSession].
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

  /** The stored Chat sessions: the current one (else the latest) and the others, latest first. */
  private fun recentChats(): RecentChatsState {
    val user = Authenticator.getInstance().authenticationState.value.toSessionUser()
    val sessions =
      SessionManager.getInstance(toolWindow.project)
        .availableSessions(user, ResponseMode.Chat)
        .sortedByDescending { it.lastUpdateTimestamp }
    val currentId = ComposeChatTimelineController.getInstance(toolWindow.project).currentSessionInfo.value?.id
    val current = sessions.firstOrNull { it.id == currentId } ?: sessions.firstOrNull() ?: return RecentChatsState.Empty
    return RecentChatsState.Loaded(RecentChats(current, sessions.filter { it !== current }))
  }

  override fun actionPerformed(e: AnActionEvent) {
    val state = mutableStateOf<RecentChatsState>(RecentChatsState.Initializing)
    var popup: JBPopup? = null
    val window = toolWindow.component
    val metrics = ToolWindowMetrics(window.width, window.height, window.locationOnScreen)
    // Under the title button that was clicked, else under the tool window.
    val anchor = e.inputEvent?.component ?: window
    val panel = StudioBotToolWindowComposePanel {
      RecentChatsPopupContent(
        recentChats = state.value,
        onSelectSession = { session -> coroutineScope.launch { onAction(ChatSessionAction.SelectSession(session)) } },
        onDeleteSession = { session ->
          coroutineScope.launch {
            onAction(ChatSessionAction.DeleteSession(session))
            state.value = recentChats()
          }
        },
        popupProvider = { popup },
        toolWindowMetrics = metrics,
      )
    }
    // The Swing side cannot measure the composable: the popup gets its collapsed width and room for a few rows.
    panel.preferredSize = Dimension((metrics.width * 0.6).toInt(), minOf(metrics.height, 240))
    popup = JBPopupFactory.getInstance().createComponentPopupBuilder(panel, panel).setTitle("Recent Chats").createPopup()
    popup.showUnderneathOf(anchor)
    // The title buttons hand no input event here: the popup then opens at the tool window's right, below its title row.
    if (anchor === window) popup.setLocation(Point(metrics.locationOnScreen.x + (metrics.width * 0.4).toInt(), metrics.locationOnScreen.y + 40))
    state.value = recentChats()
  }
}
