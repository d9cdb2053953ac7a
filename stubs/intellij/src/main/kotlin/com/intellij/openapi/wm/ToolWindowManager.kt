// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.ToolWindowManager.
package com.intellij.openapi.wm

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.impl.ToolWindowImpl
import kotlinx.coroutines.runBlocking

/**
 * The project's tool windows, one per `<toolWindow id factoryClass anchor/>` whose factory's isApplicableAsync
 * holds; their contents are made on first show.
 */
@Service(Service.Level.PROJECT)
open class ToolWindowManager(private val project: Project) {
  private val toolWindows: Map<String, ToolWindowImpl> by lazy {
    val app = ApplicationManager.getApplication() as ApplicationImpl
    app.plugins.extensions("com.intellij.toolWindow").mapNotNull { ext ->
      val id = ext.attributes["id"] ?: return@mapNotNull null
      try {
        val factory = app.instantiate(Class.forName(ext.attributes["factoryClass"]!!)) as ToolWindowFactory
        if (!runBlocking { factory.isApplicableAsync(project) }) return@mapNotNull null
        ToolWindowImpl(id, project, factory, ext.attributes["anchor"] ?: "left").also {
          it.isAvailable = factory.shouldBeAvailable(project)
          factory.init(it)
        }
      }
      catch (e: Throwable) {
        System.err.println("Cannot create tool window $id: $e")
        null
      }
    }.associateBy { it.id }
  }

  /** Shows [htmlBody] in a balloon by the tool window [toolWindowId] (here a notification). */
  open fun notifyByBalloon(toolWindowId: String, type: com.intellij.openapi.ui.MessageType, htmlBody: String) =
    com.intellij.notification.Notifications.Bus.notify(com.intellij.notification.Notification(toolWindowId, htmlBody, type.notificationType), project)

  /** The same balloon with [icon], its links followed by [listener]. */
  open fun notifyByBalloon(toolWindowId: String, type: com.intellij.openapi.ui.MessageType, htmlBody: String, icon: javax.swing.Icon?,
                           listener: javax.swing.event.HyperlinkListener?) =
    com.intellij.notification.Notifications.Bus.notify(com.intellij.notification.Notification(toolWindowId, htmlBody, type.notificationType)
      .setIcon(icon).setListener { _, event -> listener?.hyperlinkUpdate(event) }, project)

  open fun getToolWindow(id: String?): ToolWindow? = toolWindows[id]

  open val toolWindowIds: Array<String>
    get() = toolWindows.keys.toTypedArray()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = project.service()
  }
}
