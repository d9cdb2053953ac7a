/*
 * Runs one Lightbuild task through a LumeExecutor on a pooled thread and returns a promise for its
 * outcome. execute checks the project system and SDK path, builds the executor, and creates a
 * timestamped build id. It starts build-view progress and publishes build start on the project
 * build topic, skipping both for test tasks. executeAsync then runs the test or build, streams
 * each output line through a callback, and settles progress, listener and promise together on
 * success or failure. resolveDistributionDir uses the same SDK lookup to create its own CLI.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.PROJECT_SYSTEM_BUILD_TOPIC
import com.android.tools.idea.projectsystem.ProjectSystemBuildManager
import com.android.tools.idea.projectsystem.getProjectSystem
import com.android.tools.idea.projectsystem.lightbuild.extensions.logErrorToBuildOutput
import com.android.tools.idea.projectsystem.lightbuild.extensions.logToBuildOutput
import com.android.tools.idea.projectsystem.lightbuild.filters.LightbuildOutputFilter
import com.android.tools.idea.sdk.IdeSdks
import com.intellij.build.BuildProgressListener
import com.intellij.build.BuildViewManager
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.progress.BuildProgress
import com.intellij.build.progress.BuildProgressDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import java.io.File
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.melrator.android.cli.CallerId
import org.melrator.android.cli.LumeAndroidCli
import org.melrator.android.cli.LumeExecutor
import org.melrator.ide.api.model.schema.TaskInfo

@Service(Service.Level.PROJECT)
class LightbuildInvocationService(val project: Project) {
  /**
   * Mutable internal factory so executor creation can be replaced; the default creates a new CLI
   * on every call and returns its executor.
   */
  internal var lightbuildExecutorProvider: (String, File, LightbuildSdkManagerDownloader) -> LumeExecutor = { projectBasePath, lightbuildSdkPath, downloader ->
    createLumeAndroidCli(projectBasePath, lightbuildSdkPath, downloader).executor
  }

  /**
   * Returns null when the project has no base path, no SDK path is found, or resolution throws. A
   * non-Lightbuild project system still reaches the IDE SDK lookup, because the failed cast only
   * passes null.
   */
  fun resolveDistributionDir(): File? {
    val projectBasePath = project.basePath ?: return null
    val lightbuildSdkPath = findLightbuildSdkPath((project.getProjectSystem() as? LightbuildProjectSystem)) ?: return null
    val lumeAndroidCli = createLumeAndroidCli(projectBasePath, lightbuildSdkPath, LightbuildSdkManagerDownloader())
    return runCatching { lumeAndroidCli.resolveDistributionDir() }.getOrNull()
  }

  /**
   * The check calls throw IllegalStateException on the caller's thread before any promise exists,
   * so these failures never arrive as a rejected promise.
   */
  fun execute(task: TaskInfo, debugTests: Boolean = false, outputListener: ((String) -> Unit)? = null): Promise<ProjectTaskRunner.Result> {
    val projectSystem = project.getProjectSystem() as? LightbuildProjectSystem
    check(projectSystem != null) { "Not a Lightbuild project" }

    val lightbuildSdkPath = findLightbuildSdkPath(projectSystem)
    check(lightbuildSdkPath != null) { "Android SDK path not found" }

    val buildView = project.getService(BuildViewManager::class.java)
    // The same id links the downloader's log lines, the output filter and the build descriptor.
    val buildId = "light-build-${System.currentTimeMillis()}"
    // Throws a NullPointerException if the project has no base path.
    val lightbuildExecutor = lightbuildExecutorProvider(project.basePath!!, lightbuildSdkPath, LightbuildSdkManagerDownloader { message -> buildView.logToBuildOutput(buildId, message) })

    val buildMode = ProjectSystemBuildManager.BuildMode.COMPILE_OR_ASSEMBLE
    // Test runs neither publish build events nor show build progress.
    val (listener, buildProgress) = if (task.isTest) {
      Pair(null, null)
    }
    else {
      Pair(
        project.messageBus.syncPublisher(PROJECT_SYSTEM_BUILD_TOPIC),
        BuildViewManager.createBuildProgress(project)
      )
    }

    // Sent synchronously on the caller's thread, before any executor work begins.
    listener?.buildStarted(buildMode)

    val descriptor = DefaultBuildDescriptor(buildId, "Lightbuild Execution", project.basePath!!, System.currentTimeMillis())
    buildProgress?.start(object : BuildProgressDescriptor {
      override fun getTitle(): String = descriptor.title
      override fun getBuildDescriptor() = descriptor
    })

    // Returned at once unresolved; only executeAsync sets its result or error.
    val promise = AsyncPromise<ProjectTaskRunner.Result>()
    executeAsync(lightbuildExecutor, buildView, buildId, buildProgress, listener, buildMode, task, outputListener, promise, debugTests)
    return promise
  }

  private fun executeAsync(
    lightbuildExecutor: LumeExecutor,
    buildView: BuildViewManager,
    buildId: Any,
    buildProgress: BuildProgress<BuildProgressDescriptor>?,
    listener: ProjectSystemBuildManager.BuildListener?,
    buildMode: ProjectSystemBuildManager.BuildMode,
    task: TaskInfo,
    outputListener: ((String) -> Unit)?,
    promise: AsyncPromise<ProjectTaskRunner.Result>,
    debugTests: Boolean,
  ) {
    // Executor work and all completion notifications run on this pooled thread, not on the
    // caller's thread.
    ApplicationManager.getApplication().executeOnPooledThread {
      try {
        buildView.logToBuildOutput(buildId, "Starting Lightbuild execution: ${task.task}")
        val outputFilter = LightbuildOutputFilter(buildId, (buildView as BuildProgressListener))
        // Each line is printed to stdout, then passed to the optional listener, then parsed by the
        // filter, in that order.
        val callback: (String) -> Unit = { line ->
          println(line)
          outputListener?.invoke(line)
          outputFilter.filter(line)
        }

        // debugTests reaches the executor only for test tasks; builds ignore it.
        if (task.isTest) {
          lightbuildExecutor.test(listOf(task.task), debugTests, callback)
        }
        else {
          lightbuildExecutor.build(listOf(task.task), callback)
        }

        buildView.logToBuildOutput(buildId, "Lightbuild execution completed successfully.")
        // Progress is finished and the listener notified before the promise resolves, so a caller
        // waiting on the promise runs after those calls.
        buildProgress?.finish()
        listener?.buildCompleted(
          ProjectSystemBuildManager.BuildResult(buildMode, ProjectSystemBuildManager.BuildStatus.SUCCESS)
        )
        promise.setResult(TaskRunnerResults.SUCCESS)
      }
      catch (e: Exception) {
        // An exception with a null message is logged as "Unknown error".
        buildView.logErrorToBuildOutput(buildId, e.message ?: "Unknown error")
        buildProgress?.fail()
        listener?.buildCompleted(
          ProjectSystemBuildManager.BuildResult(buildMode, ProjectSystemBuildManager.BuildStatus.FAILED)
        )
        promise.setError(e)
      }
    }
  }

  private fun findLightbuildSdkPath(projectSystem: LightbuildProjectSystem?): File? {
    // The IDE-wide SDK path wins over the synced SDK home; null only when neither is available.
    val androidSdkPath = IdeSdks.getInstance().androidSdkPath ?: projectSystem?.syncInfo?.sdkInfo?.homePath ?: return null
    // For an SDK at /sdk this yields /sdk/build/lightbuild; the directory is not checked for
    // existence.
    return androidSdkPath.toPath().resolve("build").resolve("lightbuild").toFile()
  }

  private fun createLumeAndroidCli(projectBasePath: String, lightbuildSdkPath: File, downloader: LightbuildSdkManagerDownloader): LumeAndroidCli =
    LumeAndroidCli(File(projectBasePath), lightbuildSdkPath, downloader, CallerId.IDE)

}
