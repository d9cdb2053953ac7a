/*
 * Builds and drives a per-project sync panel: a tree of sync steps on the left, the console of the
 * selected step on the right, and a vertical toolbar of sync actions. start and end stamp times
 * and status on a node. addStep appends a child of the root on the EDT and selects it, and the
 * selection listener then swaps that step's console into view. reset drops every step and shows
 * the root console again. The renderer and listener exist only after createContent has run.
 */
package com.android.tools.asfp.toolwindow

import com.android.tools.asfp.actions.AsfpOpenConfigAction
import com.android.tools.asfp.sync.PartialSyncAction
import com.android.tools.asfp.sync.StopSyncAction
import com.android.tools.asfp.sync.SyncProjectAction
import com.android.tools.asfp.toolwindow.SoongSyncTaskTreeNode.Status
import com.android.tools.asfp.toolwindow.SoongSyncTaskTreeNode.Status.IN_PROGRESS
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import javax.swing.tree.TreeSelectionModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Service(Service.Level.PROJECT)
class SoongSyncContent(val project: Project) : Disposable {

  /**
   * The root holds the console for the whole sync, and tasksTree is built on this same node as its
   * model root.
   */
  private val root: SoongSyncTaskTreeNode by
    lazy(LazyThreadSafetyMode.NONE) {
      SoongSyncTaskTreeNode("Project Sync", SoongSyncConsoleView.create(project, "Project Sync"))
    }

  internal val tasksTree: Tree by lazy(LazyThreadSafetyMode.NONE) { Tree(root) }

  /**
   * The cast holds because a Swing Tree built from a TreeNode creates a DefaultTreeModel.
   */
  internal val model: DefaultTreeModel
    get() = tasksTree.model as DefaultTreeModel

  val rootConsole: SoongSyncConsoleView
    get() = root.consoleView

  private val consoleViewContainer = JPanel(BorderLayout())

  fun createContent(): Content {
    // Animated icons are painted in tree cells only when this client property is set.
    tasksTree.putClientProperty(AnimatedIcon.ANIMATION_IN_RENDERER_ALLOWED, true)
    tasksTree.cellRenderer = SoongSyncTaskTreeNodeRenderer()
    // Single selection keeps lastSelectedPathComponent to one node, so only one console is ever
    // shown.
    tasksTree.selectionModel.selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION

    // When the selection is cleared, the node is null and the console that was last shown stays in
    // place.
    tasksTree.addTreeSelectionListener {
      val node = tasksTree.lastSelectedPathComponent
      if (node is SoongSyncTaskTreeNode) {
        displayConsoleForNode(node)
      }
    }

    val splitter =
      OnePixelSplitter(false, 0.25f).apply {
        firstComponent = JBScrollPane(tasksTree)
        secondComponent = consoleViewContainer
        setBlindZone { JBUI.insets(0, 1) }
      }

    displayConsoleForNode(root)
    val actionManager = ActionManager.getInstance()
    // The final false argument makes the toolbar vertical, which suits its WEST position.
    val actionToolBar =
      actionManager.createActionToolbar(
        "SoongSync",
        DefaultActionGroup().apply {
          add(SyncProjectAction())
          add(PartialSyncAction())
          addSeparator()
          add(StopSyncAction())
          addSeparator()
          add(AsfpOpenConfigAction())
        },
        false,
      )
    // The toolbar's actions take their data context from the splitter.
    actionToolBar.setTargetComponent(splitter)

    val component =
      JPanel(BorderLayout()).apply {
        add(splitter, BorderLayout.CENTER)
        add(actionToolBar.component, BorderLayout.WEST)
      }

    return ContentFactory.getInstance().createContent(component, DISPLAY_NAME, true)
  }

  fun start() = start(root)

  fun start(node: SoongSyncTaskTreeNode) {
    node.startTime = System.currentTimeMillis()
    node.status = IN_PROGRESS
  }

  fun end(status: Status) = end(root, status)

  fun end(node: SoongSyncTaskTreeNode, status: Status) {
    node.endTime = System.currentTimeMillis()
    node.status = status
  }

  /**
   * Each step gets its own console, named after the step.
   */
  suspend fun addStep(name: String): SoongSyncTaskTreeNode {
    val step = SoongSyncTaskTreeNode(name, SoongSyncConsoleView.create(project, name))
    addChild(root, step)
    return step
  }

  /**
   * Swing models must be changed on the EDT. reload(parent) reports the structure change so the
   * new child appears. Selecting the child fires the listener, which shows its console.
   */
  suspend fun addChild(parent: SoongSyncTaskTreeNode, child: SoongSyncTaskTreeNode) =
    withContext(Dispatchers.EDT) {
      parent.add(child)
      model.reload(parent)
      val parentPath = TreePath(parent.path)
      if (!tasksTree.isExpanded(parentPath)) {
        tasksTree.expandPath(parentPath)
      }
      val childPath = TreePath(child.path)
      tasksTree.selectionPath = childPath
      tasksTree.scrollPathToVisible(childPath)
    }

  /**
   * Removing the children clears the tree. Scrolling the root console to its end and showing it
   * again leaves the root output visible.
   */
  suspend fun reset() =
    withContext(Dispatchers.EDT) {
      root.removeAllChildren()
      model.reload(root)
      rootConsole.console.requestScrollingToEnd()
      displayConsoleForNode(root)
    }

  /**
   * Returns quietly if there is no "Soong" tool window or it has no content named DISPLAY_NAME.
   */
  suspend fun activate() =
    withContext(Dispatchers.EDT) {
      val toolWindow =
        ToolWindowManager.getInstance(project).getToolWindow("Soong") ?: return@withContext
      with(toolWindow.contentManager) {
        setSelectedContent(findContent(DISPLAY_NAME) ?: return@withContext)
      }
      toolWindow.activate {}
    }

  /**
   * Selecting the root fires the selection listener, so the root console is shown.
   */
  fun focusRoot() = runInEdt {
    val rootPath = TreePath(root.path)
    tasksTree.selectionPath = rootPath
    tasksTree.scrollPathToVisible(rootPath)
  }

  /**
   * After the container's children change, revalidate and repaint are needed for the new console
   * to lay out and draw.
   */
  private fun displayConsoleForNode(node: SoongSyncTaskTreeNode) = runInEdt {
    consoleViewContainer.removeAll()
    consoleViewContainer.add(node.consoleView.console.component, BorderLayout.CENTER)
    consoleViewContainer.revalidate()
    consoleViewContainer.repaint()
  }

  override fun dispose() {}

  companion object {
    const val CONTENT_NAME: String = "SoongSync"
    const val DISPLAY_NAME: String = "Sync"

    /**
     * Resolved as a project service, so there is one instance per project.
     */
    fun getInstance(project: Project): SoongSyncContent = project.service()
  }
}
