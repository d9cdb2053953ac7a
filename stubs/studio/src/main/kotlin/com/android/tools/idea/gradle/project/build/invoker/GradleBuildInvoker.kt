// Stand-in for the IDE's GradleBuildInvoker, and for Gradle itself: runs the requested tasks over the project's build
// files. The registered Gradle task manager extensions configure the run first; a settings or build file that does not
// parse, or a task that no project has, fails the build (at the file's line, or naming the task); otherwise each task
// is run (it builds nothing here) and the build succeeds. Its events go to the Build window (BuildViewManager).
package com.android.tools.idea.gradle.project.build.invoker

import com.android.tools.idea.gradle.project.sync.GradleProjectFiles
import com.android.tools.idea.gradle.project.sync.GradleSyncInvoker
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.intellij.build.BuildViewManager
import com.intellij.build.FileNavigatable
import com.intellij.build.FilePosition
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.impl.FailureImpl
import com.intellij.build.events.impl.FailureResultImpl
import com.intellij.build.events.impl.FileMessageEventImpl
import com.intellij.build.events.impl.FinishBuildEventImpl
import com.intellij.build.events.impl.OutputBuildEventImpl
import com.intellij.build.events.impl.SuccessResultImpl
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.project.Project
import java.io.File
import kotlin.concurrent.thread
import org.jetbrains.plugins.gradle.service.task.GradleTaskManagerExtension
import org.jetbrains.plugins.gradle.settings.GradleExecutionSettings

class GradleBuildInvoker private constructor(private val project: Project) {
  class Request private constructor(val project: Project, val rootProjectPath: File, val gradleTasks: List<String>, val commandLineArguments: List<String>) {
    val taskId: ExternalSystemTaskId = ExternalSystemTaskId.create("GRADLE", ExternalSystemTaskType.EXECUTE_TASK, project)

    class Builder(private val project: Project, private val rootProjectPath: File, private val gradleTasks: List<String>) {
      private var arguments: List<String> = emptyList()

      fun setCommandLineArguments(arguments: List<String>) = apply { this.arguments = arguments }

      fun build() = Request(project, rootProjectPath, gradleTasks, arguments)
    }

    companion object {
      @JvmStatic fun builder(project: Project, rootProjectPath: File, gradleTasks: List<String>, buildAction: Any?) = Builder(project, rootProjectPath, gradleTasks)
    }
  }

  /** The outcome of a run: whether it built. */
  class GradleInvocationResult(val isBuildSuccessful: Boolean)

  fun executeTasks(request: Request): ListenableFuture<GradleInvocationResult> {
    val future = SettableFuture.create<GradleInvocationResult>()
    thread(isDaemon = true, name = "Gradle ${request.gradleTasks}") { future.set(GradleInvocationResult(run(request))) }
    return future
  }

  private fun run(request: Request): Boolean {
    val view = project.getService(BuildViewManager::class.java)
    val id = request.taskId
    fun output(text: String) = view.onEvent(id, OutputBuildEventImpl(id, text, true))
    fun fail(message: String, position: FilePosition?): Boolean {
      if (position != null) view.onEvent(id, FileMessageEventImpl(id, MessageEvent.Kind.ERROR, "Gradle", message, null, position))
      else view.onEvent(id, OutputBuildEventImpl(id, "$message\n", false))
      view.onEvent(id, FinishBuildEventImpl(id, null, System.currentTimeMillis(), "failed",
        FailureResultImpl(listOf(FailureImpl(message, position?.let { FileNavigatable(project, it) })))))
      return false
    }
    val settings = GradleExecutionSettings().apply { request.commandLineArguments.forEach { withArgument(it) } }
    GradleTaskManagerExtension.EP_NAME.extensionList.forEach { it.configureTasks(request.rootProjectPath.path, id, settings, null) }
    output("> Configure project ${request.rootProjectPath.name}\n")
    val projects = try {
      GradleProjectFiles(request.rootProjectPath).read()
    } catch (e: IllegalStateException) {
      val (file, line) = (e.message ?: "").split(":").let { it[0] to (it.getOrNull(1)?.toIntOrNull() ?: 1) }
      val path = File(request.rootProjectPath, file).takeIf { it.isFile }
      return fail("Could not parse $file: ${e.message?.substringAfter(": ")}", path?.let { FilePosition(it, line - 1, 0) })
    }
    val tasks = projects.flatMap { info -> GradleSyncInvoker.getInstance().taskNames(info).map { info.gradlePath to it } }
    for (task in request.gradleTasks) {
      val matches = if (task.startsWith(":")) tasks.filter { (path, name) -> (if (path == ":") ":$name" else "$path:$name") == task }
        else tasks.filter { it.second == task }
      if (matches.isEmpty()) return fail("Task '$task' not found in root project '${request.rootProjectPath.name}'.", null)
      matches.forEach { (path, name) -> output("> Task ${if (path == ":") ":$name" else "$path:$name"}\n") }
    }
    output("\nBUILD SUCCESSFUL\n")
    view.onEvent(id, FinishBuildEventImpl(id, null, System.currentTimeMillis(), "successful", SuccessResultImpl()))
    return true
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): GradleBuildInvoker = GradleBuildInvoker(project)
  }
}
