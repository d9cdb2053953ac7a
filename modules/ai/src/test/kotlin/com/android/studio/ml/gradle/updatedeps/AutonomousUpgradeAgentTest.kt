/*
 * Runs AutonomousUpgradeAgent from start to end on a temporary project whose build file pins lib-a
 * at 1.0.0, while a file repository also publishes 1.1.0. A local ModelServer is behind the chat
 * model. The agent starts from UpdateDependenciesProcessor.analyze and calls the refactoring tool.
 * The test plays the user by accepting the offer through that tool's handler as the call goes by
 * in the content flow. Afterwards it checks the rewritten file, the one tool call, the reply text,
 * and that a fresh analysis rereads the build file from disk.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.backends.local.LocalChatModelProvider
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdater
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdaterState
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.InvocationContext
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.Test

class AutonomousUpgradeAgentTest {
  @Test
  fun `the upgrade agent upgrades the accepted dependency in the build file, then asks the model to verify the build, and offers it again once the file is set back on disk`() = runBlocking {
    val repo = Files.createTempDirectory("repo")
    repo.resolve("com/example/lib-a").createDirectories().resolve("maven-metadata.xml")
      .writeText("<metadata><versioning><versions><version>1.0.0</version><version>1.1.0</version></versions></versioning></metadata>")
    val root = Files.createTempDirectory("MyApp")
    root.resolve("settings.gradle.kts").writeText("dependencyResolutionManagement { repositories { maven { url = uri(\"${repo.toUri()}\") } } }\ninclude(\":app\")\n")
    val appBuild = root.resolve("app").createDirectories().resolve("build.gradle.kts")
    appBuild.writeText("plugins { id(\"com.android.application\") }\ndependencies { implementation(\"com.example:lib-a:1.0.0\") }\n")
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    ModelServer(port = 0, chunkDelayMillis = 0).use { server ->
      val project = ProjectManager.getInstance().loadAndOpenProject(root.toString())!!
      ModelDataStateManager.saveState(
        listOf(ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())))
      )
      val model = ChatModelProvider.model(LocalChatModelProvider.NAME, "Local stand-in/${ModelServer.MODEL_ID}")!!
      // The analysis is made before the run and handed to the agent, so it reflects the build file
      // as first written.
      val agent = AutonomousUpgradeAgent(UpdateDependenciesProcessor.analyze(project))
      val prompt = buildPrompt(project) { userMessage { text("Update dependencies", emptyList()) } }
      // onEach sees every content item as it streams; only a FunctionCall whose handler is a
      // DependencyUpdater is acted on.
      val contents = agent.run(InvocationContext.create(project, "upgrade"), model, prompt).onEach { content ->
        // The chat shows the offered upgrades; here the user accepts them.
        val updater = (content as? Content.FunctionCall)?.toolHandler as? DependencyUpdater ?: return@onEach
        // The accept is launched in a child coroutine that first waits for the OfferedUpgrades
        // state, so collection goes on while the handler prepares its offer; runBlocking waits for
        // this child before it returns.
        launch { updater.state.first { it is DependencyUpdaterState.OfferedUpgrades }; updater.onAcceptOrDecline(true) }
      }.toList()

      // Only the version in the coordinate changes; the rest of the file is byte for byte the
      // same.
      assertEquals("plugins { id(\"com.android.application\") }\ndependencies { implementation(\"com.example:lib-a:1.1.0\") }\n", appBuild.readText())
      // Exactly one tool call is made, and it is the refactoring tool.
      assertEquals(listOf("update_deps_refactoring"), contents.filterIsInstance<Content.FunctionCall>().map { it.name })
      // The reply arrives in pieces, so they are joined before the opening and the upgrade summary
      // are checked.
      val answer = contents.filterIsInstance<Content.TextContent>().joinToString("") { it.response }
      assertTrue(answer.startsWith("Updated project; now verifying if it builds.") && "I HAVE UPDATED THE FOLLOWING DEPENDENCIES" in answer, answer)

      // Another program sets the build file back while the IDE runs: the next analysis reads the file, not the stale document.
      appBuild.writeText(appBuild.readText().replace("1.1.0", "1.0.0"))
      // A second analysis after the file is set back must again offer 1.0.0 to 1.1.0.
      val again = UpdateDependenciesProcessor.analyze(project).libraryManager.getIncludedLibraries()
      assertEquals(listOf("com.example:lib-a 1.0.0 to 1.1.0"), again.map { "${it.artifact} ${it.fromVersion} to ${it.toVersion}" })
    }
  }
}
