/*
 * Tests the render_compose_preview tool. gradleProject writes a root settings file, an app module
 * with a chosen plugin and Card.kt, then opens the project. renderTool looks the tool up from
 * ToolsProvider with its flag property set only during the lookup. render builds a
 * RenderToolHandler for a file and composable, runs handle, and reads renderStatus. Every case
 * goes through these three helpers and checks the returned Response and status.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.render.RenderStatus
import com.google.aiplugin.agents.tools.render.RenderToolHandler
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** The agents' `render_compose_preview` tool (offered by the registered compose preview tools provider behind its flag). */
class RenderComposePreviewToolTest {
  /**
   * widthDp = 200 and heightDp = 100 give the 200 by 100 image the first test expects; removing
   * the final "}\n" leaves CardPreview unclosed.
   */
  private val preview = "package demo\n\n@Preview(widthDp = 200, heightDp = 100)\n@Composable\nfun CardPreview() {\n  Text(text = \"Card\")\n}\n"

  /** A Gradle project whose `app` applies [plugin], with [source] as `app/src/main/java/demo/Card.kt`. */
  private fun gradleProject(source: String, plugin: String = "id(\"com.android.application\")"): Pair<Project, Path> {
    val root = Files.createTempDirectory("App")
    // The root settings include :app, so the module written next becomes part of the build.
    root.resolve("settings.gradle.kts").writeText("rootProject.name = \"App\"\ninclude(\":app\")\n")
    root.resolve("app").createDirectories().resolve("build.gradle.kts").writeText("plugins {\n  $plugin\n}\n")
    val file = root.resolve("app/src/main/java/demo").createDirectories().resolve("Card.kt")
    file.writeText(source)
    // loadAndOpenProject returns null if the project fails to open, and !! turns that into a test
    // failure.
    return ProjectManager.getInstance().loadAndOpenProject(root.toString())!! to file
  }

  private fun renderTool(project: Project): Tool<RenderComposePreviewArgs> {
    // The flag is needed only while the provider builds its list; finally clears it even if single
    // throws because the tool is missing or listed twice.
    System.setProperty("studio.flags.compose.preview.render.tool", "true")
    try {
      @Suppress("UNCHECKED_CAST")
      return ToolsProvider.getTools(project).single { it.name == "render_compose_preview" } as Tool<RenderComposePreviewArgs>
    } finally {
      System.clearProperty("studio.flags.compose.preview.render.tool")
    }
  }

  private fun render(project: Project, file: Path, composable: String): Pair<Response, RenderStatus> = runBlocking {
    // The cast gives access to renderStatus; the arguments are the file's absolute path and the
    // composable's name.
    val handler = renderTool(project).createHandler(ToolContext(project), RenderComposePreviewArgs(file.toString(), composable)) as RenderToolHandler
    // The status is read after handle returns, so it holds the final outcome of that render.
    handler.handle() to handler.renderStatus.value
  }

  @Test
  fun `an agent renders a preview of an Android module and gets its picture`() {
    val (project, file) = gradleProject(preview)
    val (response, status) = render(project, file, "CardPreview")
    // Package demo and file Card.kt give the Kotlin file class demo.CardKt, so the name is
    // demo.CardKt.CardPreview.
    assertEquals("Successfully rendered demo.CardKt.CardPreview", response.text())
    val image = (status as RenderStatus.Success).renderedImage!!
    assertEquals(200 to 100, image.width to image.height)
  }

  @Test
  fun `a file that does not compile, a module without the Android facet and a missing file are reported`() {
    // Dropping the last "}\n" leaves CardPreview without its closing brace, so Card.kt cannot
    // compile.
    val (broken, brokenFile) = gradleProject(preview.removeSuffix("}\n"))
    val (response, status) = render(broken, brokenFile, "CardPreview")
    // The compile failure appears both as the response's error and as the Fail status message.
    assertEquals("The file Card.kt failed to compile", response.error)
    assertEquals("The file Card.kt failed to compile", (status as RenderStatus.Fail).message)

    // java-library replaces the Android application plugin, so the app module is not an Android
    // module.
    val (jvm, jvmFile) = gradleProject(preview, plugin = "`java-library`")
    assertEquals("Failed to obtain RenderResult.", render(jvm, jvmFile, "CardPreview").first.error)

    // Gone.kt is never written; the existing project is reused because only the file lookup
    // matters here.
    assertEquals(Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND, render(jvm, jvmFile.resolveSibling("Gone.kt"), "CardPreview").first.executionStatus)
  }
}
