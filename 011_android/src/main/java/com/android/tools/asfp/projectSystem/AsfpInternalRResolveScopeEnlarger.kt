package com.android.tools.asfp.projectSystem

import com.android.tools.asfp.project.getAndroidBuildTopPathOrNull
import com.android.tools.idea.projectsystem.ProjectSyncModificationTracker
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.ResolveScopeEnlarger
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.SearchScope
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import org.jetbrains.android.sdk.AndroidSdkType

/**
 * Since the project has added a search scope for the ASfP "internal R class" ([AsfpInternalRScope]), we also need to make sure that the resolve scope is enlarged accordingly.
 * See [ResolveScopeEnlarger] for more info on what this does.
 */
class AsfpInternalRResolveScopeEnlarger : ResolveScopeEnlarger() {
    override fun getAdditionalResolveScope(file: VirtualFile, project: Project): SearchScope? {
        if (project.isDisposed) return null
        if (getAndroidBuildTopPathOrNull(project) == null) return null

        // Files inside a module use the cached per-module scope. Files outside any module fall
        // back to the project SDK.
        val module = ModuleUtilCore.findModuleForFile(file, project)
        if (module != null) return getAdditionalResolveScope(module)

        val projectSdk = ProjectRootManager.getInstance(project).projectSdk ?: return null
        // Non-Android SDKs get no extra scope.
        if (projectSdk.sdkType !is AndroidSdkType) return null

        return AsfpInternalRScope(project, projectSdk)
    }

    companion object {
        /**
         * As per [ResolveScopeEnlarger.getAdditionalResolveScope], this method determines the additional search scope required by a module to resolve
         * any ASfP-generated classes. See the comments in [createInternalRScope] for more information on how we determined what code modules to search in.
         */
        fun getAdditionalResolveScope(module: Module): SearchScope? {
            val project = module.project
            if (project.isDisposed) return null
            if (module.isDisposed) return null
            if (getAndroidBuildTopPathOrNull(project) == null) return null

            val buildTracker = AsfpInternalRBuildTracker.getInstance(project)
            // The scope is cached per module. It is recomputed when project roots change, on
            // project sync, or when the build tracker reports a change.
            return CachedValuesManager.getManager(project)
                .getCachedValue(module) {
                    // These are rechecked inside the provider because disposal can happen after
                    // the outer checks. The null result still depends on project roots, so it gets
                    // replaced later.
                    if (project.isDisposed || module.isDisposed) {
                        return@getCachedValue CachedValueProvider.Result.create(
                            null,
                            ProjectRootManager.getInstance(project)
                        )
                    }

                    // The module's own SDK takes precedence over the project SDK.
                    val sdk: Sdk? =
                        ModuleRootManager.getInstance(module).sdk ?: ProjectRootManager.getInstance(project).projectSdk
                    val scope: SearchScope? = if (sdk != null && sdk.sdkType is AndroidSdkType) {
                        createInternalRScope(
                            project,
                            sdk,
                            module,
                            buildTracker
                        )
                    } else null

                    CachedValueProvider.Result.create(
                        scope,
                        ProjectRootManager.getInstance(project),
                        ProjectSyncModificationTracker.getInstance(project),
                        buildTracker
                    )
                }
        }

        internal fun createInternalRScope(
            project: Project,
            sdk: Sdk,
            module: Module?,
            buildTracker: AsfpInternalRBuildTracker = AsfpInternalRBuildTracker.getInstance(project)
        ): SearchScope? {
            // Additionally, we need to search all the code modules we add resources to.
            // Any code module with references to P-styled resources will have a dependency on this "ASfP resources module". So, all the modules
            // that are returned by `codeModulesForResources` will depend on code generated specifically for them, including any potential
            // classes in `internal.R`.
            val codeModules = if (module != null) AsfpModuleSystem.codeModulesForResources(module) else emptyList()

            // As an optimization, we can just leave out our `AsfpInternalRScope` from the search scope if we're able to determine that the code
            // module with `internal.R` code will be in one of the code modules we're about to include anyways.
            val omitInternalR =
                if (module != null) buildTracker.hasBuiltInternalR(module) || codeModules.any { buildTracker.hasBuiltInternalR(it) } else false

            // Without code modules, only the internal R scope (if not omitted) is left.
            if (codeModules.isEmpty()) return if (omitInternalR) null else AsfpInternalRScope(project, sdk)

            // The capacity covers every code module plus one slot for the internal R scope when it
            // is kept.
            val scopes = ArrayList<SearchScope>(codeModules.size + (if (omitInternalR) 0 else 1))
            if (!omitInternalR) scopes.add(AsfpInternalRScope(project, sdk))
            for (dep in codeModules) {
                // Disposed modules are skipped, so the list can end up empty, and the result is
                // then null.
                if (dep.isDisposed) continue
                // Passing false leaves test sources out of each module's scope.
                scopes.add(dep.getModuleWithDependenciesAndLibrariesScope(false))
            }

            // A union is built only for two or more scopes. A single scope is returned as is.
            return when (scopes.size) {
                0 -> null
                1 -> scopes[0]
                else -> GlobalSearchScope.union(scopes)
            }
        }
    }
}
