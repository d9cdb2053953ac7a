// Stand-in for the IntelliJ Platform's com.intellij.diff.editor.DiffRequestProcessorEditor: a diff chain's editor tab.
// Its toolbar holds the chain's context actions and the viewer's own (an action with a component of its own shows
// that), updated through each action's update every few hundred milliseconds; below, the viewer of the chain's current
// request, made by the first registered FrameDiffTool that can show it (else a SimpleDiffViewer), made again when the
// chain moves to another request; the viewer's context holds the chain's user data. A Close button closes the tab. Its
// data context gives the project, the viewer, this editor and its file.
package com.intellij.diff.editor

import com.intellij.diff.DiffContext
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.simple.SimpleDiffViewer
import com.intellij.diff.tools.util.DiffDataKeys
import com.intellij.diff.util.DiffUserDataKeysEx
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.beans.PropertyChangeListener
import javax.swing.AbstractButton
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.SwingConstants
import javax.swing.Timer

class DiffRequestProcessorEditor(private val project: Project, private val file: ChainDiffVirtualFile) : UserDataHolderBase(), FileEditor {
  private val chain = file.chain
  private val context = object : DiffContext() {
    override val project: Project get() = this@DiffRequestProcessorEditor.project

    /** The context's own data, else the chain's. */
    override fun <T> getUserData(key: com.intellij.openapi.util.Key<T>): T? = super.getUserData(key) ?: chain.getUserData(key)
  }
  private var request: DiffRequest? = null
  private var viewer: FrameDiffTool.DiffViewer? = null
  private val toolbar = JPanel(FlowLayout(FlowLayout.LEFT))
  private val items = mutableListOf<Triple<AnAction, Presentation, JComponent>>()

  private val panel = object : JPanel(BorderLayout()), DataProvider {
    override fun getData(dataId: String): Any? = when (dataId) {
      CommonDataKeys.PROJECT.name -> project
      DiffDataKeys.DIFF_VIEWER.name -> viewer
      PlatformCoreDataKeys.FILE_EDITOR.name -> this@DiffRequestProcessorEditor
      CommonDataKeys.VIRTUAL_FILE.name -> file
      else -> null
    }
  }

  private val timer = Timer(300) { refresh() }

  init {
    panel.add(toolbar, BorderLayout.NORTH)
    refresh()
    timer.start()
  }

  /** Shows the chain's current request (a new viewer when it changed), then updates the toolbar's actions. */
  private fun refresh() {
    val current = chain.requests.getOrNull(chain.index)
    if (current != null && current !== request) {
      request = current
      viewer?.let { panel.remove(it.component); it.dispose() }
      val made = FrameDiffTool.EP_NAME.extensionList.firstOrNull { it.canShow(context, current) }?.createComponent(context, current)
                 ?: SimpleDiffViewer(context, current)
      made.init()
      viewer = made
      panel.add(made.component, BorderLayout.CENTER)
      toolbar.removeAll()
      items.clear()
      val actions = chain.getUserData(DiffUserDataKeysEx.CONTEXT_ACTIONS).orEmpty() + ((made as? SimpleDiffViewer)?.createToolbarActions().orEmpty())
      actions.flatMap(::flatten).forEach(::addItem)
      // The tab's close button: closes the diff's file, leaving the files it compares as they are.
      toolbar.add(JButton("Close").apply { addActionListener { com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project).closeFile(file) } })
      panel.revalidate()
      panel.repaint()
    }
    val dataContext = DataManager.getInstance().getDataContext(panel)
    for ((action, presentation, component) in items) {
      runCatching { action.update(AnActionEvent.createFromDataContext(PLACE, presentation, dataContext)) }
      component.isVisible = presentation.isVisible
      component.isEnabled = presentation.isEnabled
      if (action is CustomComponentAction) action.updateCustomComponent(component, presentation)
      else (component as? AbstractButton)?.text = presentation.text.takeIf { action.displayTextInToolbar() || presentation.icon == null }
    }
  }

  private fun flatten(action: AnAction): List<AnAction> =
    if (action is ActionGroup) action.getChildren(null).flatMap(::flatten) else listOf(action)

  private fun addItem(action: AnAction) {
    val presentation = action.templatePresentation.clone()
    runCatching { action.update(AnActionEvent.createFromDataContext(PLACE, presentation, DataManager.getInstance().getDataContext(panel))) }
    val component = when (action) {
      is Separator -> JSeparator(SwingConstants.VERTICAL)
      is CustomComponentAction -> action.createCustomComponent(presentation, PLACE)
      else -> JButton(presentation.text, presentation.icon).apply {
        toolTipText = presentation.text
        addActionListener {
          val event = AnActionEvent.createFromDataContext(PLACE, presentation, DataManager.getInstance().getDataContext(this))
          action.update(event)
          if (event.presentation.isEnabled) action.actionPerformed(event)
        }
      }
    }
    items += Triple(action, presentation, component)
    toolbar.add(component)
  }

  override fun getComponent(): JComponent = panel

  override fun getPreferredFocusedComponent(): JComponent = panel

  override fun getName(): String = file.name

  override fun getFile() = file

  override fun isModified(): Boolean = false

  override fun isValid(): Boolean = true

  override fun addPropertyChangeListener(listener: PropertyChangeListener) {}

  override fun removePropertyChangeListener(listener: PropertyChangeListener) {}

  override fun dispose() {
    timer.stop()
    viewer?.dispose()
  }

  private companion object {
    const val PLACE = "DiffToolbar"
  }
}
