package com.android.studio.ml.gradle.buildsystem

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class GradleToolsTest {
  private fun gradleProject(appBuildFile: String): Path {
    val root = Files.createTempDirectory("MyApp")
    root.resolve("settings.gradle.kts").writeText("rootProject.name = \"MyApp\"\ninclude(\":app\", \":lib\")\n")
    root.resolve("build.gradle.kts").writeText("plugins {\n  id(\"com.android.application\") version \"8.5.0\" apply false\n}\n")
    root.resolve("app").createDirectories().resolve("build.gradle.kts").writeText(appBuildFile)
    root.resolve("lib").createDirectories().resolve("build.gradle.kts").writeText("plugins {\n  `java-library`\n}\n")
    return root
  }

  private suspend fun <T> Tool<T>.call(project: com.intellij.openapi.project.Project, args: T): Response =
    createHandler(ToolContext(project), args).handle()

  @Test
  fun `the Gradle tools answer a module's build file and its assemble task from the synced project`() = runBlocking {
    val root = gradleProject("plugins {\n  id(\"com.android.application\")\n}\nandroid {\n  buildTypes {\n    create(\"staging\") {}\n  }\n}\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(root.toString())!!

    assertEquals(root.resolve("app/build.gradle.kts").toString(), GetBuildFileLocation().call(project, ProjectCoordinate(":app")).text())
    assertEquals(":app:assembleDebug", GetAssembleTaskForArtifact().call(project, ArtifactCoordinate(":app", "main")).text())
    assertEquals(":app:assembleDebugUnitTest", GetAssembleTaskForArtifact().call(project, ArtifactCoordinate(":app", "unitTest")).text())
    assertEquals(":lib:assemble", GetAssembleTaskForArtifact().call(project, ArtifactCoordinate(":lib", "main")).text())
    assertEquals("Failed to find artifact 'androidTest' for gradle project :lib",
      GetAssembleTaskForArtifact().call(project, ArtifactCoordinate(":lib", "androidTest")).text())
    assertEquals("Failed to find module for gradle project :feature", GetBuildFileLocation().call(project, ProjectCoordinate(":feature")).text())
  }

  @Test
  fun `a build file that does not parse fails the sync, and the tools say so`() = runBlocking {
    val project = ProjectManager.getInstance().loadAndOpenProject(gradleProject("plugins {\n  id(\"com.android.application\"\n}\n").toString())!!

    assertEquals("Last Gradle Sync failed, provided information might be incomplete or out of date.\nNo modules found",
      GetAssembleTaskForArtifact().call(project, ArtifactCoordinate(":app", "main")).text())
  }
}
