/*
 * Runs Lightbuild CLI tasks for a project and reports their progress in the IDE. execute resolves
 * the SDK location and builds the CLI through lumeProvider. It creates the build view entries and
 * listeners, filters the task list, and returns an AsyncPromise at once. executeAsync then runs
 * the chosen executor call on a pooled thread. It sends each output line to the caller and to
 * LumeOutputFilter, then completes the progress, the listener and the promise together on success
 * or on failure.
 */
package com.android.tools.idea.projectsystem.lume

import com.android.tools.idea.projectsystem.PROJECT_SYSTEM_BUILD_TOPIC
import com.android.tools.idea.projectsystem.ProjectSystemBuildManager
import com.android.tools.idea.projectsystem.getProjectSystem
import com.android.tools.idea.projectsystem.lume.extensions.logErrorToBuildOutput
import com.android.tools.idea.projectsystem.lume.extensions.logToBuildOutput
import com.android.tools.idea.projectsystem.lume.filters.LumeOutputFilter
import com.android.tools.idea.sdk.IdeSdks
import com.intellij.build.BuildViewManager
import com.intellij.build.progress.BuildProgress
import com.intellij.build.progress.BuildProgressDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.melrator.android.cli.LumeAndroidCli
import org.melrator.ide.api.model.schema.TaskInfo
import java.io.File

@Service(Service.Level.PROJECT)
class LumeInvocationService(val project: Project) {

  // Creates the Lightbuild CLI from the project base path and the Lightbuild SDK path
  internal var lumeProvider: (String, File, LumeSdkManagerDownloader) -> LumeAndroidCli = { basePath, sdkPath, downloader ->
    LumeAndroidCli(File(basePath), sdkPath, downloader, true)
  }

  fun execute(
      mode: ExecutionMode,
      tasks: List<TaskInfo>,
      outputListener: ((String) -> Unit)? = null,
  ): Promise<ProjectTaskRunner.Result> {
    // Fails with IllegalStateException unless the project system is a LumeProjectSystem.
    val projectSystem = project.getProjectSystem() as? LumeProjectSystem
    check(projectSystem != null) { "Not a Lightbuild project" }

    // The IDE-wide SDK path wins, and the synced project's SDK home is used only when it is null.
    var sdkPath = IdeSdks.getInstance().androidSdkPath?.toPath()
    if (sdkPath == null) {
      sdkPath = projectSystem.getSyncInfo()?.sdkInfo?.homePath?.toPath()
      checkNotNull(sdkPath) { "Android SDK path not found" }
    }
    // For example, an SDK at /sdk gives /sdk/build/lightbuild.
    val lumeSdkPath = sdkPath.resolve("build").resolve("lightbuild").toFile()

    val buildView = project.getService(BuildViewManager::class.java)
    // The same id ties together the downloader's log lines, the build descriptor and the output
    // filter, so all of them land in one build view entry.
    val buildId = "light-build-${System.currentTimeMillis()}"

    val downloader = LumeSdkManagerDownloader { line -> buildView.logToBuildOutput(buildId, line) }
    // basePath!! throws a NullPointerException for a project without a base path.
    val lume = lumeProvider(project.basePath!!, lumeSdkPath, downloader)

    val buildMode =
        when (mode) {
          ExecutionMode.BUILD -> ProjectSystemBuildManager.BuildMode.COMPILE_OR_ASSEMBLE
          ExecutionMode.TEST -> ProjectSystemBuildManager.BuildMode.COMPILE_OR_ASSEMBLE
          ExecutionMode.TEST_DEBUG ->
              ProjectSystemBuildManager.BuildMode.COMPILE_OR_ASSEMBLE
          else -> ProjectSystemBuildManager.BuildMode.COMPILE_OR_ASSEMBLE
        }

    // Only non-test modes (BUILD, CLEAN, INSTRUMENTED_TEST_DEBUG) publish buildStarted here,
    // before any task runs, and keep the publisher so buildCompleted can be sent later.
    val buildListener =
        if (mode != ExecutionMode.TEST && mode != ExecutionMode.TEST_DEBUG) {
          project.messageBus
              .syncPublisher(PROJECT_SYSTEM_BUILD_TOPIC)
              ?.buildStarted(buildMode)
          project.messageBus.syncPublisher(PROJECT_SYSTEM_BUILD_TOPIC)
        } else {
          null
        }

    // Every mode except TEST and TEST_DEBUG gets a build progress node.
    val buildProgress =
        if ((mode != ExecutionMode.TEST && mode != ExecutionMode.TEST_DEBUG) ||
            mode == ExecutionMode.INSTRUMENTED_TEST_DEBUG) {
          BuildViewManager.createBuildProgress(project)
        } else {
          null
        }
    val buildDescriptor =
        com.intellij.build.DefaultBuildDescriptor(
            buildId, "Lightbuild Execution", project.basePath!!, System.currentTimeMillis())

    // The build is still reported, but the build tool window is not brought forward when it is
    // added or when it fails.
    if (mode == ExecutionMode.INSTRUMENTED_TEST_DEBUG) {
      buildDescriptor.isActivateToolWindowWhenFailed = false
      buildDescriptor.isActivateToolWindowWhenAdded = false
    }

    // Starting here, before executeAsync, guarantees that the finish or fail calls on the worker
    // thread act on a started progress.
    buildProgress?.start(
        object : BuildProgressDescriptor {
          override fun getTitle(): String = buildDescriptor.title

          override fun getBuildDescriptor(): com.intellij.build.DefaultBuildDescriptor =
              buildDescriptor
        })

    // The promise is returned unresolved, and only executeAsync completes it, with either a result
    // or an error.
    val result = AsyncPromise<ProjectTaskRunner.Result>()

    // The match is case-sensitive, so ":app:baselineProfilesRelease" is dropped while
    // ":app:generateBaselineProfiles" is kept.
    val filteredTasks = tasks.filterNot { it.task.contains("baselineProfiles") }

    executeAsync(
        lume,
        buildView,
        buildId,
        buildProgress,
        buildListener,
        buildMode,
        mode,
        filteredTasks,
        outputListener,
        result)

    return result
  }

  private fun executeAsync(
      lume: LumeAndroidCli,
      buildView: BuildViewManager,
      buildId: String,
      buildProgress: BuildProgress<BuildProgressDescriptor>?,
      buildListener: ProjectSystemBuildManager.BuildListener?,
      buildMode: ProjectSystemBuildManager.BuildMode,
      mode: ExecutionMode,
      tasks: List<TaskInfo>,
      onOutput: ((String) -> Unit)?,
      result: AsyncPromise<ProjectTaskRunner.Result>,
  ) {
    // The CLI call blocks, so it runs on a pooled thread and execute never waits for it.
    ApplicationManager.getApplication().executeOnPooledThread {
      try {
        val taskNames = tasks.map { it.task }
        buildView.logToBuildOutput(buildId, "Starting Lightbuild execution: $taskNames")

        val lumeOutputFilter = LumeOutputFilter(buildId, buildView)

        // The caller's listener sees each line before the filter processes it.
        val onOutputWrapper: (String) -> Unit = { line ->
          onOutput?.invoke(line)
          lumeOutputFilter.filter(line)
        }

        when (mode) {
          ExecutionMode.BUILD -> lume.executor.build(taskNames, onLine = onOutputWrapper)
          ExecutionMode.TEST -> lume.executor.test(taskNames, onLine = onOutputWrapper)
          ExecutionMode.TEST_DEBUG ->
              lume.executor.test(taskNames, debug = true, onLine = onOutputWrapper)
          ExecutionMode.INSTRUMENTED_TEST_DEBUG ->
            lume.executor.test(taskNames, debug = true, onLine = onOutputWrapper)
          ExecutionMode.CLEAN -> lume.executor.clean(taskNames, onLine = onOutputWrapper)
        }

        // This is reached only when the executor call returns without throwing, so a failing task
        // ends in the catch block instead.
        buildView.logToBuildOutput(buildId, "Lightbuild execution completed successfully.")
        buildProgress?.finish()
        buildListener?.buildCompleted(
            ProjectSystemBuildManager.BuildResult(
                buildMode, ProjectSystemBuildManager.BuildStatus.SUCCESS))
        result.setResult(TaskRunnerResults.SUCCESS)
      } catch (e: Exception) {
        // An exception without a message is still logged, as "Unknown error".
        val msg = e.message ?: "Unknown error"
        buildView.logErrorToBuildOutput(buildId, msg)
        buildProgress?.fail()
        buildListener?.buildCompleted(
            ProjectSystemBuildManager.BuildResult(
                buildMode, ProjectSystemBuildManager.BuildStatus.FAILED))
        // The failure reaches promise consumers as an error rather than as a failed
        // TaskRunnerResults value.
        result.setError(e)
      }
    }
  }
}
