/*
 * Both tests select modular sync through the process-wide SyncMode.PROPERTY before opening a
 * synced checkout, and clear it in finally so that later tests do not inherit it. The first test
 * reads the AndroidWorkspaceRootEntity and asks WorkspaceFileIndex which files of the checkout
 * count as content. It also checks the watcher and the base directory. The second test runs the
 * registered Project view tree providers over the project node.
 */
package com.android.tools.asfp.soong.project

import com.android.tools.asfp.TestCheckout
import com.android.tools.asfp.sync.SyncMode
import com.intellij.ide.projectView.TreeStructureProvider
import com.intellij.ide.projectView.impl.nodes.ProjectViewProjectNode
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.openapi.components.service
import com.intellij.openapi.project.BaseProjectDirectories
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndex
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** After a per-module sync the checkout's workspace-root entity puts the build top's kept files (the Soong build files,
 *  the project config) into the project while out/ and the folders no module uses stay out. */
class WorkspaceRootContributorTest {
  @Test
  fun `the synced workspace root keeps the build files of the checkout in the project and leaves out and other folders out`() {
    System.setProperty(SyncMode.PROPERTY, "modular")
    val top = TestCheckout.create()
    // Written before the sync, so the check below shows that out/ stays out of content even when
    // it holds a Java file.
    top.resolve("out/soong/.intermediates/gen/Gen.java").apply { parent.createDirectories(); writeText("class Gen {}\n") }
    val project = TestCheckout.openSynced(top)
    try {
      val root = WorkspaceModel.getInstance(project).currentSnapshot.entities(AndroidWorkspaceRootEntity::class.java).single()
      // Both sides go through toRealPath, so a temporary folder reached through a symlink still
      // compares equal.
      assertEquals(top.toRealPath(), root.buildTop.toPath().toRealPath())
      val index = WorkspaceFileIndex.getInstance(project)
      val file = { path: String -> LocalFileSystem.getInstance().refreshAndFindFileByNioFile(top.resolve(path))!! }
      assertTrue(index.isInContent(file(".asfp-project")))
      assertTrue(index.isInContent(file("packages/apps/Hello/Android.bp")))
      assertFalse(index.isInContent(file("out/soong/.intermediates/gen/Gen.java")))
      // This file exists in the checkout but is not content, because no module uses the build
      // folder.
      assertFalse(index.isInContent(file("build/envsetup.sh")))
      // The watcher watches the kept trees, and the build top is the project's base folder.
      TestCheckout.waitUntil("the watched roots") { project.service<AndroidWorkspaceRootWatcher>().recursiveRoots.isNotEmpty() }
      assertEquals(listOf(top.toRealPath()), BaseProjectDirectories.getBaseDirectories(project).map { it.toNioPath().toRealPath() })
    } finally {
      ProjectManager.getInstance().closeProject(project)
      System.clearProperty(SyncMode.PROPERTY)
    }
  }

  @Test
  fun `the Project view of a synced checkout shows its build top in place of the modules`() {
    System.setProperty(SyncMode.PROPERTY, "modular")
    val top = TestCheckout.create()
    val project = TestCheckout.openSynced(top)
    try {
      val projectNode = ProjectViewProjectNode(project, null)
      // Applies each provider in turn to the nodes the previous one returned, starting from the
      // project node's own children. The final list must be a single directory node for the build
      // top.
      val children = TreeStructureProvider.EP_NAME.extensionList.fold(projectNode.getChildren()) { nodes, provider -> provider.modify(projectNode, nodes, null) }
      val directory = children.single() as PsiDirectoryNode
      assertEquals(top.toRealPath(), directory.value.virtualFile.toNioPath().toRealPath())
    } finally {
      ProjectManager.getInstance().closeProject(project)
      System.clearProperty(SyncMode.PROPERTY)
    }
  }
}
