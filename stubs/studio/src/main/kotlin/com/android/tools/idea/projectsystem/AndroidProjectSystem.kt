// Stand-in for the IDE's com.android.tools.idea.projectsystem.AndroidProjectSystem: the build system behind a project.
package com.android.tools.idea.projectsystem

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElementFinder
import org.jetbrains.android.facet.AndroidFacet

interface AndroidProjectSystem {
  val project: Project

  /** The module system of [module] (a build system without one answers that it has none). */
  fun getModuleSystem(module: Module): AndroidModuleSystem =
    throw UnsupportedOperationException("${javaClass.simpleName} has no module system")

  /** Whether the build system knows the project as an Android project. */
  fun isAndroidProject(): Boolean = false

  /** Whether new files may be created in the project's folders. */
  fun allowsFileCreation(): Boolean = false

  /** The modules that the build system groups under the project's modules. */
  fun getSubmodules(): Collection<Module> = emptyList()

  /** The project's sync (here the Gradle sync of a Gradle folder, see [Project.getSyncManager]). */
  fun getSyncManager(): ProjectSystemSyncManager = project.getSyncManager()

  fun getBuildManager(): ProjectSystemBuildManager =
    throw UnsupportedOperationException("${javaClass.simpleName} has no build manager")

  /** The finders of the classes and packages the build system adds to the project. */
  fun getPsiElementFinders(): Collection<PsiElementFinder> = emptyList()

  fun getLightResourceClassService(): LightResourceClassService =
    throw UnsupportedOperationException("${javaClass.simpleName} has no resource classes")

  /** How an Android module's source providers are made (see [SourceProvidersFactory]). */
  fun getSourceProvidersFactory(): SourceProvidersFactory =
    throw UnsupportedOperationException("${javaClass.simpleName} has no source providers")

  /** The Android facets of the project's modules. */
  fun getAndroidFacets(): Collection<AndroidFacet> = ModuleManager.getInstance(project).modules.mapNotNull { AndroidFacet.getInstance(it) }

  fun getAndroidFacetsWithPackageName(packageName: String): Collection<AndroidFacet> = emptyList()

  /** Whether [packageName] is a module's namespace or a parent package of one. */
  fun isNamespaceOrParentPackage(packageName: String): Boolean = false

  fun getKnownApplicationIds(): Set<String> = emptySet()

  fun findModulesWithApplicationId(applicationId: String): Collection<Module> = emptyList()

  fun supportsProfilingMode(): Boolean = false
}
