/*
 * Builds a one-module Gradle project in a temporary directory, opens it in the IDE, and runs
 * GradleBuildHandler against it three times, checking the response text and status each time. The
 * local build helper makes a fresh handler for every call, so each build sees the build files as
 * they are on disk at that moment. The last case rewrites the app build file first, so the three
 * calls must run in this order.
 */
package com.android.studio.ml.gradle.buildsystem

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.build.BuildViewManager
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class GradleBuildHandlerTest {
  @Test
  fun `a Gradle build runs the requested tasks over the build files, and fails on an unknown task or a build file that does not parse`() = runBlocking {
    val root = Files.createTempDirectory("MyApp")
    root.resolve("settings.gradle.kts").writeText("include(\":app\")\n")
    val appBuild = root.resolve("app").createDirectories().resolve("build.gradle.kts")
    appBuild.writeText("plugins {\n  id(\"com.android.application\")\n}\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(root.toString())!!
    // Wraps the varargs into the list the handler takes and returns its Response, so each check
    // reads as one call with its task names.
    suspend fun build(vararg tasks: String): Response = GradleBuildHandler(ToolContext(project), tasks.toList()).handle()

    val built = build(":app:assembleDebug")
    assertEquals("Build finished successfully." to Response.ToolExecutionStatus.BUILD_FINISHED_SUCCESSFULLY, built.text() to built.executionStatus)
    // Success alone does not prove that the task ran, so the build view's output must also contain
    // the requested task's line.
    assertTrue("> Task :app:assembleDebug" in project.getService(BuildViewManager::class.java).lines)

    val unknown = build("assembleNightly")
    assertEquals(Response.ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS, unknown.executionStatus)
    // An unqualified task name is looked up in the root project, and the expected error names it
    // by the temporary directory's name.
    assertEquals("Task 'assembleNightly' not found in root project '${root.fileName}'.\n\nBuild finished with errors.", unknown.text())

    appBuild.writeText("plugins {\n  id(\"com.android.application\"\n}\n")
    val broken = build(":app:assembleDebug")
    assertEquals(Response.ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS, broken.executionStatus)
    assertTrue(broken.text().startsWith("In $appBuild, at line 2:\nERROR: Could not parse app/build.gradle.kts: '}' does not close '('"), broken.text())
  }
}
