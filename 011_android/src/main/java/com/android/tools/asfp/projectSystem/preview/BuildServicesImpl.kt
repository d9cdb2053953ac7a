package com.android.tools.asfp.projectSystem.preview

import com.android.tools.asfp.project.getAndroidBuildTopPathOrNull
import com.android.tools.asfp.soong.build.SoongExecutionManager
import com.android.tools.asfp.soong.build.SoongJobScheduler
import com.android.tools.asfp.soong.build.TaskStatus
import com.android.tools.asfp.soong.build.buildInChunks
import com.android.tools.asfp.soong.build.goalsFor
import com.android.tools.asfp.soong.render.FastCompileCancellation
import com.android.tools.asfp.toolwindow.SoongBuildConsoleView
import com.android.tools.asfp.toolwindow.notifySoongTaskInProgress
import com.android.tools.asfp.toolwindow.soongBusyMessage
import com.android.tools.idea.projectsystem.ProjectSystemBuildManager
import com.android.tools.idea.rendering.tokens.BuildSystemFilePreviewServices
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicatorProvider
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Provides build execution services for [AsfpBuildTargetReference]s.
 *
 * Implements the [BuildSystemFilePreviewServices.BuildServices] SPI to compile
 * build targets and ensure their artifacts (like compiled code and resources)
 * are available for rendering or running.
 */
class BuildServicesImpl : BuildSystemFilePreviewServices.BuildServices<AsfpBuildTargetReference> {
  /**
   * A disposed module or project, or a module without recorded state, yields UNKNOWN.
   */
  override fun getLastCompileStatus(buildTarget: AsfpBuildTargetReference) =
    buildTarget.moduleIfNotDisposed?.let { module ->
      if (module.project.isDisposed) {
        ProjectSystemBuildManager.BuildStatus.UNKNOWN
      } else {
        // Read the cached per-module status that the preview build records via
        // [AsfpPreviewStateCache.recordPreviewBuildResult]. A module with no recorded state reports UNKNOWN.
        AsfpPreviewStateCache.getInstance(module.project).getState(module.name)?.lastBuildStatus
          ?: ProjectSystemBuildManager.BuildStatus.UNKNOWN
      }
    } ?: ProjectSystemBuildManager.BuildStatus.UNKNOWN

  override fun buildArtifacts(buildTargets: Collection<AsfpBuildTargetReference>) {
    val activeModules = buildTargets.mapNotNull { it.moduleIfNotDisposed }
    if (activeModules.isEmpty()) return
    // All targets are taken to belong to the project of the first active module. Without a build
    // top path nothing is submitted and no event is published.
    val project = activeModules.first().project
    val buildTop = getAndroidBuildTopPathOrNull(project) ?: return
    val cache = AsfpPreviewStateCache.getInstance(project)

    // Flush open documents to disk when called on the EDT.
    val app: Application? = ApplicationManager.getApplication()
    // The document save runs only on the EDT. Off the EDT, documents are saved later inside the
    // job by switching to Dispatchers.EDT.
    if (app != null && app.isDispatchThread) FileDocumentManager.getInstance().saveAllDocuments()

    // Duplicate targets for one module collapse to a single name.
    val moduleNames = activeModules.map { it.name }.distinct()

    // The "Build & Refresh" flow runs as a job on the SoongJobScheduler.
    val consoleView = SoongBuildConsoleView.getInstance(project)
    val submission = SoongJobScheduler.getInstance(project).submit(
      SoongJobScheduler.Kind.STANDALONE_BUILD,
      AsfpBuildSystemFilePreviewServices.PREVIEW_BUILD_TITLE
    ) {
      BuildArtifactsSubmission(project, moduleNames, this@BuildServicesImpl, buildTop, cache, consoleView).submit(this)
    }
    val job = submission.job
    // A null job means the scheduler refused the submission and runPreviewBuild never runs.
    if (job == null) {
      // The job was refused: surface a busy scheduler in the Output console.
      if (submission.refusal == SoongJobScheduler.Refusal.BUSY) {
        notifySoongTaskInProgress(project)
        consoleView.printErr("\nBuild & Refresh not started: ${soongBusyMessage(project)}\n")
      }

      // Nothing ran, so report the affected modules as cancelled to the fast preview listeners.
      if (!project.isDisposed) {
        val publisher = project.messageBus.syncPublisher(
          AsfpPreviewStateCache.FAST_PREVIEW_TOPIC
        )
        // Several requested names can resolve to one effective module, so each listener sees one
        // event per effective module.
        moduleNames.map { cache.resolveEffectiveModuleName(it) }
          .distinct()
          .forEach { moduleName ->
            publisher.fastPreviewCompiled(moduleName,
                                          ProjectSystemBuildManager.BuildStatus.CANCELLED,
                                          false)
          }
      }

      return
    }
    // Drop the job's bookkeeping once it completes.
    job.done.invokeOnCompletion {
      AsfpBuildSystemFilePreviewServices.previewJobOutcomes.remove(job)
      AsfpBuildSystemFilePreviewServices.previewJobModules.remove(job)
    }
  }

  suspend fun runPreviewBuild(
      project: Project,
      buildTop: Path,
      cache: AsfpPreviewStateCache,
      moduleNames: List<String>,
      handle: SoongJobScheduler.JobHandle,
      consoleView: SoongBuildConsoleView
  ): ProjectSystemBuildManager.BuildStatus {
      val app: Application? = ApplicationManager.getApplication()
      // Unit-test mode skips the EDT hop and the document save.
      if (app != null && !app.isUnitTestMode) {
        // 1. Flush documents on the EDT.
        withContext(Dispatchers.EDT) {
          FileDocumentManager.getInstance().saveAllDocuments()
        }
      }
      consoleView.clear()
      consoleView.activate()

      val effectiveNames = moduleNames.map(cache::resolveEffectiveModuleName).distinct()
      consoleView.print("Build & Refresh: ${effectiveNames.joinToString(", ")}\n")

      // 2. Fast-preview compile.
      //
      // The compile is cancelled when the coroutine's job is no longer active, the global progress
      // indicator is cancelled, or the progress manager reports cancellation.
      val job = currentCoroutineContext().job
      // The compile polls this callback. ProgressManager.checkCanceled signals cancellation by
      // throwing ProcessCanceledException, which is turned into true rather than propagated.
      val cancellation = FastCompileCancellation {
        if (!job.isActive) return@FastCompileCancellation true

        val indicator = ProgressIndicatorProvider.getGlobalProgressIndicator()
        if (indicator != null && indicator.isCanceled) {
          true
        } else {
          try {
            ProgressManager.checkCanceled()
            false
          } catch (_: ProcessCanceledException) {
            true
          }
        }
      }
      // Each module is refreshed in an interruptible block so that cancelling the job interrupts the work.
      val states = LinkedHashMap<String, AsfpPreviewStateCache.ModuleState?>()
      for (name in effectiveNames) {
        // Checked before each module so a cancelled job stops between modules, not only inside
        // one.
        currentCoroutineContext().ensureActive()
        states[name] = runInterruptible { cache.refreshModuleWithFastPreview(name, false, cancellation) }
      }
      currentCoroutineContext().ensureActive()

      // A failure with a non-empty stale upstream is not final here. Its errors may come from
      // outdated upstream artifacts, so it falls through to goal planning, where the stale
      // upstream adds the whole module as a goal.
      val failed = states.filterValues {
        it?.fastStatus == AsfpPreviewStateCache.FastStatus.FAILED &&
            it.staleUpstream.isEmpty()
      }
      if (failed.isNotEmpty()) {
        failed.forEach { (name, state) ->
          consoleView.printErr("$name:\n${state?.compilerDiagnostics ?: ""}\n")
        }
        consoleView.printErr("\nFast preview compilation failed!")
        return ProjectSystemBuildManager.BuildStatus.FAILED
      }

      // Plan the Soong build goals per module. A resolved module contributes its goals to build and its
      // fast-compile misses. A module whose render inputs could not be resolved falls back to `m <module>`.
      val goals = states.flatMap { (name, state) ->
        val inputs = state?.inputs
        // Without resolved inputs there is nothing finer to plan, so the module name alone is the
        // goal.
        if (state == null || inputs == null) {
          consoleView.print("$name: could not resolve its render inputs; building it with m.\n")
          return@flatMap listOf(name)
        }
        // When fast preview needs an `m`, or gives a reason, surface it in the Output.
        val needsM = state.fastStatus == AsfpPreviewStateCache.FastStatus.NEEDS_BUILD ||
                     state.fastStatus == AsfpPreviewStateCache.FastStatus.UNAVAILABLE
        if (needsM || !state.fastStatusReason.isNullOrBlank()) {
          consoleView.print("$name: ${state.fastStatusReason ?: "fast preview needs a Soong build"}\n")
        }
        val fastGoals = when {
          // With specific missing goals only those are built. Otherwise the module name itself
          // becomes the goal, as for `m <module>`.
          needsM && state.fastMissingGoals.isNotEmpty() -> state.fastMissingGoals
          needsM                                        -> listOf(name)
          else                                          -> state.fastMissingGoals
        }
        // Stale inputs or a stale upstream also build the whole module.
        if (inputs.stale.isNotEmpty() || state.staleUpstream.isNotEmpty()) {
          // Appending the module name makes the Soong build cover the whole module, not only the
          // listed goals.
          inputs.goalsToBuild + fastGoals + name
        } else {
          inputs.goalsToBuild + fastGoals
        }
      }.distinct()

      // No goals means Soong is skipped entirely. The preview still reloads classes and jars and
      // the result is SUCCESS.
      if (goals.isEmpty()) {
        val didFastCompile = states.values.any { it?.didFastCompile == true }
        val unbuiltOverlaid = states.values
          .flatMap { it?.unbuiltOverlaidModules ?: emptyList() }
          .distinct()
        when {
          didFastCompile ->
            consoleView.print("Fast preview compiled (${effectiveNames.joinToString(", ")}) — no Soong build needed.")
          unbuiltOverlaid.isNotEmpty() ->
            consoleView.print(
              "Fast preview stands in for unbuilt ${unbuiltOverlaid.joinToString(", ")}; " +
              "no Soong build is needed for the preview (run m ${unbuiltOverlaid.joinToString(" ")} " +
              "to build them)."
            )
          else ->
            consoleView.print("Preview artifacts up to date (${effectiveNames.joinToString(", ")}) — no Soong build needed.")
        }
        // Drop the cached class loaders so the preview picks up the freshly compiled classes.
        effectiveNames.forEach { cache.invalidateModuleClassLoaders(it) }
        refreshModuleJarsVfs(effectiveNames, cache)
        return ProjectSystemBuildManager.BuildStatus.SUCCESS
      }

      // 3. Soong build.
      val status = SoongExecutionManager.getInstance(project).let { exec ->
        buildInChunks(
          exec, buildTop, goalsFor(exec, goals),
          { chunk, listener -> PreviewBuildChunkRunner(project, exec, handle, consoleView)(chunk, listener) },
          { chunk, chunkStatus -> PreviewBuildChunkDone()(chunk, chunkStatus) },
        )
      }.let {
        // Any status other than SUCCESS or CANCELLED, including unknown ones, is reported as
        // FAILED.
        when (it) {
          TaskStatus.SUCCESS -> ProjectSystemBuildManager.BuildStatus.SUCCESS
          TaskStatus.CANCELLED -> ProjectSystemBuildManager.BuildStatus.CANCELLED
          else -> ProjectSystemBuildManager.BuildStatus.FAILED
        }
      }

      // Record the build, then re-check each module against the built artifacts.
      currentCoroutineContext().ensureActive()
      // The record and re-check calls block, so they run interruptibly. Cancelling the coroutine
      // interrupts the thread instead of waiting for the refresh to finish.
      return runInterruptible {
        cache.recordPreviewBuildResult(effectiveNames, status, true, goals.toSet())

        // A LinkedHashMap keeps the order of effectiveNames, so diagnostics print in the order the
        // modules were requested.
        val postStates = LinkedHashMap<String, AsfpPreviewStateCache.ModuleState?>()
        for (name in effectiveNames) {
          postStates[name] = cache.refreshModuleWithFastPreview(name, false, cancellation)
        }

        if (status == ProjectSystemBuildManager.BuildStatus.SUCCESS) {
          // After a successful build any FAILED compile counts, stale upstream or not, since
          // upstream artifacts have just been rebuilt.
          val postFail = postStates.filterValues { it?.fastStatus == AsfpPreviewStateCache.FastStatus.FAILED }
          if (postFail.isNotEmpty()) {
            postFail.forEach { (name, state) ->
              consoleView.printErr("$name:\n${state?.compilerDiagnostics ?: ""}\n")
            }
            consoleView.printErr("\nFast preview compilation failed!")
            ProjectSystemBuildManager.BuildStatus.FAILED
          } else {
            refreshModuleJarsVfs(effectiveNames, cache)
            status
          }
        } else {
          status
        }
      }
  }

  /**
   * Refreshes the VFS for the modules' class path, R class and list class path jars on a pooled thread.
   */
  private fun refreshModuleJarsVfs(effectiveNames: List<String>, cache: AsfpPreviewStateCache) {
    // A jar shared by several modules is refreshed once. The refresh is asynchronous and
    // non-recursive, and an empty list skips the pooled task.
    val jars = effectiveNames.flatMap { name ->
      cache.getState(name)?.inputs?.let { it.classPath + it.rClassJars + it.listClassPath } ?: emptyList()
    }.distinct().map { it.toFile() }.toTypedArray()
    if (jars.isNotEmpty()) {
      ApplicationManager.getApplication().executeOnPooledThread {
        VfsUtil.markDirtyAndRefresh(true, false, false, *jars)
      }
    }
  }
}
