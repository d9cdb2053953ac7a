package com.android.tools.idea.projectsystem.lume.sync

import com.android.tools.idea.sdk.IdeSdks
import com.intellij.openapi.project.Project
import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.platform.workspace.jps.entities.ModuleDependencyItem
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.workspaceModel.ide.NonPersistentEntitySource
import java.io.File
import org.melrator.ide.api.model.schema.AndroidPlatformInfo
import org.melrator.ide.api.model.schema.DependencyInfo
import org.melrator.ide.api.model.schema.HolderModuleInfo
import org.melrator.ide.api.model.schema.KotlinInfo
import org.melrator.ide.api.model.schema.ModuleInfo
import org.melrator.ide.api.model.schema.SourceSetModuleInfo
import org.melrator.ide.api.model.schema.SyncInfo

/** One sync's project structure as it is built: the new entities, all from [entitySource]. */
internal class Context(val project: Project, val syncInfo: SyncInfo) {
  val storage: MutableEntityStorage = MutableEntityStorage.create()
  val entitySource: EntitySource = NonPersistentEntitySource
}

/** A project library for each library and Android library of the model, with its jar as class root. */
internal fun populateLibraryTable(context: Context) {
  for (library in context.syncInfo.libraries) {
    context.storage.addEntity(LibraryEntity(library.name, listOf(library.jarFile.toPath()), context.entitySource))
  }
  for (library in context.syncInfo.androidLibraries) {
    context.storage.addEntity(LibraryEntity(library.name, listOf(library.classesJar.toPath()), context.entitySource))
  }
}

/**
 * A holder module's content root is its folder; a source set module's is `src/<source set>` of its module folder,
 * with the `java` and `kotlin` folders there as source roots.
 */
internal fun populateSources(context: Context, moduleInfo: ModuleInfo, moduleEntity: ModuleEntity) {
  when (moduleInfo) {
    is HolderModuleInfo -> moduleEntity.contentRoots += ModuleEntity.ContentRoot(moduleInfo.modulePath.toPath(), emptyList())
    is SourceSetModuleInfo -> {
      val root = File(moduleInfo.modulePath, "src/" + moduleInfo.name.substringAfterLast('.'))
      moduleEntity.contentRoots += ModuleEntity.ContentRoot(root.toPath(), listOf("java", "kotlin").map { File(root, it).toPath() })
    }
    else -> {}
  }
}

/** The model's dependency edges from this module, on modules and on libraries. */
internal fun populateDependencies(context: Context, moduleInfo: ModuleInfo, moduleEntity: ModuleEntity) {
  for (dependency in context.syncInfo.dependencies.filter { it.from == moduleInfo.name }) {
    moduleEntity.dependencies += when (val target = dependency.to) {
      is DependencyInfo.DependencyTarget.Module -> ModuleDependencyItem.Module(target.name, target.isExported)
      is DependencyInfo.DependencyTarget.Library -> ModuleDependencyItem.Library(target.name, target.isExported)
      is DependencyInfo.DependencyTarget.AndroidLibrary -> ModuleDependencyItem.Library(target.name, target.isExported)
    }
  }
}

/** An Android facet on each Android source set module, holding its application id or package and manifest. */
internal fun populateAndroidFacet(context: Context, moduleInfo: ModuleInfo, moduleEntity: ModuleEntity) {
  val configuration = when (val platform = (moduleInfo as? SourceSetModuleInfo)?.platformInfo) {
    is AndroidPlatformInfo.AppModuleInfo ->
      mapOf("kind" to "app", "applicationId" to platform.applicationId, "manifest" to platform.androidManifestLocation.path)
    is AndroidPlatformInfo.LibraryModuleInfo -> mapOf("kind" to "library", "applicationId" to platform.applicationId)
    is AndroidPlatformInfo.TestModuleInfo -> mapOf("kind" to "test", "applicationId" to platform.applicationId)
    else -> return
  }
  moduleEntity.facets += ModuleEntity.Facet("android", "Android", configuration)
}

/** A Kotlin facet on each source set module when the module, or else the project, has Kotlin settings. */
internal fun populateKotlinFacet(context: Context, moduleInfo: ModuleInfo, moduleEntity: ModuleEntity, projectLevelKotlinInfo: KotlinInfo?) {
  if (moduleInfo !is SourceSetModuleInfo) return
  val kotlin = moduleInfo.kotlinInfo ?: projectLevelKotlinInfo ?: return
  moduleEntity.facets += ModuleEntity.Facet(
    "kotlin-language", "Kotlin", mapOf("languageVersion" to kotlin.languageVersion, "apiVersion" to kotlin.apiVersion),
  )
}

/** The IDE's Android SDK is the model's when the IDE has none yet. */
internal fun populateSdkTable(project: Project, syncInfo: SyncInfo) {
  val sdk = syncInfo.sdkInfo?.homePath ?: return
  val ideSdks = IdeSdks.getInstance()
  if (ideSdks.androidSdkPath == null && sdk.isDirectory) ideSdks.setAndroidSdkPath(sdk)
}
