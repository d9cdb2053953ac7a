package com.android.studio.ml.bot

import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.ComposeChatToolWindowController
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.intellij.openapi.application.EDT
import com.intellij.openapi.wm.ToolWindow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Fills [toolWindow] for the screen [toolWindowController] shows, and again on the EDT each time the screen changes,
 * through [dispatchNewContentRequests]; it stops with [coroutineScope].
 */
fun populateComposeToolWindowContent(
  toolWindow: ToolWindow,
  projectProvider: ProjectProvider,
  toolWindowController: ComposeChatToolWindowController,
  coroutineScope: CoroutineScope,
  dispatchNewContentRequests: (NavDestination, ToolWindow, ProjectProvider) -> Unit,
) {
  coroutineScope.launch(Dispatchers.EDT) {
    toolWindowController.currentScreen.collect { dispatchNewContentRequests(it, toolWindow, projectProvider) }
  }
}
