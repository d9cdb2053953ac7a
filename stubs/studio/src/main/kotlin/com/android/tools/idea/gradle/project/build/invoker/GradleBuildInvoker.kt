// Stand-in for the IDE's GradleBuildInvoker, and for Gradle itself: runs the requested tasks over the project's build
// files. The registered Gradle task manager extensions configure the run first; a settings or build file that does not
// parse, or a task that no project has, fails the build (at the file's line, or naming the task); otherwise each task
// is run (it compiles nothing here) and the build succeeds; an application module's install task packages its APK (the
// manifest as text) and installs it on each device adb lists (push, then the device's `pm install`). Its events go to
// the Build window (BuildViewManager).
package com.android.tools.idea.gradle.project.build.invoker

import com.android.adblib.AdbSession
import com.android.adblib.DeviceSelector
import com.android.adblib.RemoteFileMode
import com.android.adblib.shellAsText
import com.android.adblib.syncSend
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
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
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
      /**
       * buildAction is ignored in this stub, unlike the IDE's builder, which keeps it on the
       * request it builds.
       */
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
      matches.forEach { (path, name) ->
        output("> Task ${if (path == ":") ":$name" else "$path:$name"}\n")
        if (name.startsWith("install")) {
          install(projects.first { it.gradlePath == path }, name.removePrefix("install").lowercase(), ::output)?.let { return fail(it, null) }
        }
      }
    }
    output("\nBUILD SUCCESSFUL\n")
    view.onEvent(id, FinishBuildEventImpl(id, null, System.currentTimeMillis(), "successful", SuccessResultImpl()))
    return true
  }

  /** Packages [info]'s APK of [buildType] and installs it on each device adb lists; the failure's message, or null. */
  private fun install(info: GradleProjectFiles.Info, buildType: String, output: (String) -> Unit): String? {
    val manifestFile = File(info.dir, "src/main/AndroidManifest.xml")
    if (!manifestFile.isFile) return "No manifest: ${manifestFile.path}"
    val buildText = info.buildFile?.readText().orEmpty()
    val id = listOf("applicationId", "namespace").firstNotNullOfOrNull { Regex("""\b$it\s*=?\s*["']([\w.]+)["']""").find(buildText)?.groupValues?.get(1) }
    var manifest = manifestFile.readText()
    if (id != null && !Regex("""<manifest\b[^>]*\spackage=""").containsMatchIn(manifest)) manifest = manifest.replaceFirst("<manifest", "<manifest package=\"$id\"")
    if (buildType == "debug" && !manifest.contains("android:debuggable")) manifest = manifest.replaceFirst("<application", "<application android:debuggable=\"true\"")
    val apk = File(info.dir, "build/outputs/apk/$buildType/${info.dir.name}-$buildType.apk").apply { parentFile.mkdirs() }
    ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")); it.write(manifest.toByteArray()) }
    // This build's own adb connection, on the adb ports of the settings.
    val scope = CoroutineScope(Dispatchers.IO)
    try {
      val session = AdbSession.fromSettings(scope).apply { awaitFirstPoll(3000) }
      val serials = session.connectedDevices.value.map { it.deviceInfoFlow.value.serialNumber }
      if (serials.isEmpty()) return "No connected devices to install ${apk.name} on."
      for (serial in serials) {
        output("Installing APK '${apk.name}' on '$serial'\n")
        val device = DeviceSelector.fromSerialNumber(serial)
        val remote = "/data/local/tmp/${apk.name}"
        val result = runBlocking {
          session.deviceServices.syncSend(device, apk.toPath(), remote, RemoteFileMode.DEFAULT)
          session.deviceServices.shellAsText(device, "pm install -r $remote")
        }
        if (result.exitCode != 0) return "Installing ${apk.name} on '$serial' failed: ${(result.stderr + result.stdout).trim()}"
        output(result.stdout)
      }
      output("Installed on ${serials.size} device(s).\n")
      return null
    } finally {
      scope.cancel()
    }
  }

  companion object {
    /**
     * This stub makes a new invoker on each call, unlike the IDE, which returns the project's
     * GradleBuildInvoker service.
     */
    @JvmStatic fun getInstance(project: Project): GradleBuildInvoker = GradleBuildInvoker(project)
  }
}
