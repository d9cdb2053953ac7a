/*
 * Adds an extra Kotlin resolve scope holding the platform's internal R class to modules of a
 * platform source tree, unless a built framework jar already provides that class. The scope is
 * computed per module through CachedValuesManager, built from the module's Android SDK or else the
 * project SDK. It is recomputed when project roots change, after a project sync, or when the build
 * tracker signals a finished build.
 */
package com.android.tools.asfp.projectSystem

import com.android.tools.asfp.project.getAndroidBuildTopPathOrNull
import com.android.tools.idea.projectsystem.ProjectSyncModificationTracker
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.Key
import com.intellij.psi.search.SearchScope
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import org.jetbrains.android.sdk.AndroidSdkType
import org.jetbrains.kotlin.idea.base.projectStructure.KotlinResolveScopeEnlarger

class AsfpInternalRKotlinResolveScopeEnlarger : KotlinResolveScopeEnlarger {
  override fun getAdditionalResolveScope(module: Module, isTestScope: Boolean): SearchScope? {
    val project = module.project
    if (project.isDisposed || module.isDisposed) return null
    // Only projects with a resolvable build top get the scope; elsewhere null means no
    // enlargement.
    getAndroidBuildTopPathOrNull(project) ?: return null
    val buildTracker = AsfpInternalRBuildTracker.getInstance(project)
    return CachedValuesManager.getManager(project).getCachedValue(
      module,
      KOTLIN_INTERNAL_R_SCOPE_KEY,
      CachedValueProvider {
        // For a disposed project or module, null is cached and depends only on root changes.
        if (project.isDisposed || module.isDisposed) {
          CachedValueProvider.Result.create(
            null,
            ProjectRootManager.getInstance(project),
          )
        } else {
          val sdk = ModuleRootManager.getInstance(module).sdk
            ?: ProjectRootManager.getInstance(project).projectSdk
          // Skip the extra scope once a built framework jar already provides the internal R class.
          val omitInternalR =
            buildTracker.hasBuiltInternalR(module) ||
              AsfpModuleSystem.codeModulesForResources(module).any(buildTracker::hasBuiltInternalR)
          val scope =
            if (sdk != null && sdk.sdkType is AndroidSdkType && !omitInternalR) {
              AsfpInternalRScope(project, sdk)
            } else {
              null
            }
          // With buildTracker as a dependency, the scope is recomputed after each build, so it
          // disappears once the jar holds the class and returns if the class goes.
          CachedValueProvider.Result.create(
            scope,
            ProjectRootManager.getInstance(project),
            ProjectSyncModificationTracker.getInstance(project),
            buildTracker,
          )
        }
      },
      false,
    )
  }

  companion object {
    private val KOTLIN_INTERNAL_R_SCOPE_KEY: Key<CachedValue<SearchScope>> =
      Key.create("asfp.kotlin.internal.r.scope")
  }
}
