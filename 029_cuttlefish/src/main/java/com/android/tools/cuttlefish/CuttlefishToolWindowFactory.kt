/*
 * Builds the Cuttlefish tool window content. When JBCefWrapper.create() returns a wrapper, the
 * factory first adds the server's certificate to the IDE trust manager, then loads the device page
 * and shows the browser filling one resizable row. When it returns null, the factory instead shows
 * an error banner with a link to the plugin marketplace. The tab cannot be closed, and the wrapper
 * is registered for disposal with that tab. ID and LOG_CONTENT_VIEW_NAME are also used by the log
 * service, which adds its own tab to this same tool window.
 */
package com.android.tools.cuttlefish

import com.android.tools.cuttlefish.utils.CertificateUtils
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.content.ContentFactory
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.net.ssl.CertificateManager
import com.intellij.util.ui.components.BorderLayoutPanel
import javax.swing.JComponent

class CuttlefishToolWindowFactory : ToolWindowFactory, DumbAware {

    companion object {
        const val ID = "Cuttlefish"
        const val LOG_CONTENT_VIEW_NAME = "Log"
        const val CUTTLEFISH_DEVICE_PAGE_URL = "https://localhost:1443/"
    }

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val jcefWrapper = JBCefWrapper.create()
        val toolWindowPanel: JComponent = if (jcefWrapper != null) {
            // This runs before loadURL so the certificate is already in the trust store when the
            // page is first requested.
            disableSelfSignedCertificatePopup()
            jcefWrapper.loadURL(CUTTLEFISH_DEVICE_PAGE_URL)
            panel {
                row {
                    cell(jcefWrapper.component).align(Align.FILL)
                }.resizableRow()
            }
        } else {
            createErrorPanel(project)
        }

        val content = ContentFactory.getInstance().createContent(toolWindowPanel, ID, false).apply {
            isCloseable = false // Make the tab not closable
        }
        if (jcefWrapper != null) {
            // Ties the browser's lifetime to the tab, so disposing the content also disposes the
            // wrapper; the error panel has nothing to dispose.
            Disposer.register(content, jcefWrapper)
        }
        toolWindow.contentManager.addContent(content)
    }

    private fun createErrorPanel(project: Project): JComponent {
        val errorText = "This feature requires the Web Browser (JCEF) plugin."

        val errorPanel = EditorNotificationPanel(EditorNotificationPanel.Status.Error).apply {
            text = errorText
            createActionLabel("Install Web Browser (JCEF)") {
                val manager = ShowSettingsUtil.getInstance()
                // Opens the Plugins settings page and switches it to the marketplace tab,
                // searching for the given text.
                manager.showSettingsDialog(project, PluginManagerConfigurable::class.java) { configurable ->
                    configurable.openMarketplaceTab("Web Browser (JCEF)")
                }
            }
        }

        // Putting the banner at the top of a border layout keeps its natural height instead of
        // stretching it over the whole tool window.
        return BorderLayoutPanel().apply {
            addToTop(errorPanel)
        }
    }

    fun disableSelfSignedCertificatePopup() {
        // A null result adds nothing, and the page still loads without the certificate being
        // trusted.
        val cert = CertificateUtils.fetchServerCertificate(CUTTLEFISH_DEVICE_PAGE_URL)
        cert?.let {
            val certificateManager = CertificateManager.getInstance()
            val customTrustManager = certificateManager.customTrustManager
            customTrustManager.addCertificate(it)
        }
    }
}
