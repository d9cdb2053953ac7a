package com.android.tools.asfp.projectSystem.preview

import com.android.tools.asfp.projectSystem.AsfpPreviewModules
import com.android.tools.asfp.projectSystem.AsfpProjectSystem
import com.android.tools.asfp.projectSystem.AsfpToken
import com.android.tools.asfp.soong.build.SoongJobScheduler
import com.android.tools.idea.projectsystem.ProjectSystemBuildManager
import com.android.tools.idea.rendering.BuildTargetReference
import com.android.tools.idea.rendering.tokens.BuildSystemFilePreviewServices
import com.android.tools.idea.rendering.tokens.BuildSystemFilePreviewServices.BuildListener
import com.android.tools.idea.rendering.tokens.BuildSystemFilePreviewServices.BuildServices
import com.android.tools.idea.rendering.tokens.BuildSystemFilePreviewServices.BuildTargets
import com.android.tools.idea.rendering.tokens.BuildSystemFilePreviewServices.RenderingServices
import com.android.tools.idea.run.deployment.liveedit.tokens.ApplicationLiveEditServices
import com.google.common.util.concurrent.SettableFuture
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Disposer
import com.intellij.psi.search.GlobalSearchScope
import java.util.concurrent.ConcurrentHashMap

/**
 * ASFP's [BuildSystemFilePreviewServices] for [AsfpBuildTargetReference] build targets.
 */
class AsfpBuildSystemFilePreviewServices :
  BuildSystemFilePreviewServices<AsfpProjectSystem, AsfpBuildTargetReference>, AsfpToken {
  override val buildTargets: BuildTargets = AsfpBuildTargets()

  /**
   * The cast is unchecked, so callers must use isApplicable to pass only AsfpBuildTargetReference
   * targets.
   */
  @Suppress("UNCHECKED_CAST")
  override val buildServices: BuildServices<AsfpBuildTargetReference> =
    BuildServicesImpl() as BuildServices<AsfpBuildTargetReference>

  override fun isApplicable(buildTargetReference: BuildTargetReference): Boolean =
    buildTargetReference is AsfpBuildTargetReference

  override fun getRenderingServices(buildTargetReference: AsfpBuildTargetReference):
    RenderingServices = AsfpRenderingServices(buildTargetReference)

  override fun getApplicationLiveEditServices(
    buildTargetReference: AsfpBuildTargetReference
  ): ApplicationLiveEditServices = AsfpApplicationLiveEditServices(buildTargetReference)

  override fun subscribeBuildListener(
    project: Project,
    parentDisposable: Disposable,
    listener: BuildListener,
  ) {
    // Bound to parentDisposable, so both subscriptions end when it is disposed.
    val connection = project.messageBus.connect(parentDisposable)
    // Each subscription gets its own map, shared only with its AsfpBuildListener.
    val futuresByJob = ConcurrentHashMap<SoongJobScheduler.SoongJob, SettableFuture<BuildListener.BuildResult>>()
    connection.subscribe(
      SoongJobScheduler.TOPIC,
      AsfpBuildJobListener(futuresByJob, parentDisposable, project, listener)
    )

    connection.subscribe(
      AsfpPreviewStateCache.FAST_PREVIEW_TOPIC,
      AsfpPreviewStateCache.FastPreviewListener { moduleName, status, _ ->
        val buildModeFuture = SettableFuture.create<BuildListener.BuildResult>()

        // buildStarted runs on the UI thread and gets the future while it is still pending. The
        // future is completed right after, so the listener sees the start before the result.
        ApplicationManager.getApplication().invokeLater({
          // Disposal can happen after the call is queued but before it runs.
          if (Disposer.isDisposed(parentDisposable) || project.isDisposed) return@invokeLater
          // A fast preview build is reported as a COMPILE build scoped to the module; if the
          // scope can't be resolved, an empty scope is reported instead.
          val modScope = try {
            resolvePreviewScope(project, listOf(moduleName))
          } catch (_: Throwable) {
            GlobalSearchScope.EMPTY_SCOPE
          }

          listener.buildStarted(BuildListener.BuildMode.COMPILE, buildModeFuture)
          buildModeFuture.set(BuildListener.BuildResult(status, modScope))
        }, Condition<Any?> {
          // Drop the notification once the listener's owner or the project is disposed.
          Disposer.isDisposed(parentDisposable) || project.isDisposed
        })

      }
    )
    }

  companion object {
    /** The build outcome of each preview job, keyed by job. */
    val previewJobOutcomes = ConcurrentHashMap<SoongJobScheduler.SoongJob, ProjectSystemBuildManager.BuildStatus>()

    /** The module names each preview job was submitted for. */
    val previewJobModules = ConcurrentHashMap<SoongJobScheduler.SoongJob, List<String>>()

    /**
     * The preview job's title, used to distinguish a preview build from any other job.
     */
    const val PREVIEW_BUILD_TITLE = "Build & Refresh"

    /**
     * A scope spanning the given modules, their effective preview modules, the modules those
     * represent and the modules of the cached render plan's source units. Resolved in a read
     * action.
     */
    internal fun resolvePreviewScope(project: Project, moduleNames: Collection<String>): GlobalSearchScope {
      // With no modules, the read action is skipped.
      if (project.isDisposed || moduleNames.isEmpty()) return GlobalSearchScope.EMPTY_SCOPE
      return runReadAction {
        // The project can be disposed while waiting for the read lock.
        if (project.isDisposed) return@runReadAction GlobalSearchScope.EMPTY_SCOPE
        val moduleManager = ModuleManager.getInstance(project)
        val previewModules = AsfpPreviewModules.getInstance(project)
        val cache = AsfpPreviewStateCache.getInstance(project)
        // A set, so a name reached several ways, such as a module that is its own effective
        // module, is counted once.
        val allNames = mutableSetOf<String>()
        for (module in moduleNames) {
          val effectiveModule = previewModules.effectiveModule(module)
          allNames += module
          allNames += effectiveModule
          allNames += previewModules.modulesRepresentedBy(effectiveModule)
          // Modules of the cached render plan's source units
          val plan = cache.getPlan(effectiveModule) ?: continue
          plan.sourceUnits?.forEach { unit -> allNames += unit.module }
        }
        // Names with no loaded module are dropped.
        val scopes = allNames.mapNotNull { name -> moduleManager.findModuleByName(name)?.moduleScope }
        when {
          scopes.isEmpty() -> GlobalSearchScope.EMPTY_SCOPE
          // A single scope is returned as is, without a union.
          scopes.size == 1 -> scopes.first()
          else -> scopes.reduce { a, b -> a.union(b) }
        }
      }
    }

    /**
     * True for a standalone build submitted under [PREVIEW_BUILD_TITLE].
     */
    fun isPreviewJob(job: SoongJobScheduler.SoongJob): Boolean {
      // Both the kind and the title must match. A standalone build under another title is not a
      // preview job.
      if (job.kind != SoongJobScheduler.Kind.STANDALONE_BUILD) return false
      if (job.title != PREVIEW_BUILD_TITLE) return false
      return true
    }
  }
}
