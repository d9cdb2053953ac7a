/*
 * Checks which Gradle runs JourneysGradleTaskManager gives an init script. A script named
 * "applyJourneysPlugin" is expected only when both feature flags are on and the execution settings
 * carry JOURNEYS_RUN_CONFIG_USER_KEY. The local run() builds fresh GradleExecutionSettings for
 * each call, so no init script carries over from an earlier call. The same test then checks the
 * extra repository URL and the arguments in the script.
 */
package com.android.studio.ml.journeys.gradle

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.jetbrains.plugins.gradle.service.task.GradleTaskManagerExtension
import org.jetbrains.plugins.gradle.settings.GradleExecutionSettings
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class JourneysGradleTaskManagerTest {
  /**
   * Builds "studio.flags.journeys.with.gemini.execution" and "...auto.gradle.configuration"; the
   * test sets both to "true" together.
   */
  private val flags = listOf("execution", "auto.gradle.configuration").map { "studio.flags.journeys.with.gemini.$it" }

  @AfterEach
  fun clearFlags() = (flags + "studio.flags.journeys.with.gemini.auto.gradle.configuration.extra.repository.url").forEach { System.clearProperty(it) }

  @Test
  fun `a Journeys run gets the engine's init script with the extra repository, other runs and a turned-off feature nothing`() {
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("journeys").toString())!!
    val manager = GradleTaskManagerExtension.EP_NAME.extensionList.single { it is JourneysGradleTaskManager }
    fun run(journeys: Boolean) = GradleExecutionSettings().also { settings ->
      if (journeys) settings.putUserData(JOURNEYS_RUN_CONFIG_USER_KEY, true)
      // The listener argument is null; only the initScripts and arguments left in the settings are
      // checked.
      manager.configureTasks(project.basePath!!, ExternalSystemTaskId.create("GRADLE", ExternalSystemTaskType.EXECUTE_TASK, project), settings, null)
    }

    // Flags still off, so even a run marked as a Journeys run gets no init script.
    assertEquals(emptyMap(), run(journeys = true).initScripts)
    flags.forEach { System.setProperty(it, "true") }
    System.setProperty("studio.flags.journeys.with.gemini.auto.gradle.configuration.extra.repository.url", "http://127.0.0.1:8399/repo")
    // Flags on, but the settings lack the Journeys key, so no init script is added.
    assertEquals(emptyMap(), run(journeys = false).initScripts)

    val settings = run(journeys = true)
    val script = settings.initScripts.getValue("applyJourneysPlugin")
    // The script pins repositories to settings level. The next check shows the extra URL written
    // with allowInsecureProtocol, which the plain-http address needs in Gradle.
    assertTrue("repositoriesMode = RepositoriesMode.FAIL_ON_PROJECT_REPOS" in script, script)
    assertTrue("url = uri(\"http://127.0.0.1:8399/repo\")\n    allowInsecureProtocol = true" in script, script)
    // No one is signed in, so no access token is passed.
    assertEquals(emptyList(), settings.arguments)
  }
}
