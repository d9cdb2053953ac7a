/*
 * Tests dependency upgrades at two levels: the refactoring tool's handler editing a Kotlin DSL
 * build file and a version catalog, and the version choice made by chooseUpgrade. The handler gets
 * its analysis from the ToolContext's custom data under REFACTORING_CONTINUATION_KEY, so that data
 * is put in before createHandler is called. handle then waits until the user's choice arrives
 * through onLibraryGroupSelected and onAcceptOrDecline.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdaterState
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class UpdateDependenciesTest {
  /**
   * Lays out one Maven-style directory per group:name, with the group's dots turned into
   * separators, each holding a maven-metadata.xml that lists versions in the given order; for
   * example, com.example:lib-a becomes com/example/lib-a.
   */
  private fun repository(vararg artifacts: Pair<String, List<String>>): Path {
    val repo = Files.createTempDirectory("repo")
    for ((artifact, versions) in artifacts) {
      // Each key is written as group:name; only the first two parts are used.
      val (group, name) = artifact.split(":")
      repo.resolve("${group.replace('.', '/')}/$name").createDirectories().resolve("maven-metadata.xml").writeText(
        "<metadata><groupId>$group</groupId><artifactId>$name</artifactId><versioning><versions>" +
          versions.joinToString("") { "<version>$it</version>" } + "</versions></versioning></metadata>")
    }
    return repo
  }

  @Test
  fun `the refactoring tool upgrades the chosen dependencies of the build files once the user accepts`() = runBlocking {
    val repo = repository(
      "com.example:lib-a" to listOf("1.0.0", "1.1.0", "1.2.0-alpha01"),
      "com.example:lib-b" to listOf("2.0.0-beta01", "2.0.0-rc01", "2.0.0"),
      "androidx.core:core-ktx" to listOf("1.1.0", "1.2.0"),
      "com.example:lib-c" to listOf("1.0.0", "1.1.0"),
    )
    val root = Files.createTempDirectory("MyApp")
    root.resolve("settings.gradle.kts").writeText("dependencyResolutionManagement {\n  repositories {\n    maven { url = uri(\"${repo.toUri()}\") }\n  }\n}\ninclude(\":app\")\n")
    val appBuild = root.resolve("app").createDirectories().resolve("build.gradle.kts")
    // lib-a and lib-b are pinned directly, while core goes through the catalog alias libs.core, so
    // both kinds of declaration are covered.
    appBuild.writeText("dependencies {\n  implementation(\"com.example:lib-a:1.0.0\")\n  implementation(\"com.example:lib-b:2.0.0-beta01\")\n  implementation(libs.core)\n}\n")
    val catalog = root.resolve("gradle").createDirectories().resolve("libs.versions.toml")
    // With Windows line breaks.
    catalog.writeText("[versions]\r\ncore = \"1.1.0\"\r\n\r\n[libraries]\r\ncore = { module = \"androidx.core:core-ktx\", version.ref = \"core\" }\r\n" +
      "lib-c = { module = \"com.example:lib-c\", version = \"1.0.0\" }\r\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(root.toString())!!

    val context = ToolContext(project, InvocationContext.create(project, "upgrade"))
    context.customContext.putUserData(UpdateDepsRefactoringTool.REFACTORING_CONTINUATION_KEY, UpdateDependenciesProcessor.analyze(project))
    val handler = UpdateDepsRefactoringTool().createHandler(context, NoArgs) as UpdateDepsRefactoringTool.UpdateDepsRefactoringToolHandler
    // handle suspends until the user answers, so it runs in async while the test waits for the
    // offer and answers it.
    val response = async { handler.handle() }
    val offered = handler.state.first { it is DependencyUpdaterState.OfferedUpgrades } as DependencyUpdaterState.OfferedUpgrades
    // Upgrades come in groups with nested entries, so each group is flattened with its children to
    // list all four. lib-a stops at 1.1.0 and skips the alpha, and lib-b goes from a beta to the
    // stable 2.0.0.
    assertEquals(listOf("androidx.core:core-ktx 1.1.0 -> 1.2.0", "com.example:lib-a 1.0.0 -> 1.1.0", "com.example:lib-b 2.0.0-beta01 -> 2.0.0",
      "com.example:lib-c 1.0.0 -> 1.1.0"),
      offered.includedUpgrades.flatMap { listOf(it) + it.includedUpgrades }.map { "${it.artifact} ${it.fromVersion} -> ${it.toVersion}" }.sorted())
    // Deselecting the androidx group is why the catalog's core version stays at 1.1.0 below.
    handler.onLibraryGroupSelected(offered.includedUpgrades.single { it.artifact.startsWith("androidx") }, false)
    handler.onAcceptOrDecline(true)

    val result = response.await()
    assertEquals(Response.ToolExecutionStatus.OK, result.executionStatus)
    // The status string is serialized, so it is read back to check that exactly the three selected
    // artifacts were upgraded.
    assertEquals(setOf("com.example:lib-a", "com.example:lib-b", "com.example:lib-c"),
      (UpgradeStatusSerializer.deserialize(result.status!!) as DependencyUpdaterState.UpgradeResult.Upgraded).upgrades.keys)
    assertEquals("dependencies {\n  implementation(\"com.example:lib-a:1.1.0\")\n  implementation(\"com.example:lib-b:2.0.0\")\n  implementation(libs.core)\n}\n", appBuild.readText())
    assertTrue("core = \"1.1.0\"" in catalog.readText())
    // The rewritten lib-c entry keeps its Windows line breaks on both sides.
    assertTrue("\r\nlib-c = { module = \"com.example:lib-c\", version = \"1.1.0\" }\r\n" in catalog.readText())
    // The recorded changes cover both edited files and nothing else.
    assertEquals(setOf(appBuild.toString(), catalog.toString()), context.changes!!.map { it.file.path }.toSet())
  }

  @Test
  fun `an upgrade goes to the newest newer version, stable unless the current one is a preview`() {
    // 1.10.0 beats 1.9.1 by numeric comparison, 1.2.0 is older, and 1.11.0-alpha01 is skipped
    // because the current 1.9.0 is stable.
    assertEquals("1.10.0", UpdateDependenciesProcessor.chooseUpgrade("1.9.0", listOf("1.2.0", "1.10.0", "1.9.1", "1.11.0-alpha01")))
    // From a beta, previews are allowed: rc01 ranks above beta02 and alpha09, so it is chosen.
    assertEquals("2.0.0-rc01", UpdateDependenciesProcessor.chooseUpgrade("2.0.0-beta01", listOf("2.0.0-alpha09", "2.0.0-rc01", "2.0.0-beta02")))
    // Nothing stable is newer than 3.0.0, and SNAPSHOT is not taken, so there is no upgrade.
    assertEquals(null, UpdateDependenciesProcessor.chooseUpgrade("3.0.0", listOf("2.9.0", "3.0.0", "3.1.0-SNAPSHOT")))
  }
}
