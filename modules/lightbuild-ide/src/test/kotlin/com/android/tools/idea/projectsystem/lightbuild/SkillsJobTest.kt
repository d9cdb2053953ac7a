/*
 * Checks that LightbuildSkillsProvider, found among the SkillProvider extensions, reads SKILL.md
 * from the distribution folder under the SDK. While that folder is empty it offers no skill. Once
 * the file is written it offers one skill, with name and description taken from the front matter
 * and the body taken from the text after it.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.lightbuild.studiobot.LightbuildSkillsProvider
import com.android.tools.idea.sdk.IdeSdks
import com.google.studiobot.agentsdk.skills.SkillProvider
import com.intellij.openapi.project.ProjectManager
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** Job: the AI area asks a Lightbuild project for skills; the distribution's SKILL.md is its one skill. */
class SkillsJobTest {
  @Test
  fun `a Lightbuild project offers the SKILL md of its distribution dir, and no skill without it`() {
    val dir = Files.createTempDirectory("lightbuild-skills").toFile()
    val sdk = File(dir, "sdk")
    // The folder path matches the lume version 1.0.0 in the project file, and the folder starts
    // empty.
    val distribution = File(sdk, "build/lightbuild/1.0.0").apply { mkdirs() }
    IdeSdks.getInstance().setAndroidSdkPath(sdk)
    val project = File(dir, "demo")
    File(project, "app").mkdirs()
    File(project, "project.lightbuild.yaml").writeText("project:\n  name: demo\nlume:\n  version: 1.0.0\nmodules: [app]\n")
    File(project, "app/lightbuild.yaml").writeText("platform: android\ntype: application\nandroid:\n  namespace: com.example.app\n")
    val ideProject = ProjectManager.getInstance().loadAndOpenProject(project.path)!!
    val provider = SkillProvider.EP_NAME.extensionList.filterIsInstance<LightbuildSkillsProvider>().single()

    // Without SKILL.md the provider answers with an empty list rather than failing.
    assertEquals(emptyList(), runBlocking { provider.getSkills(ideProject) })

    // The front matter sits between the two --- lines. The body comes after them and is expected
    // back without its trailing newline.
    File(distribution, "SKILL.md").writeText("---\nname: lightbuild\ndescription: Builds Lightbuild projects.\n---\nRun the APK task.\n")
    val skill = runBlocking { provider.getSkills(ideProject) }.single()
    assertEquals("lightbuild", skill.frontmatter.name)
    assertEquals("Builds Lightbuild projects.", skill.frontmatter.description)
    assertEquals("Run the APK task.", skill.body)
    ProjectManager.getInstance().closeProject(ideProject)
    dir.deleteRecursively()
  }
}
