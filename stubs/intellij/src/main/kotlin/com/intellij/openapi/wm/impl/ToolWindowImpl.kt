// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.impl.ToolWindowImpl.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.impl.ContentManagerImpl
import com.intellij.openapi.actionSystem.AnAction
import javax.swing.Icon
import javax.swing.JComponent

/** A tool window whose [factory] fills it on first show; [onShow] is how the project window selects its tab. */
class ToolWindowImpl(
  override val id: String,
  override val project: Project,
  private val factory: ToolWindowFactory,
  val anchor: String,
) : ToolWindow {
  override val disposable: Disposable = Disposer.newDisposable(project, "ToolWindow $id")

  override val contentManager: ContentManager = ContentManagerImpl().also { Disposer.register(disposable, it) }

  /** The header row (the title actions as small buttons, as the factory sets them) over the contents. */
  override val component: JComponent by lazy {
    javax.swing.JPanel(java.awt.BorderLayout()).apply {
      add(header, java.awt.BorderLayout.NORTH)
      add(contentManager.component, java.awt.BorderLayout.CENTER)
    }
  }

  private val header = javax.swing.JPanel(java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 2, 0))

  override var title: String? = null

  override var stripeTitle: String = id

  override var isAvailable: Boolean = true

  override var icon: Icon? = null

  /** The title bar's actions, as the factory set them. */
  var titleActions: List<AnAction> = emptyList()
    private set

  override fun setTitleActions(actions: List<AnAction>) {
    titleActions = actions
    header.removeAll()
    if (actions.isNotEmpty()) {
      val toolbar = com.intellij.openapi.actionSystem.impl.ActionToolbarImpl("ToolwindowTitle", com.intellij.openapi.actionSystem.DefaultActionGroup(actions), true)
      toolbar.setTargetComponent(contentManager.component)
      header.add(toolbar.component)
    }
    header.revalidate()
  }

  override var isVisible: Boolean = false
    private set

  private var contentCreated = false

  var onShow: ((ToolWindowImpl) -> Unit)? = null

  /** Has the factory fill the tool window, once. */
  fun ensureContentCreated() {
    if (contentCreated) return
    contentCreated = true
    factory.createToolWindowContent(project, this)
  }

  override fun show(runnable: Runnable?) {
    ensureContentCreated()
    val wasVisible = isVisible
    isVisible = true
    onShow?.invoke(this)
    // As the platform does, the project's ToolWindowManagerListeners hear of a window that becomes visible.
    if (!wasVisible) project.messageBus.syncPublisher(com.intellij.openapi.wm.ex.ToolWindowManagerListener.TOPIC).toolWindowShown(this)
    runnable?.run()
  }

  override fun activate(runnable: Runnable?) = show(runnable)

  override fun hide(runnable: Runnable?) {
    isVisible = false
    runnable?.run()
  }
}
