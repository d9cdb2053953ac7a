/*
 * Supplies the Android project system for a project: every project counts as Android, file
 * creation is refused, there are no submodules, and each module gets its own AsfpModuleSystem.
 * Sync requests start no work; they answer at once from the state kept by AsfpSyncEvents. Package
 * and application-id lookups all go to AsfpPackageIndex. Android facets are hidden from callers
 * running inside AndroidRunConfigurations, found by walking the call stack.
 */
package com.android.tools.asfp.projectSystem

import com.android.tools.idea.project.AndroidRunConfigurations
import com.android.tools.idea.projectsystem.AndroidModuleSystem
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.LightResourceClassService
import com.android.tools.idea.projectsystem.ProjectSystemBuildManager
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.projectsystem.SourceProvidersFactory
import com.android.tools.idea.res.AndroidInnerClassFinder
import com.android.tools.idea.res.AndroidManifestClassPsiElementFinder
import com.android.tools.idea.res.AndroidResourceClassPsiElementFinder
import com.android.tools.idea.res.ProjectLightResourceClassService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElementFinder
import org.jetbrains.android.facet.AndroidFacet

/**
 * ASFP 的 AndroidProjectSystem 实现。
 */
class AsfpProjectSystem(override val project: Project) : AndroidProjectSystem {

    /**
     * Created once per instance, so every getSourceProvidersFactory call returns this same object.
     */
    private val sourceProvidersFactory = AsfpSourceProviders()

    override fun isAndroidProject(): Boolean = true

    override fun allowsFileCreation(): Boolean = false

    override fun getSubmodules(): Collection<Module> = emptyList()

    private val buildManager = AsfpBuildManager(project)

    override fun getBuildManager(): ProjectSystemBuildManager {
        return buildManager
    }

    private val syncManager = object : ProjectSystemSyncManager {
        override fun requestSyncProject(reason: ProjectSystemSyncManager.SyncReason): ListenableFuture<ProjectSystemSyncManager.SyncResult> {
            // Order matters: a disposed project gives FAILURE even while a sync runs, an active
            // sync gives UNKNOWN, and otherwise the last recorded result is returned; no sync is
            // ever started here.
            if (project.isDisposed) return Futures.immediateFuture(ProjectSystemSyncManager.SyncResult.FAILURE)
            if (isSyncInProgress()) return Futures.immediateFuture(ProjectSystemSyncManager.SyncResult.UNKNOWN)
            return Futures.immediateFuture(getLastSyncResult())
        }

        override fun isSyncInProgress(): Boolean = AsfpSyncEvents.isSyncInProgress(project)
        override fun isSyncNeeded(): Boolean = false
        override fun getLastSyncResult(): ProjectSystemSyncManager.SyncResult = AsfpSyncEvents.getLastSyncResult(project)
    }

    override fun getSyncManager(): ProjectSystemSyncManager = syncManager

    override fun getModuleSystem(module: Module): AndroidModuleSystem = AsfpModuleSystem(module)

    /**
     * Built on first use, so the project services are looked up then and not in the constructor.
     * If findExtension returns null, listOfNotNull drops it and three finders remain.
     */
    private val psiElementFinders: List<PsiElementFinder> by lazy {
        listOfNotNull(
            AndroidInnerClassFinder,
            PsiElementFinder.EP.findExtension(AsfpInternalRPackageFinder::class.java, project),
            AndroidManifestClassPsiElementFinder.getInstance(project),
            AndroidResourceClassPsiElementFinder(getLightResourceClassService())
        )
    }

    override fun getPsiElementFinders(): Collection<PsiElementFinder> {
        return psiElementFinders
    }

    override fun getLightResourceClassService(): LightResourceClassService {
        return ProjectLightResourceClassService.getInstance(project)
    }

    override fun getSourceProvidersFactory(): SourceProvidersFactory {
        return sourceProvidersFactory
    }

    override fun getAndroidFacets(): Collection<AndroidFacet> {
        // Callers found by the stack check get an empty collection; every other caller gets the
        // inherited result.
        if (isCalledByRunConfigurationCreator()) return emptyList()
        return super.getAndroidFacets()
    }

    // Checks the nearest stack frames for a caller from AndroidRunConfigurations or its inner classes.
    private fun isCalledByRunConfigurationCreator(): Boolean {
        // skip(1) drops the frame of this method itself. Example: frames
        // [isCalledByRunConfigurationCreator, getAndroidFacets,
        // AndroidRunConfigurations$Helper.run] give true on the third frame through the
        // inner-class prefix.
        return STACK_WALKER.walk { frames ->
            frames.skip(1).limit(MAX_FRAMES).anyMatch {
                val cn = it.className
                cn == CREATOR_CLASS_NAME || cn.startsWith(CREATOR_INNER_PREFIX)
            }
        }
    }

    override fun getAndroidFacetsWithPackageName(packageName: String): Collection<AndroidFacet> {
        return AsfpPackageIndex.getInstance(project).getAndroidFacetsWithPackageName(packageName)
    }

    override fun isNamespaceOrParentPackage(packageName: String): Boolean {
        return AsfpPackageIndex.getInstance(project).isNamespaceOrParentPackage(packageName)
    }

    override fun getKnownApplicationIds(): Set<String> {
        return AsfpPackageIndex.getInstance(project).getKnownApplicationIds()
    }

    override fun findModulesWithApplicationId(applicationId: String): Collection<Module> {
        return AsfpPackageIndex.getInstance(project).findModulesWithApplicationId(applicationId)
    }

    override fun supportsProfilingMode(): Boolean = true

    companion object {
        private val CREATOR_CLASS_NAME = AndroidRunConfigurations::class.java.name
        /**
         * Nested, inner and anonymous classes have binary names of the form Outer$Name, so this
         * prefix matches all of them.
         */
        private val CREATOR_INNER_PREFIX = "$CREATOR_CLASS_NAME$"
        /**
         * A Long because Stream.limit takes a long. A creator frame more than 16 frames below is
         * not found, and the facets are returned as usual.
         */
        private const val MAX_FRAMES = 16L
        private val STACK_WALKER: StackWalker = StackWalker.getInstance()

        fun getInstance(project: Project): AsfpProjectSystem {
            // When the registered project system is of another type, each call builds a new,
            // unregistered instance with its own build manager and its own lazily built finders.
            return ProjectSystemUtil.getProjectSystem(project) as? AsfpProjectSystem ?: AsfpProjectSystem(project)
        }
    }
}
