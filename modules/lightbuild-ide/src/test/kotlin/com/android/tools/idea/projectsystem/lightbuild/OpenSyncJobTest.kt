/*
 * Opens a two-module Lightbuild project that resolves from a local Maven repository served by
 * MavenRepoServer, and waits for the startup sync. It checks the workspace model, the selected run
 * configuration, the YAML schemas, the sync file and the preview libraries. It then edits the
 * files on disk three times. A new artifact version resyncs on a file system refresh. A missing
 * artifact fails a requested sync, naming it in the error and in the Build window. A project file
 * that does not parse leaves FAILURE as the last result. Each step relies on the state the step
 * before it left.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.getProjectSystem
import com.android.tools.idea.projectsystem.lightbuild.startup.LightbuildProjectSyncStartupActivity
import com.android.tools.idea.projectsystem.lume.LumeBuildSystemFilePreviewServices
import com.android.tools.idea.projectsystem.lume.LumeBuildTargetReference
import com.android.tools.idea.projectsystem.lume.open.LumeProjectOpenProcessor
import com.intellij.build.BuildViewManager
import com.intellij.execution.RunManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.modules
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.platform.backend.workspace.getWorkspaceModel
import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.platform.workspace.jps.entities.ModuleDependencyItem
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.projectImport.ProjectOpenProcessor
import com.jetbrains.jsonSchema.ide.JsonSchemaService
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mavenrepo.MavenRepoServer
import mavenrepo.MavenRepoWriter
import org.junit.jupiter.api.Test

/** Job: open a folder holding project.lightbuild.yaml; it syncs, and its modules and Maven dependency show. */
class OpenSyncJobTest {
  @Test
  fun `opens the folder, syncs its two modules and their Maven dependency, and reports a failing sync`() {
    val dir = Files.createTempDirectory("lightbuild-open").toFile()
    // Publishes the one artifact lib depends on, before the server starts serving that folder.
    MavenRepoWriter(File(dir, "repo")).publish("com.example:lib-a:1.0")
    MavenRepoServer(File(dir, "repo")).use { server ->
      val project = File(dir, "demo")
      File(project, "app/src/main").mkdirs()
      File(project, "lib").mkdirs()
      // The repositories section points the project at the running server's URL.
      File(project, "project.lightbuild.yaml").writeText(
        "project:\n  name: demo\nlume:\n  version: 1.0.0\nmodules: [app, lib]\nrepositories:\n  local: ${server.url}\n"
      )
      // The dependency of app's main source set on :lib is expected to become a module dependency
      // of app.main on lib.main.
      File(project, "app/lightbuild.yaml").writeText(
        "platform: android\ntype: application\nandroid:\n  namespace: com.example.app\ndependencies:\n  main:\n    - \":lib\"\n"
      )
      // compile: public is expected to make the library dependency exported, as the check on
      // lib.main below shows.
      File(project, "lib/lightbuild.yaml").writeText(
        "platform: android\ntype: library\nandroid:\n  namespace: com.example.lib\ndependencies:\n  main:\n    - { id: \"com.example:lib-a:1.0\", compile: public }\n"
      )

      val folder = LocalFileSystem.getInstance().findFileByPath(project.path)!!
      val processor = assertIs<LumeProjectOpenProcessor>(ProjectOpenProcessor.getImportProvider(folder))
      val ideProject = runBlocking {
        processor.openProjectAsync(folder, null, false)!!.also {
          withTimeout(60_000) { LightbuildProjectSyncStartupActivity.LightbuildProjectSyncStartupActivityService.getInstance(it).await() }
        }
      }
      val syncManager = (ideProject.getProjectSystem() as LightbuildProjectSystem).getSyncManager()
      assertEquals(ProjectSystemSyncManager.SyncResult.SUCCESS, syncManager.getLastSyncResult())

      val entities = ideProject.getWorkspaceModel().currentSnapshot
      val modules = entities.entities(ModuleEntity::class.java).associateBy { it.name }
      // Each listed module gives a module of its own name and a source set module with the .main
      // suffix.
      assertTrue(listOf("app", "app.main", "lib", "lib.main").all { it in modules }, modules.keys.toString())
      assertTrue(ModuleDependencyItem.Module("lib.main") in modules.getValue("app.main").dependencies)
      assertTrue(ModuleDependencyItem.Library("com.example:lib-a:1.0", true) in modules.getValue("lib.main").dependencies)
      // Exactly one library entity exists: the downloaded artifact, whose single root must be a
      // regular file on disk.
      val library = entities.entities(LibraryEntity::class.java).single()
      assertTrue(Files.isRegularFile(library.roots.single()))
      assertTrue(ideProject.modules.any { it.name == "app.main" })
      // After the sync, the selected run configuration is the one for the app's main source set
      // module.
      assertEquals("app.main", RunManager.getInstance(ideProject).selectedConfiguration?.name)
      // The synced version picks the YAML schemas of the module and project files.
      val schemas = JsonSchemaService.Impl.get(ideProject)
      assertEquals("lightbuild.yaml.schema.json", schemas.getSchemaFile(LocalFileSystem.getInstance().findFileByPath("$project/app/lightbuild.yaml")!!)?.name)
      assertEquals("project.lightbuild.yaml.schema.json", schemas.getSchemaFile(folder.children.single { it.name == "project.lightbuild.yaml" })?.name)
      // The sync file is written beside the project update, in no order with it.
      val syncFile = File(project, ".idea/lightbuild/sync.yaml")
      val deadline = System.currentTimeMillis() + 10_000
      // Polls every 50 ms for up to 10 seconds, since the sync file may be written after the model
      // update.
      while (!syncFile.isFile && System.currentTimeMillis() < deadline) Thread.sleep(50)
      assertTrue(syncFile.readText().contains("com.example:lib-a:1.0"))

      // The preview services of a synced module: its libraries' jars, from the sync's model.
      val libMain = ideProject.modules.single { it.name == "lib.main" }
      val previewServices = LumeBuildSystemFilePreviewServices()
      val libReference = LumeBuildTargetReference(libMain)
      // The rendering services for lib.main list the same jar that is the library entity's root.
      assertEquals(listOf(library.roots.single()), previewServices.getRenderingServices(libReference).getExternalLibraries().toList())

      // A module file changed on disk while not open syncs again on the IDE's refresh (as on the window's activation).
      MavenRepoWriter(File(dir, "repo")).publish("com.example:lib-a:2.0")
      File(project, "lib/lightbuild.yaml").writeText(File(project, "lib/lightbuild.yaml").readText().replace("lib-a:1.0", "lib-a:2.0"))
      // Refreshes the project folder synchronously and recursively, so the edited lightbuild.yaml
      // is seen and a new sync starts.
      VfsUtil.markDirtyAndRefresh(false, true, true, project)
      val resynced = System.currentTimeMillis() + 60_000
      fun libraries() = ideProject.getWorkspaceModel().currentSnapshot.entities(LibraryEntity::class.java).map { it.name }.toList()
      while ("com.example:lib-a:2.0" !in libraries() && System.currentTimeMillis() < resynced) Thread.sleep(50)
      // Only 2.0 remains: the 1.0 library is not kept beside the new one.
      assertEquals(listOf("com.example:lib-a:2.0"), libraries())
      assertTrue("lib-a:2.0" in File(project, "lib/resolved.deps").readText())

      // A dependency that no repository holds fails the sync, naming it.
      File(project, "lib/lightbuild.yaml").writeText(File(project, "lib/lightbuild.yaml").readText().replace("lib-a:2.0", "lib-missing:1.0"))
      // Requests a sync directly; its future fails with an ExecutionException whose cause names
      // the missing artifact.
      val missing = syncManager.requestSyncProject(ProjectSystemSyncManager.SyncReason.PROJECT_MODIFIED)
      assertTrue("lib-missing" in assertFailsWith<ExecutionException> { missing.get(60, TimeUnit.SECONDS) }.cause?.message.orEmpty())
      // The Build window shows the failure too.
      val buildLines = ideProject.getService(BuildViewManager::class.java).lines
      val shown = System.currentTimeMillis() + 10_000
      // Waits up to 10 seconds for a Build window line naming the artifact, reading the list under
      // its monitor.
      while (synchronized(buildLines) { buildLines.none { "lib-missing" in it } } && System.currentTimeMillis() < shown) Thread.sleep(50)
      assertTrue(synchronized(buildLines) { buildLines.any { it.startsWith("ERROR: Lightbuild sync failed") && "lib-missing" in it } }, buildLines.toString())

      // A project file that does not parse fails the next sync; the last result says so.
      File(project, "project.lightbuild.yaml").writeText("project:\n  name: demo\nmodules: [app, lib\n")
      val failed = syncManager.requestSyncProject(ProjectSystemSyncManager.SyncReason.PROJECT_MODIFIED)
      assertFailsWith<ExecutionException> { failed.get(60, TimeUnit.SECONDS) }
      assertEquals(ProjectSystemSyncManager.SyncResult.FAILURE, syncManager.getLastSyncResult())
      ProjectManager.getInstance().closeProject(ideProject)
      // Once the project is closed, its module's preview services give no libraries.
      assertEquals(emptyList(), previewServices.getRenderingServices(libReference).getExternalLibraries().toList())
    }
    // The server has already been closed by use when the folder is deleted.
    dir.deleteRecursively()
  }
}
