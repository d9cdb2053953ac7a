/*
 * Builds the single, non-closable content of the Cuttlefish tool window. If the runtime supports
 * JCEF, an embedded browser loads a page on localhost port 1443 and fills a resizable row.
 * Otherwise an error icon and steps for switching to a JCEF runtime are shown. The browser is
 * captured from inside the panel builder so it can then be tied to the content's lifetime.
 */
package com.android.tools.cuttlefish

import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.jcef.JBCefApp
import com.intellij.ui.jcef.JBCefBrowser

class CuttlefishToolWindowFactory : ToolWindowFactory, DumbAware {

    private val logger = Logger.getInstance(this::class.java)

    companion object {
        const val ID = "Cuttlefish"
        const val LOG_CONTENT_VIEW_NAME = "Log"
    }

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        // Stays null when JCEF is unsupported, so the disposal registration below is then skipped.
        var cefBrowser: JBCefBrowser? = null
        val toolWindowPanel = panel {
            if (JBCefApp.isSupported()) {
                logger.debug("JCEF is supported")
                val browser = JBCefBrowser().also { cefBrowser = it }
                browser.loadURL("https://localhost:1443/")
                row {
                    // Align.FILL together with resizableRow lets the browser take all the space
                    // the tool window gives it.
                    cell(browser.component).align(Align.FILL)
                }
                    .resizableRow()
            } else {
                logger.debug("JCEF is not supported!")
                row {
                    icon(AllIcons.General.Error).gap(RightGap.SMALL)
                    text("This feature requires a Java runtime with JCEF (Java Chromium Embedded Framework):")
                }
                row {
                    text(
                        """<html>To switch to the Java runtime with JCEF enabled:
<ol>
  <li>Go to <b>Help > Find Action...</b></li>
  <li>Search for "<b>Choose Boot Java Runtime for IDE...</b>" and open the dialog.</li>
  <li>Select a version that supports JCEF.</li>
  <li>Restart the IDE to apply the changes.</li>
</ol></html>"""
                    )
                }
            }
        }

        val contentFactory = ContentFactory.getInstance()
        val content = contentFactory.createContent(toolWindowPanel, ID, false)
        // Disposes the browser together with the content, so it does not outlive the tab.
        cefBrowser?.let { Disposer.register(content, it) }
        // Keeps users from closing this only tab of the tool window.
        content.isCloseable = false
        toolWindow.contentManager.addContent(content)
    }
}
