/*
 * Prints text into a "Log" tab of the Cuttlefish tool window and creates that tab on first use.
 * log and clearLog switch to the EDT and then call getConsoleView. getConsoleView returns the
 * cached console, or finds or creates the tab and caches its console. If the tool window is not
 * registered, messages and clears are dropped without raising an error.
 */
package com.android.tools.cuttlefish

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicReference

@Service(Service.Level.PROJECT)
class CuttlefishLogService(private val project: Project) {

    companion object {
        /**
         * Throws serviceNotFoundError when the project returns no service instance.
         */
        fun getInstance(project: Project): CuttlefishLogService {
            return project.getService(CuttlefishLogService::class.java)
                ?: throw serviceNotFoundError(project, CuttlefishLogService::class.java)
        }
    }

    // Cache the console view to avoid repeatedly looking it up.
    private val consoleViewRef = AtomicReference<ConsoleView?>(null)

    /**
     * This touches Swing content, so it is reached only through getConsoleView's EDT context. If
     * an existing "Log" tab holds something other than a ConsoleView, null is cached, and the next
     * call searches again.
     */
    private fun findOrCreateConsoleView(): ConsoleView? {
        val toolWindowManager = ToolWindowManager.getInstance(project)
        val toolWindow = toolWindowManager.getToolWindow(CuttlefishToolWindowFactory.ID) ?: return null

        val contentManager = toolWindow.contentManager
        val existingContent = contentManager.findContent(CuttlefishToolWindowFactory.LOG_CONTENT_VIEW_NAME)

        if (existingContent != null) {
            val console = existingContent.component as? ConsoleView
            consoleViewRef.set(console)
            return console
        }

        val newConsoleView = ConsoleViewImpl(project, true)
        val contentFactory = ContentFactory.getInstance()
        val content = contentFactory.createContent(newConsoleView.component, CuttlefishToolWindowFactory.LOG_CONTENT_VIEW_NAME, false)
        contentManager.addContent(content)
        consoleViewRef.set(newConsoleView)
        return newConsoleView
    }

    /**
     * Returns the cached console without a thread switch; when called from log, the code is
     * already on the EDT, so the inner withContext does not switch threads again.
     */
    private suspend fun getConsoleView(): ConsoleView? {
        // Check if it's already created
        consoleViewRef.get()?.let { return it }

        // If not, create it on the EDT
        return withContext(Dispatchers.EDT) {
            findOrCreateConsoleView()
        }
    }

    suspend fun log(message: String, type: ConsoleViewContentType = ConsoleViewContentType.NORMAL_OUTPUT) {
        withContext(Dispatchers.EDT) {
            // The appended newline makes each call print exactly one line.
            getConsoleView()?.print("$message\n", type)
        }
    }

    suspend fun logError(message: String) {
        log(message, ConsoleViewContentType.ERROR_OUTPUT)
    }

    suspend fun clearLog() {
        withContext(Dispatchers.EDT) {
            getConsoleView()?.clear()
        }
    }
}
