/*
 * Per-project service that prints lines to a "Log" tab in the "Cuttlefish" tool window. The tab is
 * created on first use and its console is kept in an atomic reference. Console lookup and printing
 * run on the EDT.
 */
package com.android.tools.cuttlefish

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Service(Service.Level.PROJECT)
class CuttlefishLogService(private val project: Project) {
    /**
     * Stays null while the tool window is missing, so the lookup is tried again on the next call.
     */
    private val consoleViewRef = AtomicReference<ConsoleView?>(null)

    private fun findOrCreateConsoleView(): ConsoleView? {
        val toolWindowManager = ToolWindowManager.getInstance(project)
        val toolWindow = toolWindowManager.getToolWindow("Cuttlefish") ?: return null
        val contentManager = toolWindow.contentManager

        // An existing Log tab is reused; if its component is not a ConsoleView, null is stored and
        // returned.
        val existingContent = contentManager.findContent("Log")
        if (existingContent != null) {
            val console = existingContent.component as? ConsoleView
            consoleViewRef.set(console)
            return console
        }

        // Create and add a new tab for the log if it doesn't exist
        val consoleView = ConsoleViewImpl(project, true)
        val content =
            ContentFactory.getInstance().createContent(
                consoleView.component,
                "Log",
                false,
            )
        contentManager.addContent(content)
        consoleViewRef.set(consoleView)
        return consoleView
    }

    /**
     * Once a console is cached, it is returned without switching dispatchers.
     */
    private suspend fun getConsoleView(): ConsoleView? {
        val existingView = consoleViewRef.get()
        if (existingView != null) {
            return existingView
        }

        return withContext(Dispatchers.EDT) { findOrCreateConsoleView() }
    }

    suspend fun log(
        message: String,
        type: ConsoleViewContentType = ConsoleViewContentType.NORMAL_OUTPUT,
    ) {
        // Already on the EDT, so the withContext in getConsoleView does not switch again; with no
        // tool window, the message is silently dropped.
        withContext(Dispatchers.EDT) {
            val console = getConsoleView()
            console?.print(message + "\n", type)
        }
    }

    suspend fun logError(message: String) {
        log(message, ConsoleViewContentType.ERROR_OUTPUT)
    }

    suspend fun clearLog() {
        // Does nothing when no console can be found.
        withContext(Dispatchers.EDT) {
            val console = getConsoleView()
            console?.clear()
        }
    }

    companion object {
        /**
         * One instance per project, supplied by the platform service container.
         */
        fun getInstance(project: Project): CuttlefishLogService = project.service()
    }
}
