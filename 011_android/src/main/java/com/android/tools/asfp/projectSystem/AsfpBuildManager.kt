/*
 * Turns Soong job events and fast-preview status changes into project-system build notifications,
 * and starts preview artifact builds on request. Both subscriptions are set up once in the
 * initializer. Each one updates the shared atomic last result and then hands listener calls to a
 * helper that runs them on the EDT against the project build topic. Soong jobs count only when
 * their kind is REQUEST or STANDALONE_BUILD, and a recorded preview outcome takes precedence over
 * the job's own success flag. The building flag combines active Soong build jobs with a compiling
 * preview cache, without forcing that cache to be created.
 */
package com.android.tools.asfp.projectSystem

import com.android.tools.asfp.projectSystem.preview.AsfpBuildSystemFilePreviewServices
import com.android.tools.asfp.projectSystem.preview.AsfpBuildTargetReference
import com.android.tools.asfp.projectSystem.preview.AsfpPreviewStateCache
import com.android.tools.asfp.soong.build.SoongJobScheduler
import com.android.tools.idea.projectsystem.ProjectSystemBuildManager
import com.android.tools.idea.projectsystem.ProjectSystemBuildUtil
import com.android.tools.idea.projectsystem.getProjectSystem
import com.android.tools.idea.rendering.tokens.BuildSystemFilePreviewServices
import com.android.tools.idea.rendering.tokens.BuildSystemFilePreviewServices.Companion.getBuildSystemFilePreviewServices
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

import java.util.concurrent.atomic.AtomicReference

/**
 * [ProjectSystemBuildManager] for the ASfP project system. It listens to [SoongJobScheduler.TOPIC]
 * and to [AsfpPreviewStateCache.FAST_PREVIEW_TOPIC] and republishes the resulting build events on
 * [ProjectSystemBuildUtil.PROJECT_SYSTEM_BUILD_TOPIC], keeping the latest [ProjectSystemBuildManager.BuildResult].
 */
class AsfpBuildManager(private val project: Project) : ProjectSystemBuildManager, Disposable {

  /**
   * Starts with UNKNOWN mode and status, so getLastBuildResult has a value before any event
   * arrives; listener threads write it and any caller may read it, hence the atomic reference.
   */
  private val lastResult = AtomicReference(
    ProjectSystemBuildManager.BuildResult(
      ProjectSystemBuildManager.BuildMode.UNKNOWN, ProjectSystemBuildManager.BuildStatus.UNKNOWN
    )
  )

  init {
    // On a project that is already disposed nothing is registered or subscribed, so the stored
    // result stays UNKNOWN.
    if (!project.isDisposed) {
      Disposer.register(project, this)
      // Instantiate these project services eagerly; failures are ignored.
      runCatching { project.getService(AsfpPackageIndex::class.java) }
      runCatching { project.getService(AsfpInternalRBuildTracker::class.java) }

      // The connection is tied to this manager, which is registered under the project, so both
      // subscriptions end with the project.
      val connection = project.messageBus.connect(this)
      connection.subscribe(SoongJobScheduler.TOPIC, object : SoongJobScheduler.SoongJobListener {
        override fun jobStarted(job: SoongJobScheduler.SoongJob) {
          // Other job kinds produce no events and leave lastResult untouched.
          if (!isBuildJob(job)) return
          publishOnEdt { it.buildStarted(ProjectSystemBuildManager.BuildMode.COMPILE_OR_ASSEMBLE) }
        }

        override fun jobFinished(job: SoongJobScheduler.SoongJob, success: Boolean) {
          if (!isBuildJob(job)) return
          val result = previewResult(job, success)
          // Stored before publishing, so listeners that query getLastBuildResult during the
          // callbacks see this job's result.
          lastResult.set(result)
          publishOnEdt {
            it.beforeBuildCompleted(result)
            it.buildCompleted(result)
          }
        }
      })

      connection.subscribe(AsfpPreviewStateCache.FAST_PREVIEW_TOPIC,
        AsfpPreviewStateCache.FastPreviewListener { _, status, artifactsChanged ->
          val result = ProjectSystemBuildManager.BuildResult(ProjectSystemBuildManager.BuildMode.COMPILE_OR_ASSEMBLE, status)
          lastResult.set(result)
          // The result is recorded, but listeners are not notified while the echo is suppressed.
          if (AsfpPreviewStateCache.isSuppressingBuildManagerEcho(status)) return@FastPreviewListener
          // Publish a full started/completed sequence when artifacts changed or the build did not succeed.
          if (artifactsChanged || status != ProjectSystemBuildManager.BuildStatus.SUCCESS) {
            // For example, SUCCESS with no changed artifacts stays silent, while SUCCESS with
            // changed artifacts, or any non-success status, sends started, before-completed and
            // completed in that order within one task.
            publishOnEdt {
              it.buildStarted(ProjectSystemBuildManager.BuildMode.COMPILE_OR_ASSEMBLE)
              it.beforeBuildCompleted(result)
              it.buildCompleted(result)
            }
          }
        })
    }
  }

  private fun publishOnEdt(publish: (ProjectSystemBuildManager.BuildListener) -> Unit) {
    val app = ApplicationManager.getApplication()
    val deliverNotification = Runnable {
      // Rechecked when the task runs, since the project may be disposed between scheduling and
      // delivery.
      if (!project.isDisposed) {
        publish(project.messageBus.syncPublisher(ProjectSystemBuildUtil.PROJECT_SYSTEM_BUILD_TOPIC))
      }
    }
    // Deliver right away on the EDT, otherwise queue it until the project is disposed.
    if (app.isDispatchThread) deliverNotification.run()
    else app.invokeLater(deliverNotification, project.disposed)
  }

  /**
   * getServiceIfCreated avoids instantiating the preview cache just to query it; a cache that was
   * never created counts as not compiling.
   */
  override val isBuilding: Boolean
    get() = SoongJobScheduler.getInstance(project).hasActiveJob(::isBuildJob) ||
            project.getServiceIfCreated(AsfpPreviewStateCache::class.java)?.isCompiling == true

  /**
   * Looks up each module the preview cache names as active, drops names with no live module, and
   * asks the preview build services to build those targets; an empty list is still passed on.
   */
  override fun compileProject() {
    if (project.isDisposed) return
    val moduleManager = ModuleManager.getInstance(project)
    val previewTargets = AsfpPreviewStateCache.getInstance(project).activeModuleNames().mapNotNull { name ->
      moduleManager.findModuleByName(name)?.takeUnless { it.isDisposed }?.let(::AsfpBuildTargetReference)
    }
    // Disposal is checked again after the module lookups, before the services are fetched.
    if (project.isDisposed) return
    // A new AsfpBuildSystemFilePreviewServices is used when the lookup throws or returns null.
    val services = runCatching { project.getProjectSystem().getBuildSystemFilePreviewServices() }.getOrNull()
      ?: AsfpBuildSystemFilePreviewServices()
    // This unchecked cast assumes the services build AsfpBuildTargetReference targets.
    @Suppress("UNCHECKED_CAST")
    val buildServices = services.buildServices as BuildSystemFilePreviewServices.BuildServices<AsfpBuildTargetReference>
    buildServices.buildArtifacts(previewTargets)
  }

  override fun dispose() {
    // The message bus connection is Disposer-registered to `this`; nothing else to tear down.
  }

  /**
   * Each call opens its own connection under the caller's disposable, so the listener lives until
   * that disposable is disposed, regardless of this manager.
   */
  override fun addBuildListener(parentDisposable: Disposable, buildListener: ProjectSystemBuildManager.BuildListener) {
    project.messageBus.connect(parentDisposable)
      .subscribe(ProjectSystemBuildUtil.PROJECT_SYSTEM_BUILD_TOPIC, buildListener)
  }

  override fun getLastBuildResult(): ProjectSystemBuildManager.BuildResult = lastResult.get()

  private fun isBuildJob(job: SoongJobScheduler.SoongJob): Boolean =
    job.kind == SoongJobScheduler.Kind.REQUEST ||
    job.kind == SoongJobScheduler.Kind.STANDALONE_BUILD

  // Uses the outcome recorded for preview jobs, otherwise the job's own success flag.
  private fun previewResult(job: SoongJobScheduler.SoongJob, success: Boolean): ProjectSystemBuildManager.BuildResult {
    // If an outcome is recorded for this job it is used; for example, a job with success true but
    // a recorded FAILED yields FAILED.
    val status = AsfpBuildSystemFilePreviewServices.previewJobOutcomes[job]
      ?: if (success) ProjectSystemBuildManager.BuildStatus.SUCCESS else ProjectSystemBuildManager.BuildStatus.FAILED
    return ProjectSystemBuildManager.BuildResult(ProjectSystemBuildManager.BuildMode.COMPILE_OR_ASSEMBLE, status)
  }
}
