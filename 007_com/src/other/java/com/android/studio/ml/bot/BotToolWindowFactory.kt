/*
 * Builds and refreshes the Compose content of the bot's tool window. When the window is created,
 * the factory makes one coroutine scope from the window's disposable. It hands
 * `updateComposeContent` to `populateComposeToolWindowContent` as the content builder, then
 * installs the clear-history title action using the same project controller and scope. Each
 * rebuild drops every tab, adds either a named Chat and Agent tab pair or one unnamed Chat tab,
 * and reselects the tab whose name was last stored under "StudioBot.ActiveTab".
 * `tabSelectionListener` writes that name and is detached for the whole rebuild.
 */
package com.android.studio.ml.bot

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.bot.action.ClearHistoryAction
import com.android.studio.ml.bot.action.ClearHistoryAction.ActionState
import com.android.studio.ml.bot.history.HistoryManager
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.ChatToolWindow
import com.android.studio.ml.bot.ui.compose.ComposeChatToolWindowController
import com.android.studio.ml.bot.ui.compose.StudioBotToolWindowComposePanel
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.modifiers.constrainedSize
import com.android.studio.ml.bot.ui.compose.timeline.ComposeAgentTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.ComposeChatTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.ComposeTimelineController
import com.android.studio.ml.util.createCoroutineScope
import com.intellij.ide.util.PropertiesComponent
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

import kotlin.reflect.KClass

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

import org.jetbrains.jewel.foundation.enableNewSwingCompositing

/**
 * `DumbAware` lets the tool window be created and used while the IDE is still indexing.
 */
class BotToolWindowFactory : ToolWindowFactory, DumbAware {
    override fun init(toolWindow: ToolWindow) {
        super.init(toolWindow)
        // The window title and the stripe title both come from the branding provider, so they
        // always match.
        toolWindow.title = ProductBrandingProvider.getInstance().productName
        toolWindow.stripeTitle = ProductBrandingProvider.getInstance().productName
    }
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        toolWindow.isAvailable = true
        val disposable = toolWindow.disposable
        val scope = createCoroutineScope(disposable)
        // `ComposeChatToolWindowController` is a project service, so this is the same instance
        // that `createComposeContent` and the title action read `currentScreen` from.
        val toolWindowController = project.service<ComposeChatToolWindowController>()
        // Content is not built here: the bound `updateComposeContent` reference is passed on as
        // the builder.
        populateComposeToolWindowContent(
            toolWindow = toolWindow,
            projectProvider = ProjectProvider.wrap(project),
            toolWindowController = toolWindowController,
            scope = scope,
            contentBuilder = this::updateComposeContent
        )
        // The title action and the content share `scope`, which is derived from the tool window's
        // disposable.
        toolWindow.addComposeTitleActions(toolWindowController, scope)
    }

    /**
     * A single listener instance per factory is needed so the exact object can be removed and
     * re-added on every rebuild.
     */
    private val tabSelectionListener = object : ContentManagerListener {
        override fun selectionChanged(event: ContentManagerEvent) {
            // Remembers the selected tab so it can be restored when the content is rebuilt.
            if (event.operation == ContentManagerEvent.ContentOperation.add) {
                // `PropertiesComponent.getInstance()` is the application-level store, so the
                // remembered tab is shared by all projects.
                PropertiesComponent.getInstance().setValue("StudioBot.ActiveTab", event.content.displayName)
            }
        }
    }

    /**
     * Rebuilds the tabs for `navDestination` from scratch; it is safe to call repeatedly because
     * the old contents and the listener are removed first.
     */
    internal fun updateComposeContent(
        navDestination: NavDestination,
        toolWindow: ToolWindow,
        projectProvider: ProjectProvider
    ) {
        enableNewSwingCompositing()
        // The agent flag is read on every rebuild, so a change only shows after the next call.
        val isShowAgent = StudioBotFlags.getInstance().isAgentModeEnabled
        val contentManager = toolWindow.contentManager
        // Detached while tabs are rebuilt so the selection made as each tab is removed or added is
        // not stored as the user's choice. Removing it first also keeps repeated rebuilds from
        // registering it twice.
        contentManager.removeContentManagerListener(tabSelectionListener)
        // Passing `true` disposes the removed contents, which releases their Compose panels.
        contentManager.removeAllContents(true)
        val contents = buildList {
            // On Timeline with agent mode on, two tabs are made, "Chat" then "Agent"; any other
            // screen, e.g. Login, or Timeline with the flag off, gets one Chat tab.
            if (navDestination is NavDestination.Timeline && isShowAgent) {
                add(
                    contentManager.factory.createComposeContent(
                        toolWindow = toolWindow,
                        project = projectProvider.getProject(),
                        responseMode = ResponseMode.Chat,
                        includeTabName = true
                    )
                )
                add(
                    contentManager.factory.createComposeContent(
                        toolWindow = toolWindow,
                        project = projectProvider.getProject(),
                        responseMode = ResponseMode.Agent,
                        includeTabName = true,
                    )
                )
            } else {
                // Disable showing content names so we have a blank view
                add(
                    contentManager.factory.createComposeContent(
                        toolWindow = toolWindow,
                        project = projectProvider.getProject(),
                        responseMode = ResponseMode.Chat,
                        includeTabName = false
                    )
                )
            }
        }
        // This is null until a tab has been recorded; in that case no tab's name matches and no
        // explicit selection is made here.
        val tabNameToSelect =
            PropertiesComponent.getInstance().getValue("StudioBot.ActiveTab")
        for (content in contents) {
            contentManager.addContent(content)
            // Selection happens right after each add, so with a stored name of the Agent tab, Chat
            // is added first and Agent is then selected once it arrives.
            if (content.displayName == tabNameToSelect) {
                contentManager.setSelectedContent(content)
            }
        }
        // Reattached only after every tab is added, so the next selection the user makes is
        // recorded.
        contentManager.addContentManagerListener(tabSelectionListener)
    }

    /** Adds the title action that clears the chat history. */
    private fun ToolWindow.addComposeTitleActions(
        toolWindowController: ComposeChatToolWindowController,
        scope: CoroutineScope,
    ) {
        // `setTitleActions` replaces the window's title actions with this one-element list.
        setTitleActions(
            listOf(
                ClearHistoryAction(
                    coroutineScope = scope,
                    state = {
                        when (toolWindowController.currentScreen.value) {
                            is NavDestination.Initializing,
                            is NavDestination.Ignore,
                            is NavDestination.Login,
                            is NavDestination.Onboarding,
                            is NavDestination.Unsupported -> ActionState.Invisible
                            is NavDestination.Timeline -> {
                                // Only on Timeline does the mode matter; the selected tab decides
                                // which timeline controller is asked.
                                val responseMode = getCurrentSelectedResponseMode(this@addComposeTitleActions)
                                val canClearHistory = when (responseMode) {
                                    // Chat and Agent each have their own project-level timeline
                                    // controller, so the action is enabled per tab, e.g. Disabled
                                    // on Agent even when Chat has history.
                                    ResponseMode.Chat -> project.service<ComposeChatTimelineController>().canClearHistory
                                    ResponseMode.Agent -> project.service<ComposeAgentTimelineController>().canClearHistory
                                }
                                if (canClearHistory) ActionState.Enabled else ActionState.Disabled
                            }
                        }
                    },
                    onClick = {
                        val responseMode = withContext(Dispatchers.Main.immediate) {
                            // The selected tab is read on the main dispatcher because it is Swing
                            // UI state; `clearHistory` then runs back in the click's coroutine
                            // context on the application-level `HistoryManager`.
                            getCurrentSelectedResponseMode(this@addComposeTitleActions)
                        }
                        service<HistoryManager>().clearHistory(responseMode)
                    }
                )
            )
        )
    }

    /**
     * Wraps one Compose chat view for `responseMode` in a panel and turns it into tool window
     * content.
     */
    private fun ContentFactory.createComposeContent(
        toolWindow: ToolWindow,
        project: Project,
        responseMode: ResponseMode,
        includeTabName: Boolean,
    ): Content {
        val container = SimpleToolWindowPanel(true)
        val toolWindowController = project.service<ComposeChatToolWindowController>()
        // Only the controller class is chosen here; `ChatToolWindow` receives the class for the
        // tab's mode.
        val timelineControllerClass: KClass<out ComposeTimelineController> = when (responseMode) {
            ResponseMode.Chat -> ComposeChatTimelineController::class
            ResponseMode.Agent -> ComposeAgentTimelineController::class
        }
        container.add(
            StudioBotToolWindowComposePanel {
                // Collecting the screen as state lets the panel recompose on navigation without
                // this content being recreated.
                val currentScreen by toolWindowController.currentScreen.collectAsState()
                ChatToolWindow(
                    timelineControllerClass = timelineControllerClass,
                    screen = currentScreen,
                    project = project,
                    modifier = Modifier
                        .fillMaxSize()
                        .constrainedSize(min = 300.dp, max = 1_000.dp, defaultSize = 300.dp),
                )
            }
        )
        // A null display name leaves the lone tab untitled; the final `true` makes the content
        // lockable.
        return createContent(
            container,
            if (includeTabName) responseMode.displayName else null,
            true
        )
    }

    companion object {
        const val TOOLWINDOW_ID = "StudioBot"
    }
}
