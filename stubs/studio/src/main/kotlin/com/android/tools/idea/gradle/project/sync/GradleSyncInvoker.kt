// Stand-in for the IDE's GradleSyncInvoker: syncs a Gradle project into modules as the IDE does: a holder module for
// each Gradle project and a module for each source set ("main", "unitTest"/"androidTest" for Android, "test" for JVM),
// with their external-system properties, their dependencies on the `project(...)`s the build file declares (a project's
// main source set; tests' with test scope), the Gradle facet and model, and the Android facet and model (its build types
// as variants); an Android module's native build output (the compile commands under its `.cxx` folder) goes to the
// registered data services of the native model.
package com.android.tools.idea.gradle.project.sync

import com.android.tools.idea.gradle.model.IdeAndroidProjectType
import com.android.tools.idea.gradle.model.IdeArtifactCore
import com.android.tools.idea.gradle.model.IdeArtifactName
import com.android.tools.idea.gradle.model.IdeVariantCore
import com.android.tools.idea.gradle.project.facet.gradle.GradleFacet
import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.android.tools.idea.gradle.project.model.GradleModuleModel
import com.android.tools.idea.gradle.project.model.NdkModuleModel
import com.android.tools.idea.gradle.project.model.V2NdkModel
import com.android.tools.idea.gradle.project.model.VariantAbi
import com.android.tools.idea.gradle.project.sync.idea.data.service.AndroidProjectKeys
import com.intellij.facet.FacetManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.externalSystem.service.project.manage.AbstractProjectDataService
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModifiableRootModel
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.DependencyScope
import com.intellij.platform.workspace.jps.entities.FacetEntity
import com.intellij.platform.workspace.jps.entities.FacetEntityTypeId
import com.intellij.platform.workspace.jps.entities.ModuleDependency
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.workspaceModel.ide.NonPersistentEntitySource
import org.jetbrains.android.facet.AndroidFacet
import java.io.File

@Service(Service.Level.APP)
class GradleSyncInvoker {
  /** Syncs [project]; a settings or build file that does not parse fails the sync and leaves the modules as they were. */
  fun requestProjectSync(project: Project) {
    val state = GradleSyncState.getInstance(project)
    state.syncStarted()
    val projects = try {
      GradleProjectFiles(File(project.basePath!!)).read()
    } catch (e: IllegalStateException) {
      state.syncFailed(e.message ?: "Gradle sync failed")
      return
    }
    val modules = projects.flatMap { info ->
      val holder = if (info.gradlePath == ":") project.name else project.name + info.gradlePath.replace(':', '.')
      val id = if (info.gradlePath == ":") project.name else info.gradlePath
      val sourceSets = when (info.kind) {
        GradleProjectFiles.Kind.ANDROID -> listOf("main", "unitTest", "androidTest")
        GradleProjectFiles.Kind.JVM -> listOf("main", "test")
        GradleProjectFiles.Kind.NONE -> emptyList()
      }
      listOf(Triple(holder, id, null as String?) to info) + sourceSets.map { Triple("$holder.$it", "$id:$it", it) to info }
    }
    WorkspaceModel.getInstance(project).updateProjectModel("Gradle sync") { storage ->
      storage.entities(ModuleEntity::class.java).filter { it.entitySource == NonPersistentEntitySource && it.name.startsWith(project.name) }
        .toList().forEach { storage.removeEntity(it) }
      for ((names, info) in modules) {
        val dir = if (names.third == null) info.dir else File(info.dir, "src/${names.third}")
        storage.addEntity(ModuleEntity(names.first, projectDependencies(project.name, projects, info, names.third), NonPersistentEntitySource).apply {
          contentRoots += ModuleEntity.ContentRoot(dir.toPath(), listOf(File(dir, "java").toPath(), File(dir, "kotlin").toPath()))
          // An Android plug-in's modules carry the Android facet.
          if (info.kind == GradleProjectFiles.Kind.ANDROID) moduleSettings += FacetEntity("Android", FacetEntityTypeId(AndroidFacet.ID), NonPersistentEntitySource)
        })
      }
    }
    val moduleManager = ModuleManager.getInstance(project)
    for ((names, info) in modules) {
      val module = moduleManager.findModuleByName(names.first) ?: continue
      ExternalSystemModulePropertyManager.getInstance(module).apply {
        externalSystemId = "GRADLE"
        linkedProjectId = names.second
        linkedProjectPath = info.dir.path
        rootProjectPath = project.basePath
        externalModuleType = if (names.third == null) null else "sourceSet"
      }
      GradleAndroidModel.set(module, if (info.kind == GradleProjectFiles.Kind.ANDROID) androidModel(names.first, info) else null)
      if (names.third == null) {
        FacetManager.getInstance(module).addFacet(GradleFacet(module, GradleModuleModel(names.first, info.gradlePath, info.buildFile, taskNames(info))))
      }
    }
    importNativeModels(project, modules.filter { (names, info) -> names.third == null && info.kind == GradleProjectFiles.Kind.ANDROID }
      .map { (names, info) -> names.first to info.dir })
    state.syncSucceeded()
  }

  /**
   * Hands each Android module's native model, its compile commands as the Gradle plug-in writes them
   * (`.cxx/<Variant>/.../<abi>/compile_commands.json`), to the `externalProjectDataService`s of the native model.
   */
  private fun importNativeModels(project: Project, androidModules: List<Pair<String, File>>) {
    val nodes = androidModules.mapNotNull { (name, dir) ->
      val cxx = File(dir, ".cxx")
      val abis = cxx.walkTopDown().filter { it.name == "compile_commands.json" }.toList().sortedBy { it.path }.associate {
        VariantAbi(it.relativeTo(cxx).path.substringBefore(File.separatorChar).lowercase(), it.parentFile.name) to V2NdkModel.NativeAbi(it)
      }
      if (abis.isEmpty()) return@mapNotNull null
      val default = abis.keys.firstOrNull { it.variant == "debug" } ?: abis.keys.first()
      DataNode(AndroidProjectKeys.NDK_MODEL, NdkModuleModel(name, dir, V2NdkModel(listOf(File(dir, "CMakeLists.txt")), abis), default), null)
    }
    if (nodes.isEmpty()) return
    val rootModels = HashMap<Module, ModifiableRootModel>()
    val models = object : IdeModifiableModelsProvider {
      override fun findIdeModule(ideModuleName: String) = ModuleManager.getInstance(project).findModuleByName(ideModuleName)
      override fun getModifiableRootModel(module: Module) = rootModels.getOrPut(module) { ModifiableRootModel(module) }
      override fun getSourceRoots(module: Module) = emptyArray<VirtualFile>()
    }
    @Suppress("UNCHECKED_CAST")
    ExtensionPointName<AbstractProjectDataService<*, *>>("com.intellij.externalProjectDataService").extensionList
      .filter { it.getTargetDataKey() == AndroidProjectKeys.NDK_MODEL }
      .forEach { (it as AbstractProjectDataService<NdkModuleModel, *>).importData(nodes.toMutableList(), null, project, models) }
  }

  /**
   * The dependencies of [info]'s source set [sourceSet] on the main source sets of the projects its build file declares
   * for it: `test...` configurations for the unit tests, `androidTest...` for the device tests, the others for all.
   */
  private fun projectDependencies(name: String, projects: List<GradleProjectFiles.Info>, info: GradleProjectFiles.Info, sourceSet: String?) =
    if (sourceSet == null) emptyList()
    else info.projectDependencies.filter { (configuration, _) ->
      when {
        configuration.startsWith("androidTest") -> sourceSet == "androidTest"
        configuration.startsWith("test") -> sourceSet == "unitTest" || sourceSet == "test"
        else -> true
      }
    }.mapNotNull { (_, path) -> projects.firstOrNull { it.gradlePath == path && it.kind != GradleProjectFiles.Kind.NONE } }
      .map { dependency ->
        val holder = if (dependency.gradlePath == ":") name else name + dependency.gradlePath.replace(':', '.')
        ModuleDependency(ModuleId("$holder.main"), false, if (sourceSet == "main") DependencyScope.COMPILE else DependencyScope.TEST, false)
      }.distinct()

  private fun androidModel(moduleName: String, info: GradleProjectFiles.Info): GradleAndroidModel {
    val variants = info.buildTypes.map { type ->
      val name = type.replaceFirstChar { it.uppercase() }
      IdeVariantCore(
        type,
        IdeArtifactCore(IdeArtifactName.MAIN, "assemble$name"),
        listOf(IdeArtifactCore(IdeArtifactName.UNIT_TEST, "assemble${name}UnitTest")),
        if (type == "debug") listOf(IdeArtifactCore(IdeArtifactName.ANDROID_TEST, "assemble${name}AndroidTest")) else emptyList(),
        null,
      )
    }
    val app = info.buildFile?.readText()?.contains(Regex("""android\.application\b""")) == true
    return GradleAndroidModel(moduleName, variants, "debug", info.gradlePath, info.dir,
      if (app) IdeAndroidProjectType.PROJECT_TYPE_APP else IdeAndroidProjectType.PROJECT_TYPE_LIBRARY)
  }

  /** The tasks Gradle offers for the project [info]. */
  fun taskNames(info: GradleProjectFiles.Info): List<String> = when (info.kind) {
    GradleProjectFiles.Kind.ANDROID -> listOf("assemble", "build", "clean", "check") + info.buildTypes.flatMap { type ->
      val name = type.replaceFirstChar { it.uppercase() }
      listOf("assemble$name", "assemble${name}UnitTest", "test${name}UnitTest") +
        (if (type == "debug") listOf("assemble${name}AndroidTest", "connected${name}AndroidTest") else emptyList()) +
        // An application module installs its APK on the connected devices.
        (if (info.buildFile?.readText()?.contains(Regex("""android\.application\b""")) == true) listOf("install$name") else emptyList())
    }
    GradleProjectFiles.Kind.JVM -> listOf("assemble", "build", "classes", "clean", "jar", "test", "testClasses")
    GradleProjectFiles.Kind.NONE -> listOf("clean")
  }

  companion object {
    @JvmStatic fun getInstance(): GradleSyncInvoker =
      com.intellij.openapi.application.ApplicationManager.getApplication().getService(GradleSyncInvoker::class.java)
  }
}
