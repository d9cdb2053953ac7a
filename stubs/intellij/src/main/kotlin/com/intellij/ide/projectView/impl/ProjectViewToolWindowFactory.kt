// Stand-in for the IntelliJ Platform's Project tool window: the project's modules (or what the registered tree
// structure providers put in their place), with their content roots,
// dependencies and facets, and its libraries with their class and source roots, as read from the workspace model; refreshed on each change.
package com.intellij.ide.projectView.impl

import com.intellij.ide.projectView.TreeStructureProvider
import com.intellij.ide.projectView.impl.nodes.AbstractModuleNode
import com.intellij.ide.projectView.impl.nodes.ProjectViewProjectNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.InheritedSdkDependency
import com.intellij.platform.workspace.jps.entities.LibraryDependency
import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.platform.workspace.jps.entities.ModuleDependencyItem
import com.intellij.platform.workspace.jps.entities.ModuleDependency
import com.intellij.platform.workspace.jps.entities.ModuleSourceDependency
import com.intellij.ui.content.ContentFactory
import javax.swing.JScrollPane
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

/**
 * Rebuilds the whole tree model from the current snapshot on the Swing thread after every
 * workspace change, then expands every row again.
 */
class ProjectViewToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val tree = JTree(model(project))
    val model = WorkspaceModel.getInstance(project)
    model.addChangeListener { SwingUtilities.invokeLater { tree.model = model(project); expand(tree) } }
    expand(tree)
    toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(JScrollPane(tree), "Project", false))
  }

  private fun expand(tree: JTree) {
    var row = 0
    // Each expansion adds rows, so rowCount grows as the loop runs and nested rows get expanded
    // too.
    while (row < tree.rowCount) tree.expandRow(row++)
  }

  private fun model(project: Project): DefaultTreeModel {
    val entities = WorkspaceModel.getInstance(project).currentSnapshot
    val root = DefaultMutableTreeNode(project.name)
    // The modules, as the registered tree structure providers leave the project node's children.
    val projectNode = ProjectViewProjectNode(project, null)
    // Each provider gets the previous one's result, in extension order.
    val children = TreeStructureProvider.EP_NAME.extensionList.fold(projectNode.getChildren()) { nodes, provider -> provider.modify(projectNode, nodes, null) }
    for (child in children) {
      val module = (child as? AbstractModuleNode)?.value ?: run { root.add(DefaultMutableTreeNode(child.toString())); continue }
      val node = DefaultMutableTreeNode(module.name)
      module.contentRoots.forEach { root ->
        node.add(DefaultMutableTreeNode("content root: ${root.path}").apply { root.sourceRoots.forEach { add(DefaultMutableTreeNode(it.toString())) } })
      }
      module.dependencies.forEach { dependency ->
        node.add(DefaultMutableTreeNode(when (dependency) {
          is ModuleDependencyItem.Module -> "module: ${dependency.name}"
          is ModuleDependencyItem.Library -> "library: ${dependency.name}"
          is ModuleDependency -> "module: ${dependency.module.name}"
          is LibraryDependency -> "library: ${dependency.library.name}"
          // These add no node; return@forEach skips only this dependency.
          ModuleSourceDependency, InheritedSdkDependency -> return@forEach
        }))
      }
      module.facets.forEach { node.add(DefaultMutableTreeNode("facet ${it.name}: ${it.configuration}")) }
      root.add(node)
    }
    val libraries = DefaultMutableTreeNode("External Libraries")
    entities.entities(LibraryEntity::class.java).forEach { library ->
      libraries.add(DefaultMutableTreeNode(library.name).apply { library.typedRoots.forEach { add(DefaultMutableTreeNode("${it.url.toPath()} (${it.type.name.lowercase()})")) } })
    }
    root.add(libraries)
    return DefaultTreeModel(root)
  }
}
