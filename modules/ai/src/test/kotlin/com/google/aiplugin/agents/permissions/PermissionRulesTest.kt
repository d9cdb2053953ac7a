/*
 * Checks the permission checker's decisions for file reads, file writes and shell commands,
 * building each request the way the tools do and asking context.permissions for the answer. Each
 * test instance opens a new temporary project holding a source file, a build script and a .env
 * file, and clears the saved permission states first, so every test starts from the defaults. A
 * test then changes one permission through updateState and checks how the same requests are
 * decided afterwards.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.permissions.FilePermission.FileOperation
import com.google.aiplugin.agents.permissions.FilePermissionState.Companion.addExcludedFiles
import com.google.aiplugin.agents.permissions.FilePermissionState.Companion.addIncludedFiles
import com.google.aiplugin.agents.tools.ReflectionUtil
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.write.ReplaceTextArgs
import com.intellij.openapi.project.ProjectManager
import java.io.File
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** The rules the agent's file and shell permissions decide by, through the checker as the tools ask it. */
class PermissionRulesTest {
  /**
   * toRealPath resolves symbolic links in the temporary path, so the project's base path and the
   * file paths built from projectDir are spelled the same way when the checker compares them.
   */
  private val projectDir = Files.createTempDirectory("project").toRealPath().also {
    it.resolve("src").createDirectories().resolve("Main.kt").writeText("fun main() {}\n")
    it.resolve("build.gradle.kts").writeText("")
    it.resolve(".env").writeText("TOKEN=1")
  }
  /**
   * The config and system folders point at new temporary folders before the project opens, and
   * idToState is cleared so that no state saved by an earlier test changes the decisions here.
   */
  private val context = run {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    PermissionSettings.getPermissionSettings().idToState.clear()
    ToolContext(ProjectManager.getInstance().loadAndOpenProject(projectDir.toString())!!)
  }

  /**
   * Builds the request with FilePermissionRequest.request, as the file tools do, and returns the
   * checker's decision for it.
   */
  private fun decide(file: File, operation: FileOperation) =
    context.permissions.getDecision(context, FilePermissionRequest.request(context, file, operation))

  /**
   * Asks about a shell command under the execute permission, parsed with sh rules and given the
   * project folder as its directory.
   */
  private fun decide(command: String) =
    context.permissions.getDecision(context, SharedPermissions.EXECUTE_PERMISSION.request(command, ShellDialect.SH, projectDir.toFile()))

  @Test
  fun `project files are read freely, written on leave, and an executable or sensitive file needs its own leave`() {
    val source = projectDir.resolve("src/Main.kt").toFile()
    assertEquals(PermissionDecision.APPROVED, decide(source, FileOperation.READ))
    assertEquals(PermissionDecision.ASK, decide(source, FileOperation.WRITE))
    // The .env file is asked about even for reading, unlike the source file above.
    assertEquals(PermissionDecision.ASK, decide(projectDir.resolve(".env").toFile(), FileOperation.READ))

    // Approving project writes makes the source write APPROVED, but the build script still asks,
    // so that grant does not reach it.
    context.permissions.updateState(SharedPermissions.WRITE_PROJECT_FILE_PERMISSION) { PermissionState.STATE_APPROVED }
    assertEquals(PermissionDecision.APPROVED, decide(source, FileOperation.WRITE))
    assertEquals(PermissionDecision.ASK, decide(projectDir.resolve("build.gradle.kts").toFile(), FileOperation.WRITE))
  }

  @Test
  fun `outside the project the most specific allowed or refused folder decides`() {
    val outside = Files.createTempDirectory("outside").toRealPath().toFile()
    val file = File(outside, "private/notes.txt")
    assertEquals(PermissionDecision.ASK, decide(file, FileOperation.READ))

    // Including the outside folder approves reads below it, while writes still ask, since only the
    // read permission was changed.
    context.permissions.updateState(SharedPermissions.READ_FILE_PERMISSION) { it.addIncludedFiles(listOf(outside)) }
    assertEquals(PermissionDecision.APPROVED, decide(file, FileOperation.READ))
    assertEquals(PermissionDecision.ASK, decide(file, FileOperation.WRITE))

    // The excluded private folder is deeper than the included one, so it decides for notes.txt,
    // which becomes DENIED, while other.txt directly under the included folder stays APPROVED.
    context.permissions.updateState(SharedPermissions.READ_FILE_PERMISSION) { it.addExcludedFiles(listOf(File(outside, "private"))) }
    assertEquals(PermissionDecision.DENIED, decide(file, FileOperation.READ))
    assertEquals(PermissionDecision.APPROVED, decide(File(outside, "other.txt"), FileOperation.READ))
  }

  @Test
  fun `a reading command on project files runs, others ask, and a refused command refuses every chain holding it`() {
    // Checked by type, so any Approved decision passes, not only the APPROVED constant compared
    // elsewhere.
    assertTrue(decide("ls src") is PermissionDecision.Approved)
    assertEquals(PermissionDecision.ASK, decide("rm -rf src"))
    // These ask although each starts with a reading program: a command substitution runs another
    // command, sort -o writes its output file, and git -c sets a config value such as the pager.
    assertEquals(PermissionDecision.ASK, decide("cat $(echo src/Main.kt)"))
    assertEquals(PermissionDecision.ASK, decide("sort -o src/Main.kt src/Main.kt"))
    assertEquals(PermissionDecision.ASK, decide("git -c core.pager=less log"))

    // Once rm is disallowed, every command line holding it is DENIED: alone, chained after an
    // approved ls, and run through sudo.
    context.permissions.updateState(SharedPermissions.EXECUTE_PERMISSION) { ExecutePermissionState.updateDisallowedCommands(it, listOf("rm")) }
    assertEquals(PermissionDecision.DENIED, decide("rm -rf src"))
    assertEquals(PermissionDecision.DENIED, decide("ls src && rm x"))
    assertEquals(PermissionDecision.DENIED, decide("sudo rm x"))
  }

  @Test
  fun `tool arguments are read from the model's JSON object, and a missing one is reported by name`() {
    // instantiateArgs matches the map's keys to the constructor parameters of ReplaceTextArgs by
    // name.
    val args = ReflectionUtil.instantiateArgs(ReplaceTextArgs::class, mapOf("absolutePath" to "/a", "oldText" to "x", "newText" to "y"))
    assertEquals(ReplaceTextArgs("/a", "x", "y"), args)

    val error = assertFailsWith<Exception> { ReflectionUtil.instantiateArgs(ReplaceTextArgs::class, mapOf("absolutePath" to "/a", "oldText" to "x")) }
    assertTrue("newText" in error.message.orEmpty(), error.message)
  }
}
