/*
 * Builds a small Gradle project with two dependencies and a local Maven folder that offers a newer
 * version of each. It then opens the project and runs the dependency analysis. It feeds that
 * analysis to an UpdateDepsRefactoringTool handler. While handle() waits in a child coroutine, the
 * test draws DependencyUpdateToolCall off screen, unticks lib-b's box and clicks Update. The build
 * file must then show only lib-a upgraded.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.android.studio.ml.gradle.updatedeps.UpdateDependenciesProcessor
import com.android.studio.ml.gradle.updatedeps.UpdateDepsRefactoringTool
import com.android.tools.adtui.compose.StudioTheme
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdaterState
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test

/**
 * The dependency upgrade as the chat shows it (007 DependencyUpdateToolCall, drawn off screen): unticking a group's
 * box leaves it out, and Update writes the chosen versions into the build file.
 */
class DependencyUpdateChoiceTest {
  /**
   * Pre-order list of this node and every node below it.
   */
  private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

  private fun ImageComposeScene.nodes() = semanticsOwners.flatMap { it.unmergedRootSemanticsNode.all() }

  /**
   * Clicks the centre of the node's bounds, then renders so the result of the click is composed.
   */
  private fun ImageComposeScene.click(node: SemanticsNode) {
    val center = node.boundsInRoot.center
    sendPointerEvent(PointerEventType.Move, center)
    sendPointerEvent(PointerEventType.Press, center)
    sendPointerEvent(PointerEventType.Release, center)
    render()
  }

  /**
   * Clicks the first node with a text entry exactly equal to text; first throws
   * NoSuchElementException when there is none.
   */
  private fun ImageComposeScene.clickText(text: String) =
    click(nodes().first { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true })

  @Test
  fun `unticking a group leaves it out and Update writes the chosen upgrades`() = runBlocking {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    // Lays out a Maven-style repository: group com.example.a, artifact lib-a lives under
    // com/example/a/lib-a, and each metadata file lists one version, 1.1.0 for lib-a and 2.1.0 for
    // lib-b.
    val repo = Files.createTempDirectory("repo")
    for ((artifact, version) in listOf("com/example/a/lib-a" to "1.1.0", "com/example/b/lib-b" to "2.1.0")) {
      repo.resolve(artifact).createDirectories().resolve("maven-metadata.xml").writeText(
        "<metadata><versioning><versions><version>$version</version></versions></versioning></metadata>")
    }
    val root = Files.createTempDirectory("MyApp")
    // The settings file points dependency resolution at the local repository through its file URI
    // and includes the single :app module.
    root.resolve("settings.gradle.kts").writeText("dependencyResolutionManagement {\n  repositories {\n    maven { url = uri(\"${repo.toUri()}\") }\n  }\n}\ninclude(\":app\")\n")
    val appBuild = root.resolve("app").createDirectories().resolve("build.gradle.kts")
    // Starts both dependencies one version behind: lib-a at 1.0.0 against 1.1.0, lib-b at 2.0.0
    // against 2.1.0.
    appBuild.writeText("dependencies {\n  implementation(\"com.example.a:lib-a:1.0.0\")\n  implementation(\"com.example.b:lib-b:2.0.0\")\n}\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(root.toString())!!
    val context = ToolContext(project, InvocationContext.create(project, "upgrade"))
    // The analysis result is stored in the context's custom data under the tool's continuation key
    // before the handler is created from that context.
    context.customContext.putUserData(UpdateDepsRefactoringTool.REFACTORING_CONTINUATION_KEY, UpdateDependenciesProcessor.analyze(project))
    val handler = UpdateDepsRefactoringTool().createHandler(context, NoArgs) as UpdateDepsRefactoringTool.UpdateDepsRefactoringToolHandler

    withTimeout(60_000) {
      // handle() runs concurrently and does not finish before the user's choice, so the test
      // awaits its result only after clicking Update.
      val response = async { handler.handle() }
      // Waits until the handler offers its upgrades, which is when the choice UI has something to
      // show.
      val offered = handler.state.first { it is DependencyUpdaterState.OfferedUpgrades } as DependencyUpdaterState.OfferedUpgrades
      val scene = ImageComposeScene(700, 700, Density(1f)) { StudioTheme { DependencyUpdateToolCall(handler) } }
      try {
        scene.render()
        assertEquals(listOf("com.example.a:lib-a", "com.example.b:lib-b"), offered.upgrades.map { it.artifact }.sorted())
        // The box on the same line as lib-b's name.
        val name = scene.nodes().first { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "com.example.b:lib-b" } == true }
        // Every node with a ToggleableState is a candidate box; the one chosen is the box whose
        // vertical centre is nearest to the centre of lib-b's name, i.e. the box on lib-b's row.
        val boxes = scene.nodes().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        scene.click(boxes.minBy { kotlin.math.abs(it.boundsInRoot.center.y - name.boundsInRoot.center.y) })
        scene.clickText("Update")
      } finally {
        scene.close()
      }
      response.await()
    }
    // lib-a moves to 1.1.0 while the unticked lib-b stays at 2.0.0.
    assertEquals("dependencies {\n  implementation(\"com.example.a:lib-a:1.1.0\")\n  implementation(\"com.example.b:lib-b:2.0.0\")\n}\n", appBuild.readText())
  }
}
