/*
 * Checks the Gradle tools against a temporary project that the IDE has opened and synced, either
 * by calling a tool's handler directly or by letting an agent pick tools by name, with a local
 * ModelServer behind the chat model. gradleProject lays out a root with an app and a lib module.
 * Each test then changes the app build file, the settings or the sources before opening the
 * project, because the tools answer from what was synced. The call helper goes from a tool and its
 * arguments to a Response through createHandler and handle.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.backends.local.LocalChatModelProvider
import com.android.studio.ml.gradle.VersionLookupArgs
import com.android.studio.ml.gradle.VersionLookupTool
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.Test

class GradleToolsTest {
  /**
   * Writes settings that include :app and :lib, a root build that declares the Android application
   * plugin without applying it, a plain java-library build for lib, and the caller's text as the
   * app build file. It returns the root so callers can add files before the project is loaded.
   */
  private fun gradleProject(appBuildFile: String): Path {
    val root = Files.createTempDirectory("MyApp")
    root.resolve("settings.gradle.kts").writeText("rootProject.name = \"MyApp\"\ninclude(\":app\", \":lib\")\n")
    root.resolve("build.gradle.kts").writeText("plugins {\n  id(\"com.android.application\") version \"8.5.0\" apply false\n}\n")
    root.resolve("app").createDirectories().resolve("build.gradle.kts").writeText(appBuildFile)
    root.resolve("lib").createDirectories().resolve("build.gradle.kts").writeText("plugins {\n  `java-library`\n}\n")
    return root
  }

  /**
   * Makes a fresh handler from a ToolContext for each call, so a test reaches any tool without an
   * agent.
   */
  private suspend fun <T> Tool<T>.call(project: com.intellij.openapi.project.Project, args: T): Response =
    createHandler(ToolContext(project), args).handle()

  @Test
  fun `the Gradle tools answer a module's build file and its assemble task from the synced project`() = runBlocking {
    // A staging build type is declared next to the defaults, and the expected task is still
    // assembleDebug, so the test pins the variant that the tool picks when there is more than one
    // build type.
    val root = gradleProject("plugins {\n  id(\"com.android.application\")\n}\nandroid {\n  buildTypes {\n    create(\"staging\") {}\n  }\n}\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(root.toString())!!

    assertEquals(root.resolve("app/build.gradle.kts").toString(), GetBuildFileLocation().call(project, ProjectCoordinate(":app")).text())
    assertEquals(":app:assembleDebug", GetAssembleTaskForArtifact().call(project, ArtifactCoordinate(":app", "main")).text())
    // On the Android module, the unitTest artifact maps to the debug variant's unit test assemble
    // task.
    assertEquals(":app:assembleDebugUnitTest", GetAssembleTaskForArtifact().call(project, ArtifactCoordinate(":app", "unitTest")).text())
    // The java-library module has no variants, so its main artifact maps to the plain assemble
    // task.
    assertEquals(":lib:assemble", GetAssembleTaskForArtifact().call(project, ArtifactCoordinate(":lib", "main")).text())
    // A java-library module has no androidTest artifact, so the tool answers with a failure
    // message instead of a task.
    assertEquals("Failed to find artifact 'androidTest' for gradle project :lib",
      GetAssembleTaskForArtifact().call(project, ArtifactCoordinate(":lib", "androidTest")).text())
    // :feature is not included in these settings, so no module exists for it.
    assertEquals("Failed to find module for gradle project :feature", GetBuildFileLocation().call(project, ProjectCoordinate(":feature")).text())
  }

  @Test
  fun `the registered Gradle tools provider gives an agent the build file location, assemble task, assemble-all and release notes tools of a Gradle project`() = runBlocking {
    val root = gradleProject("plugins {\n  id(\"com.android.application\")\n}\n")
    // Points the IDE config at a new temporary directory before provider state is saved below.
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    // Port 0 lets the server bind any free port, which is then read back through server.port.
    ModelServer(port = 0, chunkDelayMillis = 0).use { server ->
      val project = ProjectManager.getInstance().loadAndOpenProject(root.toString())!!
      // Registers a local provider at the server's port so that the model lookup on the next line
      // can resolve the provider name and model id; the non-null assertion fails the test if the
      // lookup does not.
      ModelDataStateManager.saveState(
        listOf(ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())))
      )
      val model = ChatModelProvider.model(LocalChatModelProvider.NAME, "Local stand-in/${ModelServer.MODEL_ID}")!!
      // Sends the query as one user message to an agent that holds every tool the provider offers
      // for this project, and collects the whole content flow. Each query spells out a tool name
      // and its JSON arguments.
      suspend fun ask(query: String): List<Content> {
        val prompt = buildPrompt(project) { userMessage { text(query, emptyList()) } }
        return LlmAgent(tools = ToolsProvider.getTools(project)).run(InvocationContext.create(project, "gradle"), model, prompt).toList()
      }
      // single() fails unless the run held exactly one function call response, so each query must
      // lead to exactly one tool call.
      fun List<Content>.toolAnswer() = filterIsInstance<Content.FunctionCallResponse>().single().response

      assertEquals(root.resolve("app/build.gradle.kts").toString(), ask("""get_build_file_location {"subproject_path": ":app"}""").toolAnswer())
      assertEquals(":app:assembleDebug", ask("""get_assemble_task_for_artifact {"subproject_path": ":app", "artifact_name": "main"}""").toolAnswer())
      // The assemble-all tool runs a build, so its answer is the same success text the build
      // handler gives.
      assertEquals("Build finished successfully.", ask("gradle_assemble_all {}").toolAnswer())
      assertEquals("No release notes found for com.example:lib",
        ask("""release_notes {"group": "com.example", "artifact": "lib", "fromVersion": "1.0.0", "targetVersion": "1.2.0"}""").toolAnswer())
    }

    // A project that is not a Gradle build gets none of the Gradle tools.
    val plain = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("Plain").toString())!!
    // read_file stays while the Gradle tools are gone, so the provider chooses tools by project
    // instead of dropping them all.
    val names = ToolsProvider.getTools(plain).map { it.name }
    assertTrue("read_file" in names && "get_build_file_location" !in names && "gradle_sync" !in names, names.toString())
  }

  @Test
  fun `a file's artifact leads to the sub-project's test artifacts and their tasks`() = runBlocking {
    val root = gradleProject("plugins {\n  id(\"com.android.application\")\n}\n")
    val screen = root.resolve("app/src/main/kotlin/com/example/Screen.kt").apply { parent.createDirectories(); writeText("package com.example\n") }
    val screenTest = root.resolve("app/src/test/java/com/example/ScreenTest.kt").apply { parent.createDirectories(); writeText("package com.example\n") }
    val util = root.resolve("lib/src/main/java/com/example/Util.java").apply { parent.createDirectories(); writeText("package com.example;\n") }
    val project = ProjectManager.getInstance().loadAndOpenProject(root.toString())!!
    // Strips every whitespace character so the JSON answer compares without depending on how it is
    // formatted.
    suspend fun artifactOf(file: Path) = GetGradleArtifactFromFile().call(project, AbsolutePath(file.toString())).text().replace(Regex("\\s+"), "")

    // The file under app/src/main/kotlin maps to the app's main artifact with kotlin sources; a
    // test/java path maps to unitTest with java sources.
    assertEquals("""{"subproject_path":":app","artifact_name":"main","sources":"kotlin"}""", artifactOf(screen))
    assertEquals("""{"subproject_path":":app","artifact_name":"unitTest","sources":"java"}""", artifactOf(screenTest))
    assertEquals("""{"subproject_path":":lib","artifact_name":"main","sources":"java"}""", artifactOf(util))
    // A temporary file outside the project root belongs to no module.
    assertEquals("File not in project", GetGradleArtifactFromFile().call(project, AbsolutePath(Files.createTempFile("Elsewhere", ".kt").toString())).text())

    val folders = GetSourceFoldersForArtifact().call(project, ArtifactCoordinate(":app", "main")).text()
    // Source folders are listed as quoted file URIs, so the check builds the URI of the folder
    // that holds Screen.kt.
    assertTrue("\"${root.resolve("app/src/main/kotlin").toFile().toURI()}\"" in folders, folders)

    val tests = GetTestArtifacts().call(project, ProjectCoordinate(":app")).text().replace(Regex("\\s+"), "")
    // The app module lists unitTest before androidTest.
    assertEquals("""[{"subproject_path":":app","artifact_name":"unitTest"},{"subproject_path":":app","artifact_name":"androidTest"}]""", tests)
    assertEquals(":app:testDebugUnitTest", GetTestTaskForArtifact().call(project, ArtifactCoordinate(":app", "unitTest")).text())
  }

  @Test
  fun `get_artifact_consumers names the projects whose build files depend on the artifact's project`() = runBlocking {
    // The app depends on :lib in the Kotlin DSL. The rewritten settings add :feature, whose Groovy
    // build.gradle takes :lib through api, so consumers are found in both DSLs and both
    // configurations.
    val root = gradleProject("plugins {\n  id(\"com.android.application\")\n}\ndependencies {\n  implementation(project(\":lib\"))\n}\n")
    root.resolve("settings.gradle.kts").writeText("include(\":app\", \":lib\", \":feature\")\n")
    root.resolve("feature").createDirectories().resolve("build.gradle")
      .writeText("plugins {\n  id 'java-library'\n}\ndependencies {\n  api project(':lib')\n}\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(root.toString())!!
    suspend fun consumers(path: String) = GetArtifactConsumers().call(project, ArtifactCoordinate(path, "main")).text().replace(Regex("\\s+"), "")

    // Consumers come back as the main artifacts of :app and then :feature.
    assertEquals("""[{"subproject_path":":app","artifact_name":"main"},{"subproject_path":":feature","artifact_name":"main"}]""", consumers(":lib"))
    // Nothing depends on :app, so the answer is an empty JSON array.
    assertEquals("[]", consumers(":app"))
  }

  @Test
  fun `version_lookup answers the newest stable and newest versions the project's repositories publish`() = runBlocking {
    val repo = Files.createTempDirectory("repo")
    // The metadata lists 1.10.0 before 1.9.0 and adds a prerelease, so the answer below shows how
    // versions are ordered and filtered.
    repo.resolve("com/example/lib-a").createDirectories().resolve("maven-metadata.xml").writeText(
      "<metadata><versioning><versions><version>1.10.0</version><version>1.9.0</version><version>2.0.0-alpha01</version></versions></versioning></metadata>"
    )
    val root = gradleProject("plugins {\n  id(\"com.android.application\")\n}\n")
    // Declares the temporary directory as a Maven repository by file URI, which is where the
    // lookup reads versions.
    root.resolve("settings.gradle.kts").writeText("dependencyResolutionManagement { repositories { maven { url = uri(\"${repo.toUri()}\") } } }\ninclude(\":app\")\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(root.toString())!!
    // Taking the tool from the provider and casting it also checks that version_lookup is
    // registered for this project.
    val tool = ToolsProvider.getTools(project).single { it.name == "version_lookup" } as VersionLookupTool
    suspend fun lookup(artifact: String) = tool.createHandler(ToolContext(project), VersionLookupArgs("com.example", artifact)).handle()

    // Published versions are listed in numeric order, so 1.9.0 comes before 1.10.0, where plain
    // string order would swap them. 1.10.0 is the newest stable version and 2.0.0-alpha01 the
    // newest overall.
    assertEquals("com.example:lib-a: latest stable version 1.10.0, latest version 2.0.0-alpha01; published: 1.9.0, 1.10.0, 2.0.0-alpha01",
      lookup("lib-a").text())
    val missing = lookup("lib-b")
    assertEquals(Response.ToolExecutionStatus.ERROR_OCCURRED, missing.executionStatus)
    // An artifact with no metadata in the repository gives an error status, not an empty list.
    assertEquals("No versions of com.example:lib-b found in the project's repositories", missing.text())
  }

  @Test
  fun `a build file that does not parse fails the sync, and the tools say so`() = runBlocking {
    // The missing parenthesis makes the sync fail, so the tool's answer starts with a warning
    // about the failed sync and then reports no modules.
    val project = ProjectManager.getInstance().loadAndOpenProject(gradleProject("plugins {\n  id(\"com.android.application\"\n}\n").toString())!!

    assertEquals("Last Gradle Sync failed, provided information might be incomplete or out of date.\nNo modules found",
      GetAssembleTaskForArtifact().call(project, ArtifactCoordinate(":app", "main")).text())
  }
}
