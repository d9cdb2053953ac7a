/*
 * Checks the Android source providers that AsfpProjectSystem and AsfpSourceProviders build for
 * each module. The first test syncs the test checkout per module and reads Hello's manifest and
 * resource folder. The second checks that a Gradle build keeps its own project system. The third
 * builds a per-module model by hand and commits it to a plain project. It stores the model in
 * PerModuleProjectState, the source providers read that state, and then it checks the folder
 * ordering and overlay rules. State must be set before providers are created.
 */
package com.android.tools.asfp.projectSystem

import com.android.tools.asfp.TestCheckout
import com.android.tools.asfp.soong.graph.AndroidProjectType
import com.android.tools.asfp.soong.graph.GraphInputs
import com.android.tools.asfp.soong.graph.SoongModuleId
import com.android.tools.asfp.soong.permodule.IdeAndroidModule
import com.android.tools.asfp.soong.permodule.IdeDependency
import com.android.tools.asfp.soong.permodule.IdeModuleKind
import com.android.tools.asfp.soong.permodule.IdeModuleSpec
import com.android.tools.asfp.soong.permodule.IdeResOverlay
import com.android.tools.asfp.soong.permodule.IdeSources
import com.android.tools.asfp.soong.permodule.PerModuleProjectModel
import com.android.tools.asfp.soong.permodule.PerModuleProjectUpdater
import com.android.tools.asfp.sync.PerModuleProjectLoader
import com.android.tools.asfp.sync.PerModuleProjectState
import com.android.tools.asfp.sync.SyncMode
import com.android.tools.idea.projectsystem.getProjectSystem
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VfsUtilCore
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlinx.coroutines.runBlocking
import org.jetbrains.android.facet.AndroidFacet
import org.junit.jupiter.api.Test

/**
 * Opening the test checkout syncs it per module; each Android module's source providers then list its manifest and
 * resource folders from the synced model.
 */
class ProjectSystemSourceRootsTest {
  @Test
  fun `after the per-module sync of the checkout each Android module lists its manifest and resource folders`() {
    // The property selects per-module sync and must be set before the project opens, since opening
    // starts the sync.
    System.setProperty(SyncMode.PROPERTY, "modular")
    val top = TestCheckout.create()
    val project = TestCheckout.openSynced(top)
    try {
      // The source providers read their folders from this stored result, so it must be present.
      assertNotNull(PerModuleProjectState.getInstance(project).result, "the sync loaded no per-module model")

      // The project system as the IDE finds it: the first applicable registered provider's.
      val projectSystem = assertIs<AsfpProjectSystem>(project.getProjectSystem())
      // Maps every module's name to its main source provider, or to null when the module has no
      // Android facet.
      val providers = ModuleManager.getInstance(project).modules.associate { module ->
        module.name to AndroidFacet.getInstance(module)?.let { projectSystem.getSourceProvidersFactory().createSourceProvidersFor(it)?.mainIdeaSourceProvider }
      }
      // greeting-lib is a plain Java library: no Android facet, so no source providers.
      assertEquals(setOf("Hello", "greeting-lib"), providers.keys)
      assertEquals(null, providers["greeting-lib"])
      val hello = providers.getValue("Hello")!!
      // Builds the VFS URL of a checkout path, the form the providers report.
      val url = { path: String -> VfsUtilCore.pathToUrl(top.resolve(path).toString()) }
      assertEquals(listOf(url("packages/apps/Hello/AndroidManifest.xml")), hello.manifestFileUrls.toList())
      assertEquals(listOf(url("packages/apps/Hello/res")), hello.resDirectoryUrls.toList())
    }
    finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }

  @Test
  fun `a Gradle build keeps the Gradle project system, as the platform-checkout one is registered last`() {
    // The settings.gradle alone marks the folder as a Gradle build.
    val folder = Files.createTempDirectory("gradle-project")
    Files.writeString(folder.resolve("settings.gradle"), "rootProject.name = 'app'\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    try {
      assertFalse(project.getProjectSystem() is AsfpProjectSystem)
    }
    finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }

  @Test
  fun `extra resource folders come first, overlays replace the plain lists, and a module with a representative gets its manifest only`() {
    // Builds an Android module that varies only the fields this test compares. resDirsExpanded is
    // true.
    fun android(manifest: String, resDirs: List<String> = emptyList(), representative: String? = null, extraResDirs: List<String> = emptyList(),
                overlays: List<List<String>> = emptyList(), assetDirs: List<String> = emptyList()) = IdeAndroidModule(
      projectType = AndroidProjectType.APP, namespace = null, applicationId = null, manifest = Path.of(manifest),
      resDirs = resDirs.map(Path::of), assetDirs = assetDirs.map(Path::of), resourceDependencies = emptyList(), aars = emptyList(),
      representative = representative, usesCompose = false, implJarCandidates = emptyList(), extraResDirs = extraResDirs.map(Path::of),
      resDirsExpanded = true, orderedResOverlays = overlays.map { IdeResOverlay(resDirs = it.map(Path::of)) },
    )
    // Wraps an Android module in a Soong module spec named after it, with no sources or holders.
    fun spec(name: String, android: IdeAndroidModule) = IdeModuleSpec(
      name = name, kind = IdeModuleKind.SOONG, soongModule = SoongModuleId(name), holders = emptyList(), sources = IdeSources(),
      forHost = false, hasTestRoots = false, dependencies = listOf(IdeDependency.InheritedSdk), android = android,
    )
    // The app lists app/res-extra both as a resource folder and as an extra one. app-tests names
    // app as its representative. overlaid has two ordered overlays besides its plain folder.
    val model = PerModuleProjectModel(
      listOf(
        spec("app", android("app/AndroidManifest.xml", listOf("app/res", "app/res-extra"), extraResDirs = listOf("app/res-extra"), assetDirs = listOf("app/assets"))),
        spec("app-tests", android("app-tests/AndroidManifest.xml", listOf("app-tests/res"), representative = "app", assetDirs = listOf("app-tests/assets"))),
        spec("overlaid", android("overlaid/AndroidManifest.xml", listOf("overlaid/res"), overlays = listOf(listOf("overlaid/base"), listOf("overlaid/product")))),
      ).associateBy { it.name },
      emptyMap(),
    )
    // A project with no checkout config: no build top, so the folders stay as the model gives them.
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
    try {
      val updater = PerModuleProjectUpdater(project)
      // prepare and then commit create the IDE modules from the model. The top folder passed is an
      // empty temp folder.
      runBlocking { updater.commit(updater.prepare(model, Files.createTempDirectory("top"))) }
      // Stored by hand in place of a sync result; AsfpSourceProviders reads the model from here.
      PerModuleProjectState.getInstance(project).result = PerModuleProjectLoader.Result(GraphInputs(Path.of("out/soong/module_bp_java_deps.json"), 0), model)

      // Every spec has an Android module, so each IDE module has a facet and the !! holds.
      val providers = ModuleManager.getInstance(project).modules.associate { module ->
        module.name to AsfpSourceProviders().createSourceProvidersFor(AndroidFacet.getInstance(module)!!).mainIdeaSourceProvider
      }
      // The paths stay relative, as the model gives them, since this project has no build top.
      val urls = { paths: List<String> -> paths.map { VfsUtilCore.pathToUrl(it) } }
      // Extra folders come first: app/res-extra, then app/res. It is listed once even though it
      // appears in both lists.
      assertEquals(urls(listOf("app/res-extra", "app/res")), providers.getValue("app").resDirectoryUrls.toList())
      assertEquals(urls(listOf("app/assets")), providers.getValue("app").assetsDirectoryUrls.toList())
      // A module with a representative gets the representative's manifest, here app's.
      assertEquals(urls(listOf("app/AndroidManifest.xml")), providers.getValue("app-tests").manifestFileUrls.toList())
      // It gets no resource or asset folders of its own, so both lists are empty.
      assertEquals(emptyList(), providers.getValue("app-tests").resDirectoryUrls.toList() + providers.getValue("app-tests").assetsDirectoryUrls)
      // The overlays replace overlaid/res and keep their order, base before product.
      assertEquals(urls(listOf("overlaid/base", "overlaid/product")), providers.getValue("overlaid").resDirectoryUrls.toList())
    }
    finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }
}
