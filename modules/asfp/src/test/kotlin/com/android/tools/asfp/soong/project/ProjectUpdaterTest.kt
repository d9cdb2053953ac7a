/*
 * Runs two syncs in a row through ProjectUpdater. The first brings in a project holding only old;
 * the second brings in app and lib plus a prebuilt library, so the second must replace the first.
 * A module named kept, added beforehand under another source, must survive both syncs. On disk
 * only app/src, app/res, app/unrelated and lib/src are created. That drives the checks: which
 * source roots are kept and which folders are excluded.
 */
package com.android.tools.asfp.soong.project

import com.android.tools.asfp.soong.SoongContentRoot
import com.android.tools.asfp.soong.SoongDependency
import com.android.tools.asfp.soong.SoongIdeaProject
import com.android.tools.asfp.soong.SoongIml
import com.android.tools.asfp.soong.SoongLibrary
import com.android.tools.asfp.soong.SoongLibraryRoot
import com.android.tools.asfp.soong.SoongSourceRoot
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.LibraryDependency
import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.platform.workspace.jps.entities.ModuleDependency
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.workspaceModel.ide.NonPersistentEntitySource
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** A mapped Soong project enters the project model: modules with their roots and dependencies, replacing the last sync's. */
class ProjectUpdaterTest {
  @Test
  fun `the synced modules replace the previous sync's and keep other entities`() {
    val top = Files.createTempDirectory("top")
    // app/gen is never created, so its source root is the missing, non-generated case.
    listOf("app/src", "app/res", "app/unrelated", "lib/src").forEach { Files.createDirectories(top.resolve(it)) }
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
    project.workspaceModel.updateProjectModel("other") { it.addEntity(ModuleEntity("kept", emptyList(), NonPersistentEntitySource)) }

    // Each module gets one content root at its own name, with src and gen as source roots and res
    // as a relevant folder.
    fun iml(name: String, vararg deps: SoongDependency) = SoongIml(
      name, "JAVA_MODULE",
      listOf(SoongContentRoot(Path.of(name), listOf(SoongSourceRoot(Path.of("$name/src")), SoongSourceRoot(Path.of("$name/gen"))),
        relevantDirs = listOf(Path.of("$name/res")), isJar = false, isGenerated = false, excludeDepth = 1)),
      dependencies = deps.toList(),
    )
    // The class root path is relative; the check below expects it resolved against top.
    val lib = SoongLibrary("prebuilt", listOf(SoongLibraryRoot.ClassRoot(Path.of("prebuilts/p.jar"))))
    val updater = ProjectUpdater.getInstance(project)
    runBlocking {
      updater.updateProject(SoongIdeaProject(top, listOf(iml("old")), emptyList()))
      // old is absent from this project, so after this call it must be gone, while kept stays.
      updater.updateProject(SoongIdeaProject(top, listOf(iml("app", SoongDependency.ModuleDependency("lib"), SoongDependency.LibraryDependency("prebuilt")), iml("lib")), listOf(lib)))
    }

    assertEquals(setOf("kept", "app", "lib"), ModuleManager.getInstance(project).modules.map { it.name }.toSet())
    val entities = project.workspaceModel.currentSnapshot
    val app = entities.entities(ModuleEntity::class.java).single { it.name == "app" }
    assertEquals(listOf("lib"), app.dependencies.filterIsInstance<ModuleDependency>().map { it.module.name })
    assertEquals(listOf("prebuilt"), app.dependencies.filterIsInstance<LibraryDependency>().map { it.library.name })
    val root = app.contentRoots.single()
    // A missing, not generated source root is left out; a folder neither relevant nor holding a source root is excluded.
    assertEquals(listOf(top.resolve("app/src")), root.sourceRoots.map { it.url.toPath() })
    // app/src holds a source root and app/res is relevant, so only app/unrelated is excluded.
    assertEquals(listOf(top.resolve("app/unrelated")), root.excludedUrls.map { it.url.toPath() })
    // The prebuilt's jar root ends up as an absolute path under top.
    assertEquals(listOf(top.resolve("prebuilts/p.jar")), entities.entities(LibraryEntity::class.java).single().roots)
    ProjectManager.getInstance().closeProject(project)
  }
}
