/*
 * Project system that reports any project as Android while keeping no build data. Module systems
 * answer dependency and sample-data queries with false, null or empty results. Facet, application
 * id and module lookups all come back empty. A sync request returns an already completed SUCCESS
 * future and separately schedules a syncEnded(SUCCESS) broadcast on the project's message bus.
 * Light resource classes come from a no-op service, and builds go to DefaultBuildManager.
 */
package com.android.tools.asfp.projectSystem

import com.android.ide.common.repository.WellKnownMavenArtifactId
import com.android.ide.common.util.PathString
import com.android.projectmodel.ExternalAndroidLibrary
import com.android.tools.idea.project.DefaultBuildManager
import com.android.tools.idea.project.ProductionModuleClassFileFinder
import com.android.tools.idea.projectsystem.AndroidModuleSystem
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.DependencyScopeType
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.ProjectSystemSyncUtil
import com.android.tools.idea.projectsystem.ScopeType
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElementFinder
import com.intellij.ui.AppUIUtil
import java.util.EnumSet
import org.jetbrains.android.facet.AndroidFacet

class AsfpProjectSystem(val project: Project): AndroidProjectSystem {
    override val isAndroidProject: Boolean
        get() = true
    override fun allowsFileCreation() = false
    /**
     * Each call builds a new anonymous module system with its own class file finder, so nothing is
     * shared between calls for the same module.
     */
    override fun getModuleSystem(module: Module): AndroidModuleSystem = object : AndroidModuleSystem {
        override fun getModule() = module

        override val moduleClassFileFinder: ProductionModuleClassFileFinder = ProductionModuleClassFileFinder(module)

        // Scopes are ignored: every scope set gets the same finder created with this module
        // system.
        override fun createModuleClassFileFinder(scopes: EnumSet<ScopeType>): ProductionModuleClassFileFinder {
            return moduleClassFileFinder
        }


        override fun getModuleTemplates(targetDirectory: VirtualFile?): Nothing {
            TODO("Not yet implemented")
        }

        // No dependency is reported as resolved, whatever the artifact or scope.
        override fun hasResolvedDependency(id: WellKnownMavenArtifactId, scope: DependencyScopeType): Boolean {
            return false
        }

        override fun getSampleDataDirectory(): PathString? {
            return null
        }

        // Like the plain lookup above, this creates no directory and returns null.
        override fun getOrCreateSampleDataDirectory(): PathString? {
            return null
        }

        override fun getAndroidLibraryDependencies(scope: DependencyScopeType): List<ExternalAndroidLibrary> = listOf()
        override val resourceModuleDependencies: Nothing
            get() = TODO("Not yet implemented")
        override val directResourceModuleDependents: Nothing
            get() = TODO("Not yet implemented")
        override val manifestOverrides: Nothing
            get() = TODO("Not yet implemented")
        override val packageName: Nothing
            get() = TODO("Not yet implemented")

        override fun getResolveScope(scopeType: ScopeType): Nothing {
            TODO("Not yet implemented")
        }
    }

    /**
     * Each read of this property builds a new manager; it holds no state, so all instances behave
     * alike.
     */
    override val syncManager: ProjectSystemSyncManager
        get() = object : ProjectSystemSyncManager {
            override fun requestSyncProject(reason: ProjectSystemSyncManager.SyncReason): ListenableFuture<ProjectSystemSyncManager.SyncResult> {
                // The broadcast is deferred to the UI thread and dropped if the project is
                // disposed first; it is not tied to the returned future.
                AppUIUtil.invokeLaterIfProjectAlive(project) {
                    project.messageBus
                        .syncPublisher(ProjectSystemSyncUtil.PROJECT_SYSTEM_SYNC_TOPIC)
                        .syncEnded(ProjectSystemSyncManager.SyncResult.SUCCESS)
                }
                // Callers get SUCCESS at once, typically before the deferred syncEnded message is
                // published.
                return Futures.immediateFuture(ProjectSystemSyncManager.SyncResult.SUCCESS)
            }

            // With sync never in progress or needed and the last result fixed at SUCCESS, code
            // checking sync state can proceed immediately.
            override val isSyncInProgress: Boolean = false

            override fun isSyncNeeded(): Boolean = false

            override fun getLastSyncResult(): ProjectSystemSyncManager.SyncResult {
                return ProjectSystemSyncManager.SyncResult.SUCCESS
            }
        }
    override val buildManager: DefaultBuildManager
        get() = DefaultBuildManager

    override fun getPsiElementFinders(): List<PsiElementFinder> {
        return emptyList()
    }

    /**
     * The service comes from NoOpLightResourceClassService.getInstance for this project rather
     * than being built here.
     */
    override fun getLightResourceClassService(): NoOpLightResourceClassService {
        return NoOpLightResourceClassService.getInstance(project)
    }

    override fun getSourceProvidersFactory(): Nothing {
        TODO("Not yet implemented")
    }

    override fun getAndroidFacetsWithPackageName(packageName: String): List<AndroidFacet> {
        return emptyList()
    }

    override fun isNamespaceOrParentPackage(packageName: String): Nothing {
        TODO("Not yet implemented")
    }

    override fun getKnownApplicationIds(): Set<String> {
        return emptySet()
    }

    override fun findModulesWithApplicationId(applicationId: String): List<Module> {
        return emptyList()
    }
}
