/*
 * Shows IntelliJ balloon notifications and editor-top error banners for sign-in, project
 * selection, model errors, tier changes and license notices. Each general balloon first expires
 * the one stored in `notification` and then replaces it, while license balloons are tracked in
 * their own field, so the two kinds never replace each other. Editor errors go through
 * notifyErrorInEditor, which either drops them, shows a balloon, or builds actions off the EDT and
 * then attaches a banner on the EDT. The banner fields and the per-message dismissal times are
 * shared between displayEditorBanner, expireEditorBanner and the banner's close action.
 */
package com.google.tools.intellij.aiplugin.notification

import androidx.annotation.GuardedBy
import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.getFileEditor
import com.google.common.annotations.VisibleForTesting
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.action.LoginAction
import com.google.tools.intellij.aiplugin.action.SelectGcpProjectAction
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.tools.intellij.aiplugin.util.getCurrentProject
import com.intellij.ide.DataManager
import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.AnActionEventCompat
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.EditorNotificationPanel
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.jetbrains.concurrency.await

/**
 * Application service that shows notification balloons and editor banners for the AI plugin.
 */
@Service
class AiPluginNotificationService(private val scope: CoroutineScope) {
  /**
   * Default group for every balloon except license ones; most notify methods let callers pass a
   * different group instead.
   */
  private val notificationGroup =
    NotificationGroupManager.getInstance()
      .getNotificationGroup("com.google.tools.intellij.aiplugin.general")

  private val licenseNotificationGroup =
    NotificationGroupManager.getInstance()
      .getNotificationGroup("com.google.tools.intellij.aiplugin.license")

  /**
   * Prefix plus colon, prepended to banner messages that lack it: with a prefix text of P, "Quota
   * hit" becomes "P: Quota hit".
   */
  private val bannerMessagePrefix = SmlIjBundle.message("aiplugin.error.message.banner.prefix") + ":"

  companion object {
    fun getInstance(): AiPluginNotificationService =
      ApplicationManager.getApplication().service<AiPluginNotificationService>()
  }

  @GuardedBy("this")
  private var notification: Notification? = null

  @GuardedBy("this")
  private var licenseNotification: Notification? = null

  /**
   * Banner currently attached to an editor, or null; its text is compared with the next message to
   * avoid re-adding an identical banner.
   */
  @GuardedBy("this")
  @VisibleForTesting
  var bannerNotification: EditorNotificationPanel? = null
  /**
   * These three are assigned only while showing a banner, before bannerNotification is set, so
   * expireEditorBanner reads them only once they are initialized and removes the banner from the
   * same editor it was added to.
   */
  private lateinit var project: Project
  private lateinit var editorManager: FileEditorManager
  private lateinit var editor: FileEditor

  /**
   * False when there is no current project or no "StudioBot" tool window, so balloons are then
   * shown.
   */
  private fun chatWindowIsVisible(): Boolean {
    val project = getCurrentProject() ?: return false
    val toolWindow = ToolWindowManager.getInstance(project)?.getToolWindow("StudioBot")
    return toolWindow?.isVisible ?: false
  }

  @Synchronized
  fun notifyLogin(group: NotificationGroup = notificationGroup) {
    // With the chat window visible the balloon is skipped entirely, and any existing balloon is
    // left as it is.
    if (chatWindowIsVisible()) return
    expireNotification()
    val notification =
      group.createNotification(
        SmlIjBundle.message("aiplugin.notification.login.message"),
        NotificationType.WARNING,
      )
    notification.setSuggestionType(true)
    // The login action gets a callback that expires this balloon; notify(null) shows it without
    // binding it to a project.
    notification.addAction(LoginAction { notification.expire() }).notify(null)
    this.notification = notification
  }

  @Synchronized
  fun notifyProjectSelection(group: NotificationGroup = notificationGroup) {
    if (chatWindowIsVisible()) return
    expireNotification()
    val notification =
      group.createNotification(
        SmlIjBundle.message("aiplugin.notification.gcpProject.select.message"),
        NotificationType.WARNING,
      )
    notification.setSuggestionType(true)
    notification
      .addAction(
        SelectGcpProjectAction(
          SmlIjBundle.message("aiplugin.notification.gcpProject.select.option")
        ) {
          notification.expire()
        }
      )
      .notify(null)
    this.notification = notification
  }

  /**
   * The error's action keys are turned into actions by the active model provider's error handler
   * inside displayNotificationBalloon.
   */
  fun notifyError(modelError: ModelError, group: NotificationGroup = notificationGroup) {
    displayNotificationBalloon(
      modelError.title,
      modelError.message,
      modelError.actions,
      NotificationType.ERROR,
      group,
    )
  }

  fun notifyInformation(title: String, message: String, group: NotificationGroup = notificationGroup) {
    displayNotificationBalloon(title, message, emptyList(), NotificationType.INFORMATION, group)
  }

  fun notifyWarning(title: String, message: String, group: NotificationGroup = notificationGroup) {
    displayNotificationBalloon(title, message, emptyList(), NotificationType.WARNING, group)
  }

  /**
   * Uses the license group and field, so a license notice neither expires nor is expired by
   * general balloons.
   */
  @Synchronized
  fun notifyLicenseInfo(title: String, content: String, type: NotificationType, action: AnAction?) {
    expireLicenseNotification()
    val notification = licenseNotificationGroup.createNotification(title, content, type)
    if (action != null) {
      notification.addAction(action)
    }
    notification.notify(null)
    this.licenseNotification = notification
  }

  @Synchronized
  fun expireLicenseNotification() {
    licenseNotification?.expire()
  }

  @Synchronized
  fun notifyUpsellForFreeTier() {
    expireNotification()
    // Usage is recorded before the balloon is built, so it is counted even though the user may
    // never click anything.
    ApplicationManager.getApplication().service<UsageTrackerService>().trackUpsellNotificationShown()
    val notification =
      notificationGroup.createNotification(
        "",
        SmlIjBundle.message("aiplugin.notification.upsell.freetier.content"),
        NotificationType.INFORMATION,
      )
    val actionLabel = SmlIjBundle.message("aiplugin.notification.upsell.freetier.action")
    // The action only closes the balloon.
    notification.addAction(
      object : AnAction(actionLabel) {
        override fun actionPerformed(e: AnActionEvent) {
          notification.expire()
        }
      }
    )
    notification.notify(null)
    this.notification = notification
  }

  @Synchronized
  fun notifyUpgradeToStandardTier() {
    expireNotification()
    val notification =
      notificationGroup.createNotification(
        "",
        SmlIjBundle.message("aiplugin.notification.upgrade.done.content"),
        NotificationType.INFORMATION,
      )
    notification.notify(null)
    this.notification = notification
  }

  @Synchronized
  fun notifyDowngradeToFreeTier() {
    expireNotification()
    val notification =
      notificationGroup.createNotification(
        "",
        SmlIjBundle.message("aiplugin.notification.downgrade.done.content"),
        NotificationType.INFORMATION,
      )
    val actionLabel = SmlIjBundle.message("aiplugin.notification.downgrade.done.action")
    notification.addAction(
      object : AnAction(actionLabel) {
        override fun actionPerformed(e: AnActionEvent) {
          notification.expire()
        }
      }
    )
    notification.notify(null)
    this.notification = notification
  }

  /**
   * Network errors from Chat are dropped, but from TransformCode they become a banner; a citation
   * error from GenerateCode becomes an information balloon, from Chat nothing; every other error
   * becomes a banner.
   */
  suspend fun notifyErrorInEditor(modelError: ModelError?, errorSource: ErrorHandler.ErrorSource) {
    if (modelError == null) return
    // Network errors only get a banner when they come from code transformation
    if (
      !(modelError is ModelError.Network && errorSource != ErrorHandler.ErrorSource.TransformCode)
    ) {
      if (modelError is ModelError.CitationBlockingError) {
        // Citation blocking errors get a balloon instead of a banner, and only for some sources.
        if (shouldShowCitationBlockingNotification(errorSource)) {
          notifyInformation(modelError.title, modelError.message)
        }
      } else {
        notifyErrorInEditorBanner(modelError)
      }
    }
  }

  suspend fun notifyErrorInEditorBanner(modelError: ModelError) {
    // Errors that are not ReappearingError get 0, so once dismissed, the same message can show
    // again at once.
    val reappearDelayMinutes =
      (modelError as? ModelError.ReappearingError)?.reappearDelayMinutes ?: 0L
    // Help links take precedence; action keys are converted only when there are none.
    val actions: List<AnAction> =
      if (modelError.helpLinks.isNotEmpty()) {
        ErrorHandler.convertHelpLinksToActions(modelError.helpLinks)
      } else {
        ModelProvider.activeModelProvider()
          .errorHandler
          .convertKeysToActions(modelError.actions, scope)
      }
    // Banner creation and attachment touch Swing components, so they run on the EDT after the
    // actions are prepared.
    withContext(Dispatchers.EDT) {
      displayEditorBanner(
        modelError.message,
        actions,
        EditorNotificationPanel.Status.Error,
        reappearDelayMinutes,
      )
    }
  }

  @Synchronized
  private fun displayNotificationBalloon(
    title: String,
    message: String,
    actions: List<String>,
    type: NotificationType,
    group: NotificationGroup,
  ) {
    expireNotification()
    // Marked as a suggestion balloon, unlike the single-action notifyInformation overload.
    val notification =
      group.createNotification(title, message, type).setSuggestionType(true)
    for (
      errorAction in ModelProvider.activeModelProvider().errorHandler.convertKeysToActions(actions, scope)
    ) {
      notification.addAction(errorAction)
    }
    notification.notify(null)
    this.notification = notification
  }

  /**
   * Overload for a ready-made action: no key conversion and no suggestion type.
   */
  @Synchronized
  fun notifyInformation(
    title: String,
    message: String,
    action: AnAction,
    group: NotificationGroup = notificationGroup,
  ) {
    expireNotification()
    val notification = group.createNotification(title, message, NotificationType.INFORMATION)
    notification.addAction(action)
    notification.notify(null)
    this.notification = notification
  }

  @Synchronized
  fun expireNotification() {
    notification?.expire()
  }

  /**
   * Clearing the field lets the same message be shown again later, since the duplicate check
   * compares against this banner's text.
   */
  fun expireEditorBanner() {
    bannerNotification?.let {
      editorManager.removeTopComponent(editor, it)
      bannerNotification = null
    }
  }

  /**
   * Displays a failure banner in the current editor window, prompting users to take a corrective
   * action.
   */
  private fun displayEditorBanner(
    message: String,
    actions: List<AnAction>,
    status: EditorNotificationPanel.Status,
    reappearDelayMinutes: Long = 0,
  ) {
    // Both sides are compared in prefixed form without the html wrapper: showing "Quota hit" twice
    // yields "P: Quota hit" both times, so the second call returns early.
    val newMessage = prefixProductNameIfNotPresent(message)
    val oldMessage =
      (bannerNotification?.text ?: "").removePrefix("<html>").removeSuffix("</html>")
    if (newMessage == oldMessage) {
      return
    }
    // A dismissed message stays hidden until its reappear delay has passed
    messageDismissedTimestamps[message]?.let {
      if ((clock.now() - it).inWholeMinutes < reappearDelayMinutes) {
        return
      }
    }

    // The old banner is removed before the editor lookup, so if no project or editor is found,
    // nothing is shown and bannerNotification stays null.
    expireEditorBanner()
    project = getCurrentProject() ?: return
    editorManager = FileEditorManager.getInstance(project) ?: return
    editor = getFileEditor(project) ?: return
    // The panel receives the raw message and adds the prefix itself.
    bannerNotification = createEditorNotificationPanel(message, actions, status)
    bannerNotification?.let { editorManager.addTopComponent(editor, it) }
  }

  /**
   * Last dismissal time per raw message; entries are overwritten on each close and never removed
   * here.
   */
  private val messageDismissedTimestamps = ConcurrentHashMap<String, Instant>()
  private val clock = Clock.System

  fun registerCloseEvent(message: String) {
    messageDismissedTimestamps[message] = clock.now()
  }

  private fun createEditorNotificationPanel(
    message: String,
    actions: List<AnAction>,
    status: EditorNotificationPanel.Status,
  ): EditorNotificationPanel {
    val editorNotificationPanel = EditorNotificationPanel(status)
    editorNotificationPanel.setText("<html>" + prefixProductNameIfNotPresent(message) + "</html>")
    // Each action becomes a link labelled with its template text, or an empty label without one; a
    // click builds an event from the focused component's data context.
    actions.forEach { action ->
      val actionName = action.templateText ?: ""
      editorNotificationPanel.createActionLabel(actionName) {
        action.actionPerformed(getActionEvent(action))
      }
    }
    // Recording the dismissal first means the reappear-delay check sees it on the next display
    // attempt.
    editorNotificationPanel.setCloseAction {
      registerCloseEvent(message)
      expireEditorBanner()
    }
    return editorNotificationPanel
  }

  private fun prefixProductNameIfNotPresent(message: String): String {
    // The check uses the trimmed prefix anywhere in the message, so a message that already
    // mentions it is returned unchanged.
    val trimmedPrefix = SmlIjBundle.message("aiplugin.error.message.banner.prefix").trim()
    return if (message.contains(trimmedPrefix)) message else "$bannerMessagePrefix $message"
  }

  private fun getActionEvent(action: AnAction): AnActionEvent {
    // runBlocking waits for the focus data context on the clicking thread, and `!!` throws if that
    // context is null.
    val dataContext = runBlocking { DataManager.getInstance().dataContextFromFocusAsync.await() }
    return AnActionEventCompat.createFromAnAction(action, null, "", dataContext!!)
  }

  private fun shouldShowCitationBlockingNotification(errorSource: ErrorHandler.ErrorSource): Boolean {
    // The when is used as an expression with no else, so each new ErrorSource needs a branch here;
    // only code generation and transformation show citation balloons.
    return when (errorSource) {
      ErrorHandler.ErrorSource.GenerateCode -> true
      ErrorHandler.ErrorSource.TransformCode -> true
      ErrorHandler.ErrorSource.Chat -> false
      ErrorHandler.ErrorSource.CompleteCode -> false
      ErrorHandler.ErrorSource.Onboarding -> false
      ErrorHandler.ErrorSource.Unknown -> false
    }
  }
}
