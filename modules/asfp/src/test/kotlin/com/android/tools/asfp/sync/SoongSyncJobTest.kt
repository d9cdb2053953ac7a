/*
 * Each test creates a checkout and opens it through TestCheckout, which syncs it, then checks one
 * outcome. The outcomes are: the sync tool window's log and step tree, modules and dependencies,
 * source roots, libraries, the behavior after a reopen, and the notice after a build file is
 * edited. Two tests select modular sync and one selects legacy sync through SyncMode.PROPERTY. The
 * reopen test and the edit test set no mode.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.TestCheckout
import com.android.tools.asfp.project.AsfpNotificationManager
import com.android.tools.asfp.project.AsfpNotificationManager.BuildFileChangeAsfpSyncNotification
import com.android.tools.asfp.projectSystem.AsfpSyncEvents
import com.android.tools.asfp.toolwindow.SoongSyncContent
import com.android.tools.asfp.toolwindow.SoongSyncTaskTreeNode
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncResult
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.platform.workspace.jps.entities.LibraryRootTypeId
import com.intellij.platform.workspace.jps.entities.ModuleDependency
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.SourceRootEntity
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** Opening a checkout with no sync state syncs it: lunch and m through the task runner, then the per-module project model. */
class SoongSyncJobTest {
  @Test
  fun `opening the checkout syncs its modules and Hello's dependency on greeting-lib into the project model`() {
    System.setProperty(SyncMode.PROPERTY, "modular")
    val project = TestCheckout.openSynced(TestCheckout.create())
    try {
      val content = SoongSyncContent.getInstance(project)
      // The whole sync log is passed as the assertion message, so a failure shows what the sync
      // printed.
      val log = (content.rootConsole.console as ConsoleViewImpl).text
      assertEquals(SyncResult.SUCCESS, AsfpSyncEvents.getLastSyncResult(project), log)
      assertTrue("Sync successful" in log, log)
      // The tool window's tree shows the steps, each ended.
      val steps = (content.model.root as SoongSyncTaskTreeNode).children().toList().map { it as SoongSyncTaskTreeNode }
      assertTrue(steps.map { it.title }.containsAll(listOf("Pre-flight preparation", "Build graph analysis")), steps.toString())
      // Each step has to end in a state other than in progress or failure.
      assertTrue(steps.none { it.status == SoongSyncTaskTreeNode.Status.IN_PROGRESS || it.status == SoongSyncTaskTreeNode.Status.FAILURE })

      val modules = project.workspaceModel.currentSnapshot.entities(ModuleEntity::class.java).toList()
      // Maps each module name to the names of the modules it depends on.
      val dependencies = modules.associate { module -> module.name to module.dependencies.filterIsInstance<ModuleDependency>().map { it.module.name } }
      assertTrue(dependencies.keys.containsAll(listOf("Hello", "greeting-lib")), dependencies.toString())
      assertTrue("greeting-lib" in dependencies.getValue("Hello"), dependencies.toString())
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }

  @Test
  fun `a symlinked source folder of the checkout syncs as a source root`() {
    System.setProperty(SyncMode.PROPERTY, "legacy")
    val top = TestCheckout.create()
    // The relative target is resolved from packages/, so mirror points at packages/apps/Hello/src.
    Files.createSymbolicLink(top.resolve("packages/mirror"), Path.of("apps/Hello/src"))
    val project = TestCheckout.openSynced(top)
    try {
      val roots = project.workspaceModel.currentSnapshot.entities(SourceRootEntity::class.java).map { it.url.presentableUrl }.toList()
      // The link path and its target are both source roots; the link is not collapsed into its
      // target.
      assertTrue(roots.any { it.endsWith("/packages/apps/Hello/src") } && roots.any { it.endsWith("/packages/mirror") }, roots.toString())
    } finally {
      ProjectManager.getInstance().closeProject(project)
      System.clearProperty(SyncMode.PROPERTY)
    }
  }

  @Test
  fun `a prebuilt jar syncs as a library with the sources jar beside it attached`() {
    System.setProperty(SyncMode.PROPERTY, "modular")
    val top = TestCheckout.create()
    val dir = top.resolve("prebuilts/misc/farewell").createDirectories()
    dir.resolve("Android.bp").writeText("java_import {\n    name: \"farewell-prebuilt\",\n    jars: [\"farewell.jar\"],\n}\n")
    for (jar in listOf("farewell.jar", "farewell-sources.jar")) {
      // Each jar holds one empty entry, which is enough to make it a valid zip.
      ZipOutputStream(Files.newOutputStream(dir.resolve(jar))).use { it.putNextEntry(ZipEntry("com/example/farewell/Farewell.java")) }
    }
    val bp = top.resolve("packages/apps/Hello/Android.bp")
    // Makes Hello depend on the prebuilt. This needs the checkout's Android.bp to contain exactly
    // this static_libs text; otherwise replace changes nothing.
    bp.writeText(bp.readText().replace("static_libs: [\"greeting-lib\"]", "static_libs: [\"greeting-lib\", \"farewell-prebuilt\"]"))
    val project = TestCheckout.openSynced(top)
    try {
      // The library name carries the soong: prefix in front of the module name.
      val library = project.workspaceModel.currentSnapshot.entities(LibraryEntity::class.java).single { it.name == "soong:farewell-prebuilt" }
      // Removes the build top prefix and the trailing jar-root "!/" so that the roots compare as
      // paths relative to top.
      val roots = library.typedRoots.map { it.type to it.url.presentableUrl.substringAfter("$top/").removeSuffix("!/") }
      assertEquals(listOf(LibraryRootTypeId.COMPILED to "prebuilts/misc/farewell/farewell.jar",
                          LibraryRootTypeId.SOURCES to "prebuilts/misc/farewell/farewell-sources.jar"), roots)
    } finally {
      ProjectManager.getInstance().closeProject(project)
      System.clearProperty(SyncMode.PROPERTY)
    }
  }

  @Test
  fun `a reopened project keeps the build top that opening moved out of its config and syncs again`() {
    val top = TestCheckout.create()
    val first = TestCheckout.openSynced(top)
    // Once read, the config's repo: line is moved into the project's settings.
    TestCheckout.waitUntil("repo: left the config") { "repo:" !in top.resolve(".asfp-project").readText() }
    ProjectManager.getInstance().closeProject(first)

    // The reopened project has no repo: line left in its config, so the build top must come from
    // the project's settings.
    val project = TestCheckout.reopenSynced(top)
    try {
      // await blocks on the requested sync; true means the sync succeeded.
      assertTrue(runBlocking { SoongSyncManager.getInstance(project).syncProject().await() })
      assertEquals(SyncResult.SUCCESS, AsfpSyncEvents.getLastSyncResult(project))
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }

  @Test
  fun `editing an Android bp file of the project asks for a sync`() {
    val top = TestCheckout.create()
    val project = TestCheckout.openSynced(top)
    try {
      val notifications = AsfpNotificationManager.getInstance(project)
      // Before the edit there must be no build-file sync notice, so the notice checked later comes
      // from this edit.
      assertTrue(notifications.openSyncNotifications.none { it is BuildFileChangeAsfpSyncNotification })
      val file = LocalFileSystem.getInstance().refreshAndFindFileByPath(top.resolve("packages/apps/Hello/Android.bp").toString())!!
      val document = FileDocumentManager.getInstance().getDocument(file)!!
      // The edit changes the in-memory document inside a write action; nothing is saved to disk.
      runWriteAction { document.setText(document.text + "\n// edited\n") }
      // The notice appears asynchronously, so the test polls the open notifications until one
      // shows up.
      TestCheckout.waitUntil("the sync notice") { notifications.openSyncNotifications.any { it is BuildFileChangeAsfpSyncNotification } }
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }
}
