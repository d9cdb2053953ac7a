/*
 * Builds the Compose-based tool window content and keeps its branding, tabs and title actions in
 * step with the user's state. At init the tool window gets first-party branding; after that, a
 * flow of the selected chat model switches the stripe title and icon. Content rebuilding is
 * delegated to populateComposeToolWindowContent, which gets updateComposeContent as its callback
 * for new content requests. That method swaps between one untabbed Chat content and separate Agent
 * and Chat tabs, and it restores the last selected tab from a persisted property. Title actions
 * decide their visibility and target controller from the selected tab's display name.
 */
package com.android.studio.ml.bot

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.android.studio.ml.DefaultBrandingProviderFactory
import com.android.studio.ml.ProductBrandingProviderFactory
import com.android.studio.ml.bot.action.ChatSessionAction
import com.android.studio.ml.bot.action.ClearHistoryAction
import com.android.studio.ml.bot.action.NewChatAction
import com.android.studio.ml.bot.action.ShowRecentChatsAction
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.ChatToolWindow
import com.android.studio.ml.bot.ui.compose.ComposeChatToolWindowController
import com.android.studio.ml.bot.ui.compose.StudioBotToolWindowComposePanel
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.modifiers.constrainedSize
import com.android.studio.ml.bot.ui.compose.timeline.ComposeAgentTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.ComposeChatTimelineController
import com.android.studio.ml.util.createCoroutineScope
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext

import org.jetbrains.jewel.foundation.enableNewSwingCompositing

/**
 * DumbAware lets the platform create and show this tool window while indexing is still running.
 */
class BotToolWindowFactory : ToolWindowFactory, DumbAware {
  /**
   * A single factory instance serves both the initial branding in init and the later switches
   * driven by the model flow.
   */
  private val brandingProviderFactory: DefaultBrandingProviderFactory = ProductBrandingProviderFactory.getInstance()

  // Remembers the selected tab so that it can be restored when the content is rebuilt.
  private val tabSelectionListener = object : ContentManagerListener {
    // Only add events are stored, because those name the newly selected content; remove events
    // name the content being deselected.
    override fun selectionChanged(event: ContentManagerEvent) {
      if (event.operation == ContentManagerEvent.ContentOperation.add) {
        PropertiesComponent.getInstance().setValue("StudioBot.ActiveTab", event.content.displayName)
      }
    }
  }

  /** Initializes the tool window */
  override fun init(toolWindow: ToolWindow) {
    super.init(toolWindow)
    // Init always applies first-party branding. Only the stripe title and icon are switched later,
    // so the title set here keeps the first-party name.
    val brandingProvider = brandingProviderFactory.forFirstParty()
    toolWindow.title = brandingProvider.productName
    toolWindow.stripeTitle = brandingProvider.productName
    toolWindow.icon = brandingProvider.toolWindowIcon
  }

  /** This is the entry point of the Studio Bot Tool Window. */
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    // Ensure that the tool window is always available.
    toolWindow.isAvailable = true
    val disposable = toolWindow.disposable
    // The model-branding flow and all the title actions share this scope.
    val scope = disposable.createCoroutineScope()

    // A project service is one instance per project, so the title actions and every content built
    // in createComposeContent use this same controller.
    val toolWindowController = project.service<ComposeChatToolWindowController>()
    populateComposeToolWindowContent(
      toolWindow = toolWindow,
      projectProvider = ProjectProvider.wrap(project),
      toolWindowController = toolWindowController,
      coroutineScope = scope,
      dispatchNewContentRequests = ::updateComposeContent,
    )
    addComposeTitleActions(toolWindow, toolWindowController, scope)

    // Switches the stripe title and icon between first and third party branding.
    ChatModelPicker.getInstance()
      .userSelectedModel
      .onEach { model ->
        val isFirstPartyModel = model == null || !model.isThirdPartyModel
        val brandingProvider =
          if (isFirstPartyModel) brandingProviderFactory.forFirstParty() else brandingProviderFactory.forThirdParty()
        // These Swing writes run on the EDT because the flowOn below applies to the onEach stage
        // before it.
        toolWindow.stripeTitle = brandingProvider.productName
        toolWindow.icon = brandingProvider.toolWindowIcon
      }
      .flowOn(Dispatchers.EDT)
      .launchIn(scope)
  }

  /**
   * Updates the tool window content for the [StudioBotFlags.isAgentModeEnabled] flag.
   *
   * Splits the tool window into Agent and Chat tabs if Agent Mode is enabled and the user is on the
   * [NavDestination.Timeline].
   *
   * Merges the tabs if Agent Mode is disabled or the user navigates to another screen.
   *
   * Restores the previously active tab when the content is rebuilt.
   */
  private fun updateComposeContent(navDestination: NavDestination, toolWindow: ToolWindow, projectProvider: ProjectProvider) {
    // Enables Jewel's new Swing compositing for the Compose content.
    enableNewSwingCompositing()

    val contents: List<Content>
    // The flag is read on every rebuild, so a change takes effect at the next navigation-driven
    // content request.
    val isShowAgent = StudioBotFlags.getInstance().isAgentModeEnabled
    val contentManager = toolWindow.contentManager
    // The listener is detached before the old contents are removed and the new ones added.
    // Otherwise the selection events fired during the rebuild, such as the first added tab
    // becoming selected, would overwrite the stored tab name.
    contentManager.removeContentManagerListener(tabSelectionListener)
    // Passing true also disposes the removed contents, together with their Compose panels.
    contentManager.removeAllContents(true)

    // Both conditions must hold for two tabs. For example, the Timeline screen with the flag off
    // still gets a single Chat content.
    if (navDestination is NavDestination.Timeline && isShowAgent) {
      // Show two tabs: Agent and Chat.
      contents = listOf(
        contentManager.factory.createComposeContent(
          toolWindow,
          projectProvider.project,
          ResponseMode.Agent,
          isTabbed = true,
        ),
        contentManager.factory.createComposeContent(
          toolWindow,
          projectProvider.project,
          ResponseMode.Chat,
          isTabbed = true,
        ),
      )
    } else {
      // Shows only the Chat content, without a tab name.
      contents = listOf(
        contentManager.factory.createComposeContent(
          toolWindow,
          projectProvider.project,
          ResponseMode.Chat,
          isTabbed = false,
        )
      )
    }

    // Uses the stored name of the last selected tab.
    val tabNameToSelect: String? =
      PropertiesComponent.getInstance().getValue("StudioBot.ActiveTab")

    // If the stored name matches no content, no explicit selection is made and the content
    // manager's default selection stands.
    contents.forEach { content ->
      contentManager.addContent(content)
      if (content.displayName == tabNameToSelect) {
        contentManager.setSelectedContent(content)
      }
    }

    // The listener is reattached only once the selection has been restored, so later user tab
    // switches are recorded again.
    contentManager.addContentManagerListener(tabSelectionListener)
  }

  private fun addComposeTitleActions(
    toolWindow: ToolWindow,
    toolWindowController: ComposeChatToolWindowController,
    scope: CoroutineScope,
  ) {
    // The actions show only on the Timeline screen. An argument of true shows the action in every
    // tab; false hides it while the Agent tab is selected. NewChat passes true and ShowRecentChats
    // passes false.
    val conditionalVisibilityProvider: (Boolean) -> Boolean = { showInAgentTab ->
      toolWindowController.currentScreen.value is NavDestination.Timeline &&
        (showInAgentTab || toolWindow.contentManager.selectedContent?.displayName != ResponseMode.Agent.displayName)
    }
    val onChatSessionAction: suspend (ChatSessionAction) -> Unit = { action ->
      val responseMode = withContext(Dispatchers.Main.immediate) {
        // The content manager is Swing state, so it is read on the main dispatcher. An untabbed
        // content has no name matching a mode, so it resolves to Chat through the fallback below.
        val selectedTabName = toolWindow.contentManager.selectedContent?.displayName
        ResponseMode.entries.firstOrNull { it.displayName == selectedTabName } ?: ResponseMode.Chat
      }
      val timelineController = when (responseMode) {
        ResponseMode.Chat -> ComposeChatTimelineController.getInstance(toolWindow.project)
        ResponseMode.Agent -> ComposeAgentTimelineController.getInstance(toolWindow.project)
      }
      timelineController.onSessionAction(action)
    }

    // ClearHistory always goes to the chat controller, whatever tab is selected, and it shows only
    // on the Timeline screen while the tool window is visible.
    toolWindow.setTitleActions(listOf(
      ClearHistoryAction(
        scope,
        { toolWindowController.currentScreen.value is NavDestination.Timeline && toolWindow.isVisible },
        { ComposeChatTimelineController.getInstance(toolWindow.project).onSessionAction(ChatSessionAction.ClearHistory) },
      ),
      NewChatAction(
        coroutineScope = scope,
        isVisible = { conditionalVisibilityProvider(true) },
        onAction = { onChatSessionAction(ChatSessionAction.NewChat) },
      ),
      ShowRecentChatsAction(
        toolWindow = toolWindow,
        coroutineScope = scope,
        isVisible = { conditionalVisibilityProvider(false) },
        onAction = onChatSessionAction,
      ),
    ))
  }

  /**
   * Each call builds a fresh panel whose composition collects currentScreen, so a navigation
   * recomposes the content with the new destination.
   */
  private fun ContentFactory.createComposeContent(
    toolWindow: ToolWindow,
    project: Project,
    responseMode: ResponseMode,
    isTabbed: Boolean,
  ): Content {
    val container = SimpleToolWindowPanel(true)

    val toolWindowController = project.service<ComposeChatToolWindowController>()
    // The controller class, not an instance, is handed to ChatToolWindow.
    val timelineControllerClass = when (responseMode) {
      ResponseMode.Chat -> ComposeChatTimelineController::class
      ResponseMode.Agent -> ComposeAgentTimelineController::class
    }

    container.add(
      StudioBotToolWindowComposePanel {
        val destination by toolWindowController.currentScreen.collectAsState()
        // Keying remember on the controller keeps the same function reference across
        // recompositions.
        val onAction = remember(toolWindowController) { toolWindowController::navigateTo }

        ChatToolWindow(
          timelineController = timelineControllerClass,
          currentScreen = destination,
          project = project,
          onNavigation = onAction,
          modifier =
            Modifier.fillMaxSize()
              .constrainedSize(
                minWidth = 300.dp,
                maxWidth = 1000.dp,
                minHeight = 300.dp,
              ),
        )
      }
    )

    // Only tabbed contents get a tab name.
    val name: String? = if (isTabbed) responseMode.displayName else null
    // The third argument makes the content lockable. A null name leaves the single untabbed
    // content without a tab label.
    return createContent(container, name, true)
  }

  companion object {
    const val TOOLWINDOW_ID = "StudioBot"
  }
}
