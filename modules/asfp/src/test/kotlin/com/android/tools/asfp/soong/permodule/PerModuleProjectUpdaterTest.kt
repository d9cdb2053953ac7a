/*
 * Builds a two-module PerModuleProjectModel by hand, where app is an Android app that depends on
 * lib. It commits the model through PerModuleProjectUpdater, calling prepare and then commit, into
 * a fresh project that already holds a module named legacy. The assertions then read the workspace
 * snapshot: legacy is gone, app depends on lib, app has its content roots in order, there is a
 * single facet, and there is the workspace root entity. The build top is an empty temporary
 * folder, so none of the paths need to exist on disk.
 */
package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.soong.graph.AndroidProjectType
import com.android.tools.asfp.soong.graph.SoongModuleId
import com.android.tools.asfp.soong.project.AndroidWorkspaceRootEntity
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.FacetEntity
import com.intellij.platform.workspace.jps.entities.ModuleDependency
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.workspaceModel.ide.NonPersistentEntitySource
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** A per-module model enters the project model in one commit: modules, their roots and facets, and the workspace root. */
class PerModuleProjectUpdaterTest {
  /**
   * Every spec lives under packages/<name> with one source root and the inherited SDK placed after
   * any given dependencies. A res folder is added only when an Android description is passed, so
   * lib gets none.
   */
  private fun spec(name: String, android: IdeAndroidModule? = null, vararg deps: IdeDependency) = IdeModuleSpec(
    name = name, kind = IdeModuleKind.SOONG, soongModule = SoongModuleId(name), holders = emptyList(), sources = IdeSources(),
    sourceRoots = listOf(IdeSourceRoot(Path.of("packages/$name/src"), "com.example.$name", isFile = false)),
    forHost = false, hasTestRoots = false, dependencies = deps.toList() + IdeDependency.InheritedSdk,
    moduleDir = Path.of("packages/$name"), resourceDirs = listOfNotNull(android?.let { Path.of("packages/$name/res") }), android = android,
  )

  @Test
  fun `a commit replaces the modules of other sources and declares facets, roots and the workspace root`() {
    val top = Files.createTempDirectory("top")
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
    // Added under its own source before the commit, so the commit has a module from another source
    // that it must remove.
    project.workspaceModel.updateProjectModel("legacy") { it.addEntity(ModuleEntity("legacy", emptyList(), NonPersistentEntitySource)) }
    val app = IdeAndroidModule(
      projectType = AndroidProjectType.APP, namespace = "com.example.app", applicationId = "com.example.app",
      manifest = Path.of("packages/app/AndroidManifest.xml"), resDirs = listOf(Path.of("packages/app/res")), assetDirs = emptyList(),
      resourceDependencies = emptyList(), aars = emptyList(), representative = null, usesCompose = false, implJarCandidates = emptyList(),
    )
    val model = PerModuleProjectModel(
      mapOf("app" to spec("app", app, IdeDependency.Module("lib", exported = false, productionOnTest = false)), "lib" to spec("lib")),
      emptyMap(),
    )
    val updater = PerModuleProjectUpdater(project)
    // prepare builds the change from the model and the build top; commit then applies it in one
    // step, inside a blocking coroutine.
    runBlocking { updater.commit(updater.prepare(model, top)) }

    assertEquals(setOf("app", "lib"), ModuleManager.getInstance(project).modules.map { it.name }.toSet())
    val entities = project.workspaceModel.currentSnapshot
    val appEntity = entities.entities(ModuleEntity::class.java).single { it.name == "app" }
    // lib appears as a module dependency; the inherited SDK is not a ModuleDependency and is
    // filtered out.
    assertEquals(listOf("lib"), appEntity.dependencies.filterIsInstance<ModuleDependency>().map { it.module.name })
    // The source root and the owned resource folder are content roots; the manifest lies in neither, so it gets its own.
    assertEquals(
      listOf("packages/app/src", "packages/app/res", "packages/app/AndroidManifest.xml").map { top.resolve(it) },
      appEntity.contentRoots.map { it.path },
    )
    val facet = entities.entities(FacetEntity::class.java).single()
    assertEquals("app", facet.module.name)
    // AndroidProjectType.APP is written as value 0 in the facet's configuration XML.
    assertTrue("""<option name="PROJECT_TYPE" value="0"/>""" in facet.configurationXmlTag.orEmpty(), facet.configurationXmlTag)
    val root = entities.entities(AndroidWorkspaceRootEntity::class.java).single()
    assertEquals(top, root.buildTop.toPath())
    // Unlike the module's content roots, these are relative to top and in sorted order (res before
    // src). They cover both modules, and the manifest is not among them.
    assertEquals(listOf("packages/app/res", "packages/app/src", "packages/lib/src"), root.contentRoots)
    ProjectManager.getInstance().closeProject(project)
  }
}
