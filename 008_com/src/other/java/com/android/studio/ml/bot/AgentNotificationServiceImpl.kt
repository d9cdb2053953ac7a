/*
 * Shows IDE and operating-system notifications when an agent conversation waits for user input or
 * finishes a long query, and expires them once they are stale. A listener is registered with the
 * conversation manager at construction. It turns query start, query finish and tool-call status
 * changes into notify and dismiss calls keyed by trajectory id. Each notify call hops to the EDT
 * and expires the previous notification for that id. showNotification then decides whether to send
 * a system notification, badge the tool window or post an IDE notification. The notification's
 * open action routes back through showConversation, and ListenerBridge forwards manager events to
 * the project service.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.SmlBundle
import com.google.aiplugin.agents.AgentNotificationService
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.ConversationListener
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationManagerListener
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.intellij.ide.nls.NlsMessages
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationDisplayType
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.notification.NotificationsConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.BadgeIconSupplier
import com.intellij.ui.SystemNotifications
import icons.SmlIcons
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.jetbrains.annotations.VisibleForTesting

/**
 * One instance per project, so the notification maps and registered providers are per project.
 */
@Service(Service.Level.PROJECT)
class AgentNotificationServiceImpl(private val project: Project) : AgentNotificationService, ConversationManagerListener {

  /**
   * When the group is not registered this is null, and showNotification can then only send system
   * notifications and always returns null.
   */
  private val notificationGroup: NotificationGroup? = NotificationGroupManager.getInstance().getNotificationGroup("Gemini - Agent notifications")
  /**
   * Holds the notification currently shown per id so a later notify or dismiss can expire it;
   * entries are removed when expired.
   */
  private val waitingForUserInputNotifications = ConcurrentHashMap<String, Notification>()
  private val conversationFinishedNotifications = ConcurrentHashMap<String, Notification>()

  /**
   * Copy-on-write lists let providers and handlers be added or removed from any thread while
   * showNotification or showConversation iterates them.
   */
  private val visibilityProviders = CopyOnWriteArrayList<(String) -> Boolean>()
  private val conversationHandlers = CopyOnWriteArrayList<AgentNotificationService.ConversationHandler>()

  /**
   * Durations are computed as differences of this clock, so tests can replace it.
   */
  @VisibleForTesting
  internal var currentTimeMillis: () -> Long = { System.currentTimeMillis() }

  @VisibleForTesting
  internal val v2Listener = object : ConversationListener {
    // Start time per trajectory; a finish event with no recorded start produces no notification.
    private val queryStartTimeMap = ConcurrentHashMap<String, Long>()

    override fun onUserQueryStarted(event: ConversationEvent.UserQueryStarted) {
      // A new query makes both kinds of earlier notification for this trajectory stale.
      queryStartTimeMap[event.trajectoryId] = currentTimeMillis()
      dismissWaitingForUserInput(event.trajectoryId)
      dismissConversationFinished(event.trajectoryId)
    }

    override fun onUserQueryFinished(event: ConversationEvent.UserQueryFinished) {
      // Removing the entry means a duplicate finish event for the same start is ignored.
      val startTime = queryStartTimeMap.remove(event.trajectoryId)
      if (startTime != null) {
        // Start at 1000 and finish at 61000 gives 60000 ms, which notifyConversationFinished then
        // compares against LONG_CHAT_RESPONSE_DURATION.
        val durationMillis = currentTimeMillis() - startTime
        // A null error selects the finished message; any error selects the stopped message.
        val success = event.error == null
        notifyConversationFinished(durationMillis.toDuration(DurationUnit.MILLISECONDS), success, event.trajectoryId)
        // The query has ended, so a pending waiting-for-input notification no longer applies.
        dismissWaitingForUserInput(event.trajectoryId)
      }
    }

    override fun onToolCallStatusChanged(event: ConversationEvent.ToolCallStatusChanged) {
      // Entering WAITING_FOR_USER posts a notification and leaving it dismisses one; all other
      // transitions are ignored.
      if (event.step.status == StepStatus.WAITING_FOR_USER) {
        notifyWaitingForUserInput(event.trajectoryId)
      }
      else if (event.oldStatus == StepStatus.WAITING_FOR_USER) {
        dismissWaitingForUserInput(event.trajectoryId)
      }
    }
  }

  /**
   * v2Listener is declared above this block, so it is already initialized when registered here.
   */
  init {
    ConversationManager.getInstance(project).addGlobalConversationListener(v2Listener)
  }

  @VisibleForTesting
  internal var isAppInForeground: () -> Boolean = { ApplicationManager.getApplication().isActive }

  @VisibleForTesting
  internal var isNotificationsEnabled: () -> Boolean = { StudioBotFlags.getInstance().isAgentNotificationsEnabled() }

  @VisibleForTesting
  internal var systemNotifications: () -> SystemNotifications = { SystemNotifications.getInstance() }

  /**
   * The flag is read on the calling thread before the EDT hop.
   */
  override fun notifyWaitingForUserInput(id: String) {
    if (!isNotificationsEnabled()) return
    runInEdt(ModalityState.any()) {
      // Expiring first keeps at most one waiting notification per id.
      dismissWaitingForUserInputInternal(id)
      val title = SmlBundle.message("sml.studiobot.notification.waitingForUserInput.title")
      val content = SmlBundle.message("sml.studiobot.notification.waitingForUserInput.message")
      // A null result means the notification was suppressed, so nothing is stored and a later
      // dismiss does nothing.
      showNotification(id, title, content)?.let {
        waitingForUserInputNotifications[id] = it
      }
    }
  }

  override fun notifyConversationFinished(duration: Duration, success: Boolean, id: String) {
    if (!isNotificationsEnabled()) return
    // Queries shorter than the threshold never notify, whether they succeeded or not.
    if (duration < LONG_CHAT_RESPONSE_DURATION) return

    runInEdt(ModalityState.any()) {
      dismissConversationFinishedInternal(id)
      val durationText = NlsMessages.formatDurationApproximate(duration.inWholeMilliseconds)
      val messageKey = if (success) "sml.studiobot.notification.conversationFinished.message" else "sml.studiobot.notification.conversationStopped.message"
      val content = SmlBundle.message(messageKey, durationText)
      val title = SmlBundle.message("sml.studiobot.notification.conversationFinished.title")
      showNotification(id, title, content)?.let {
        conversationFinishedNotifications[id] = it
      }
    }
  }

  /**
   * Dismissing is not gated by the flag, so notifications still expire after the feature is turned
   * off.
   */
  override fun dismissWaitingForUserInput(id: String) {
    runInEdt(ModalityState.any()) {
      dismissWaitingForUserInputInternal(id)
    }
  }

  override fun dismissConversationFinished(id: String) {
    runInEdt(ModalityState.any()) {
      dismissConversationFinishedInternal(id)
    }
  }

  override fun dismissAllNotifications() {
    runInEdt(ModalityState.any()) {
      // ConcurrentHashMap key iteration tolerates the removals made while it runs.
      waitingForUserInputNotifications.keys.forEach { dismissWaitingForUserInputInternal(it) }
      conversationFinishedNotifications.keys.forEach { dismissConversationFinishedInternal(it) }
    }
  }

  override fun addVisibilityProvider(provider: (String) -> Boolean) {
    visibilityProviders.add(provider)
  }

  override fun removeVisibilityProvider(provider: (String) -> Boolean) {
    visibilityProviders.remove(provider)
  }

  override fun registerConversationHandler(handler: AgentNotificationService.ConversationHandler) {
    conversationHandlers.add(handler)
  }

  override fun unregisterConversationHandler(handler: AgentNotificationService.ConversationHandler) {
    conversationHandlers.remove(handler)
  }

  override fun showConversation(id: String) {
    if (!StudioBotFlags.getInstance().isV2UiEnabled()) {
      findToolWindow()?.activate(null)
      return
    }

    // An empty id only activates the tool window; openChatWindow then skips the follow-up call.
    if (id.isEmpty()) {
      openChatWindow(id)
      return
    }

    // Precedence: the handler already showing this id, then an active handler, then the first
    // registered.
    val handler = conversationHandlers.firstOrNull { it.isShowing(id) }
      ?: conversationHandlers.firstOrNull { it.isActive() }
      ?: conversationHandlers.firstOrNull()

    if (handler != null) {
      handler.showConversation(id)
    }
    else {
      // With no handler, the tool window is activated and showConversation is called again from
      // the activation callback.
      openChatWindow(id)
    }
  }

  private fun dismissWaitingForUserInputInternal(id: String) {
    // Remove-then-expire expires each notification at most once, even if dismiss is called twice.
    waitingForUserInputNotifications.remove(id)?.expire()
  }

  private fun dismissConversationFinishedInternal(id: String) {
    conversationFinishedNotifications.remove(id)?.expire()
  }

  private fun showNotification(id: String, title: String, content: String, type: NotificationType = NotificationType.INFORMATION): Notification? {
    // In the background a system notification is always sent, even when the group lookup returned
    // null.
    val notifyBackground = !isAppInForeground()
    if (notifyBackground) {
      systemNotifications().notify("AgentMode", title, content)
    }

    val group = notificationGroup ?: return null
    val displayType = NotificationsConfiguration.getNotificationsConfiguration().getDisplayType(group.getDisplayId())

    // In the background with balloons enabled for the group, the system notification replaces the
    // IDE one.
    if (notifyBackground && displayType != NotificationDisplayType.NONE) return null

    // Suppress if ToolWindow or the specific conversation is already showing
    val toolWindow = findToolWindow()
    // Comparing with true treats a missing tool window as not visible.
    val isToolWindowVisible = toolWindow?.isVisible == true

    // With the V2 UI, visibility is decided by the visibility providers; otherwise by the tool window.
    val isTabVisible = if (StudioBotFlags.getInstance().isV2UiEnabled()) {
      visibilityProviders.any { it(id) }
    } else {
      isToolWindowVisible
    }

    if (!isTabVisible) {
      // The tool window is badged whenever the conversation is not visible, even if the IDE
      // notification is suppressed below.
      toolWindow?.setIcon(BadgeIconSupplier(SmlIcons.GenericBotToolWindow).getInfoIcon())
    }

    // A visible conversation suppresses the notification unless the group's display type is NONE.
    if (displayType != NotificationDisplayType.NONE && isTabVisible) return null

    val notification = group.createNotification(title, content, type)
    // The expiring action closes the notification when clicked before showing the conversation.
    val action = NotificationAction.createSimpleExpiring(SmlBundle.message("sml.studiobot.notification.action.open")) {
      showConversation(id)
    }
    notification.addAction(action)
    toolWindow?.let { notification.setToolWindowId(it.id) }
    notification.notify(project)
    return notification
  }

  private fun openChatWindow(id: String) {
    // The callback runs after activation, so a handler may exist by then.
    findToolWindow()?.activate {
      if (id.isNotEmpty()) {
        showConversation(id)
      }
    }
  }

  private fun findToolWindow(): ToolWindow? {
    return ToolWindowManager.getInstance(project).getToolWindow("StudioBot")
  }

  /**
   * Each event resolves the project service and casts it, so the registered
   * AgentNotificationService must also be a ConversationManagerListener, or the cast throws
   * ClassCastException.
   */
  class ListenerBridge(private val project: Project) : ConversationManagerListener {
    private fun getDelegate(): ConversationManagerListener {
      return project.service<AgentNotificationService>() as ConversationManagerListener
    }
    override fun onConversationCreated(conversation: Conversation) = getDelegate().onConversationCreated(conversation)
    override fun onConversationDeleted(conversation: Conversation) = getDelegate().onConversationDeleted(conversation)
    override fun onConversationLoaded(conversation: Conversation) = getDelegate().onConversationLoaded(conversation)
  }
}
