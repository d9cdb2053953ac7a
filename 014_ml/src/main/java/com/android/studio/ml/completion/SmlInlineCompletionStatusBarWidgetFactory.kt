/*
 * Builds a status bar widget that shows, through its icon and tooltip, whether inline code
 * completion is usable for the file selected in the editor, and opens a popup of
 * completion-related actions when clicked. Authentication changes, settings notifications, editor
 * selection, file open and close, and dumb mode changes all call refreshStatus, which bumps a
 * counter flow. Each new counter value makes determineCurrentStatus run again and its result is
 * pushed into completionStatus. Every change of completionStatus asks the status bar to redraw the
 * widget, and the popup's first row shows that status's detailed text.
 */
package com.android.studio.ml.completion

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.action.ConfigureStudioBotAction
import com.android.studio.ml.action.EnableCompletionsAction
import com.android.studio.ml.action.LoginToStudioBotAction
import com.android.studio.ml.action.LogoutAction
import com.android.studio.ml.action.OpenDocumentationAction
import com.android.studio.ml.action.SubmitFeedbackAction
import com.android.studio.ml.aiexclude.ShowBlockingAiExcludeFilesAction
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.util.createCoroutineScope
import com.android.tools.idea.studiobot.AiExcludeService.ExclusionStatus
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.impl.status.EditorBasedWidget
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.ActionPopupOptions
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.ui.popup.list.ListPopupImpl
import com.intellij.ui.popup.list.PopupListElementRenderer
import com.intellij.util.Consumer
import com.intellij.util.messages.MessageBusConnection

import icons.SmlIcons

import java.awt.event.MouseEvent

import javax.swing.Icon
import javax.swing.JList
import javax.swing.ListCellRenderer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.VisibleForTesting

/**
 * Registers the widget with the platform and decides whether it is offered at all, based on
 * whether onboarding is still pending.
 */
class SmlInlineCompletionStatusBarWidgetFactory : StatusBarWidgetFactory {
  override fun getId() = "smlCompletionWidgetFactory"

  override fun getDisplayName(): String = ProductBrandingProvider.getInstance().completionStatusProductPrefix

  /**
   * ensureSubscribed is called on every widget creation, and also in isAvailable while onboarding
   * is pending, so the refresh service is subscribed on both paths.
   */
  override fun createWidget(project: Project): StatusBarWidget {
    FactoryRefreshService.getInstance(project).ensureSubscribed()
    return Widget(project)
  }

  /**
   * The widget is unavailable while onboarding should be shown. In that branch it still requests
   * the subscription before returning false.
   */
  override fun isAvailable(project: Project): Boolean {
    return if (
      !project.service<ActiveOnboardingProvider>().shouldShowOnboarding.value
    ) {
      true
    } else {
      FactoryRefreshService.getInstance(project).ensureSubscribed()
      false
    }
  }

  @VisibleForTesting
  class Widget(project: Project, coroutineScope: CoroutineScope? = null) : EditorBasedWidget(project), StatusBarWidget.IconPresentation, StatusBarWidget.Multiframe {
    /**
     * Uses the scope passed in when there is one, otherwise creates its own. Either way, the
     * disposer registered in init cancels it.
     */
    private val coroutineScope = coroutineScope ?: createCoroutineScope()
    /**
     * Only the change in value matters here. A StateFlow does not re-emit an equal value, so each
     * refresh increments the counter (0 to 1, 1 to 2, and so on) to force a new emission.
     * Increments that arrive close together may merge into a single recompute, which still reads
     * the latest state.
     */
    private val completionStatusUpdateTrigger = MutableStateFlow(0)
    /**
     * Starts as ACTIVE. The trigger flow emits its initial 0 as soon as it is collected below, so
     * the real status is computed once right after construction.
     */
    val completionStatus = MutableStateFlow(CompletionStatus.ACTIVE)

    init {
      val scope = this.coroutineScope
      // Each authentication state emission, including the current one delivered on collection,
      // recomputes the status.
      scope.launch {
        Authenticator.current().authenticationState.collect {
          refreshStatus()
        }
      }
      // Cancelling the scope on dispose stops the authentication collector and both flow pipelines
      // launched in this init block.
      Disposer.register(this) {
        scope.cancel("Disposing")
      }
      // The listener is registered against this widget as its disposable, so its lifetime follows
      // the widget's.
      StudioBotSettingsNotificationService.getInstance().addListener(this) {
        refreshStatus()
      }
      // Every trigger value recomputes the status and emits it. Because completionStatus is a
      // StateFlow, an unchanged result does not reach the redraw step below.
      completionStatusUpdateTrigger.map { completionStatus.emit(determineCurrentStatus()) }.launchIn(scope)
      // statusBar can be null before the widget is installed. The safe call then skips the redraw,
      // and the getters still return the current value later.
      completionStatus.onEach { statusBar?.updateWidget(ID()) }.launchIn(scope)

       EditorFocusChangeListener.getInstance().addWidget(this)
    }

    /**
     * determineCurrentStatus reads the selected file and the dumb state, so editor selection
     * changes, file open and close, and entering or leaving dumb mode all refresh it.
     */
    override fun registerCustomListeners(connection: MessageBusConnection) {
      connection.subscribe(
        FileEditorManagerListener.FILE_EDITOR_MANAGER,
        object : FileEditorManagerListener {
          override fun selectionChanged(event: FileEditorManagerEvent) {
            refreshStatus()
          }

          override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
            refreshStatus()
          }

          override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
            refreshStatus()
          }
        })

      connection.subscribe(
        DumbService.DUMB_MODE,
        object : DumbService.DumbModeListener {
          override fun enteredDumbMode() {
            refreshStatus()
          }

          override fun exitDumbMode() {
            refreshStatus()
          }
        })
    }

    override fun ID(): String = "SmlInlineCompletionStatusBarWidget"

    override fun getPresentation(): StatusBarWidget.WidgetPresentation = this

    override fun getTooltipText(): String = completionStatus.value.statusTooltip

    /**
     * The copy receives no scope, so it creates and owns its own.
     */
    override fun copy(): StatusBarWidget = Widget(project)

    override fun getIcon(): Icon = completionStatus.value.icon

    /**
     * The action list is rebuilt on every click, so the description row always reflects the status
     * at that moment.
     */
    override fun getClickConsumer(): Consumer<MouseEvent> = Consumer { mouseEvent ->
      val actions = getActions()
      // Offer to show the blocking .aiexclude files when the selected file is excluded.
      val status = completionStatus.value
      // Reading the selected file into a local once lets the null check below hold for the action
      // created from it.
      val selectedFile = selectedFile
      // The extra action is appended only when the current status is FILE_IN_AIEXCLUDE and a file
      // is selected. This is why getActions returns a mutable list.
      if (status == CompletionStatus.FILE_IN_AIEXCLUDE && selectedFile != null) {
        actions.add(ShowBlockingAiExcludeFilesAction(project, coroutineScope, selectedFile))
      }

      // An anonymous popup subclass is used only to swap in the renderer that styles the status
      // description row. The popup title is the same product prefix as the widget's display name.
      val popup = object : PopupFactoryImpl.ActionGroupPopup(
        null,
        ProductBrandingProvider.getInstance().completionStatusProductPrefix,
        DefaultActionGroup(actions),
        DataContext.EMPTY_CONTEXT,
        ActionPlaces.STATUS_BAR_PLACE,
        PresentationFactory(),
        ActionPopupOptions.create(
          false,
          false,
          true,
          false,
          -1,
          false,
          null
        ),
        null
      ) {
        override fun getListElementRenderer(): ListCellRenderer<*> = PopupListElementRendererWithStatus(this)
      }
      popup.show(RelativePoint(mouseEvent))
    }

    /**
     * Order matters: the status description must be first, followed by a separator, because the
     * renderer and the click handler work on this list as built.
     */
    internal fun getActions(): MutableList<AnAction> = mutableListOf(
      StatusDescriptionElement(completionStatus.value.detailedStatus),
      Separator.create(),
      EnableCompletionsAction(project),
      Separator.create(),
      ConfigureStudioBotAction(project),
      OpenDocumentationAction(ProductBrandingProvider.getInstance().documentationUrl),
      SubmitFeedbackAction(coroutineScope),
      LoginToStudioBotAction(coroutineScope),
      LogoutAction(coroutineScope),
    )

    /**
     * The increment runs in the widget's scope, so refreshes requested after disposal never run.
     * update performs the increment atomically.
     */
    internal fun refreshStatus() {
      coroutineScope.launch {
        completionStatusUpdateTrigger.update { it + 1 }
      }
    }

    /**
     * Checks run in a fixed order and the first failing one decides the result. For example, a
     * logged-out user during indexing gets NOT_LOGGED_IN, because the login check comes before the
     * dumb mode check. If every global check passes and no file is selected, the result is ACTIVE.
     */
    fun determineCurrentStatus(): CompletionStatus {
      val settingsService = service<StudioBotAppSettings>()
      if (!settingsService.isContextSharingEnabled(project)) {
        return CompletionStatus.CONTEXT_SHARING_DISABLED
      }
      if (!settingsService.isCodeCompletionEnabled) {
        return CompletionStatus.CODE_COMPLETION_DISABLED
      }

      val isAuthenticated = Authenticator.current().isLoggedIn
      if (!isAuthenticated) {
        return CompletionStatus.NOT_LOGGED_IN
      }

      val isAuthorized = Authenticator.current().isAuthorized
      if (!isAuthorized) {
        return CompletionStatus.NOT_AUTHORIZED
      }

      if (DumbService.isDumb(project)) {
        return CompletionStatus.INDEXING
      }

      val codeCompletionService = ModelProvider.activeModelProvider()
      val readyForUse = codeCompletionService.isReadyForUse
      if (!readyForUse) {
        return CompletionStatus.MODEL_NOT_READY
      }

      val selectedFile = selectedFile ?: return CompletionStatus.ACTIVE
      val mimeType = MimeType.forVirtualFile(project, selectedFile)

      // A file whose MIME type cannot be determined counts as unsupported, the same as a language
      // the model rejects.
      if (mimeType == null || !codeCompletionService.completionModel.isSupportedLanguage(mimeType)) {
        return CompletionStatus.UNSUPPORTED_FILE_TYPE
      }

      // A file excluded only by gitignore is still reported as ACTIVE, while ignore-service
      // indexing maps to the same INDEXING status as dumb mode.
      return when (service<StudioBot>().aiExcludeService(project).getExclusionStatus(selectedFile)) {
        ExclusionStatus.NOT_IN_PROJECT_OR_VCS -> CompletionStatus.FILE_OUTSIDE_PROJECT
        ExclusionStatus.ALLOWED, ExclusionStatus.EXCLUDED_BY_GITIGNORE -> CompletionStatus.ACTIVE
        ExclusionStatus.EXCLUDED_BY_AIEXCLUDE -> CompletionStatus.FILE_IN_AIEXCLUDE
        ExclusionStatus.INDEXING -> CompletionStatus.INDEXING
      }
    }

    /**
     * The icon and tooltip drive the status bar display, and detailedStatus becomes the popup's
     * first row. Only ACTIVE uses the active tooltip string and has no detailed text, and several
     * statuses share the same icon.
     */
    enum class CompletionStatus(
      val icon: Icon,
      val statusTooltip: @Nls String,
      val detailedStatus: @Nls String?,
    ) {
      CODE_COMPLETION_DISABLED (
        SmlIcons.StatusBar.Inactive,
        inactiveStatusString,
        SmlBundle.getMessage("sml.completion.statusBarWidget.status.disabled"),
      ),
      CONTEXT_SHARING_DISABLED (
        SmlIcons.StatusBar.Ignored,
        inactiveStatusString,
        SmlBundle.getMessage("sml.completion.statusBarWidget.status.contextSharingDisabled"),
      ),
      NOT_LOGGED_IN (
        SmlIcons.StatusBar.Inactive,
        inactiveStatusString,
        SmlBundle.getMessage("sml.completion.statusBarWidget.status.loggedOut"),
      ),
      NOT_AUTHORIZED (
        SmlIcons.StatusBar.Inactive,
        inactiveStatusString,
        SmlBundle.getMessage("sml.completion.statusBarWidget.status.notAuthorized"),
      ),
      INDEXING (
        SmlIcons.StatusBar.Offline,
        inactiveStatusString,
        SmlBundle.getMessage("sml.completion.statusBarWidget.status.indexing"),
      ),
      MODEL_NOT_READY (
        SmlIcons.StatusBar.Offline,
        inactiveStatusString,
        SmlBundle.getMessage("sml.completion.statusBarWidget.status.modelNotReady")
      ),
      ACTIVE (
        SmlIcons.StatusBar.Active,
        activeStatusString,
        null,
      ),
      UNSUPPORTED_FILE_TYPE (
        SmlIcons.StatusBar.Ignored,
        inactiveStatusString,
        SmlBundle.getMessage("sml.completion.statusBarWidget.status.unsupportedFileType"),
      ),
      FILE_IN_AIEXCLUDE (
        SmlIcons.StatusBar.Ignored,
        inactiveStatusString,
        SmlBundle.getMessage("sml.completion.statusBarWidget.status.aiexclude"),
      ),
      FILE_OUTSIDE_PROJECT (
        SmlIcons.StatusBar.Ignored,
        inactiveStatusString,
        SmlBundle.getMessage("sml.completion.statusBarWidget.status.notInProjectOrVcs"),
      ),
    }
  }

  /**
   * Custom list renderer. Renders StatusDescriptionElement as enabled text with an
   * Information icon.
   */
  private class PopupListElementRendererWithStatus(list: ListPopupImpl) : PopupListElementRenderer<PopupFactoryImpl.ActionItem>(list) {
    /**
     * After the base styling is applied, the status row's label is forced back to enabled so its
     * text is drawn in the normal color.
     */
    override fun customizeComponent(list: JList<out PopupFactoryImpl.ActionItem>?, value: PopupFactoryImpl.ActionItem?, isSelected: Boolean) {
      super.customizeComponent(list, value, isSelected)
      if (value?.action is StatusDescriptionElement) {
        // force text to be colored
        myTextLabel.setEnabled(true)
      }
    }

    /**
     * The status row always gets the information icon. Every other item keeps the icon chosen by
     * the base renderer.
     */
    override fun getItemIcon(value: PopupFactoryImpl.ActionItem?, isSelected: Boolean): Icon? {
      if (value?.action is StatusDescriptionElement) {
        return AllIcons.General.Information
      }

      return super.getItemIcon(value, isSelected)
    }
  }

}
