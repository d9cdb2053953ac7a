/*
 * Checks clangd's compile commands two ways: a NativeCompileCommand pushed through
 * ClangdSessionManager reaches the test session with compiler and flags kept and output arguments
 * dropped, a later push for the same file replacing the first; and a compile_commands.json entry's
 * command string is split the way a shell would.
 */
package com.android.altlang.clangd.lsp

import com.android.altlang.compdb.NativeCompileCommand
import com.intellij.openapi.project.ProjectManager
import java.io.File
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.io.path.writeText
import kotlin.test.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The compile command recorded for a file reaches clangd's compilation database as the file's effective argv. */
class ClangdCompileCommandsTest {
  @TempDir lateinit var dir: Path

  /**
   * Each command runs in the source's folder and ends with `-c <name> -o out.o`, so the test can
   * check that the output path is stripped.
   */
  private fun command(source: File, vararg flags: String) =
    NativeCompileCommand(source, source.name, File("/usr/bin/clang++"), flags.toList() + listOf("-c", source.name, "-o", "out.o"), source.parentFile, File(source.parentFile, "out.o"))

  @Test
  fun `a pushed command is sent with its flags, and a later command for the file replaces it`() {
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
    val manager = ClangdSessionManager.getInstance(project)
    val session = manager.startSessionForTests()
    val source = dir.resolve("a.cpp").toFile()

    manager.push(listOf(command(source, "-DANSWER=42", "-Iinclude")), resourceDir = null)
    val first = session.sentCommands.getValue(CxxFileKey.of(source.toPath()).path)
    assertEquals(dir.toString(), first.workingDirectory)
    assertEquals("/usr/bin/clang++", first.compilationCommand.first())
    assertEquals(listOf("-DANSWER=42", "-Iinclude"), first.compilationCommand.filter { it.startsWith("-D") || it.startsWith("-I") })
    assertFalse("out.o" in first.compilationCommand, "output arguments are not for the IDE: ${first.compilationCommand}")

    manager.push(listOf(command(source, "-DANSWER=43")), resourceDir = null)
    val second = session.sentCommands.getValue(CxxFileKey.of(source.toPath()).path)
    assertEquals(listOf("-DANSWER=43"), second.compilationCommand.filter { it.startsWith("-D") || it.startsWith("-I") })
    // Two sends for the one key: each push sends the file's command again rather than keeping the
    // first.
    assertEquals(2, session.sendCount(CxxFileKey.of(source.toPath()).path))
    ProjectManager.getInstance().closeProject(project)
  }

  @Test
  fun `a database entry's command string reaches clangd as the arguments the shell gives`() {
    val db = dir.resolve("compile_commands.json")
    // The raw string keeps `\\\"`, which JSON reads as `\"` and the shell as `"`, giving
    // `-DNAME="a"`; `-I'my include'` loses its quotes and keeps the space.
    db.writeText("""[{"directory": "$dir", "file": "a.cpp", "command": "clang++ -I'my include' -DNAME=\\\"a\\\" -c a.cpp"}]""")
    val key = CxxFileKey.of(dir.resolve("a.cpp"))
    val entry = ClangdCompDbPusher.readCompDbEntries(db, setOf(key)).getValue(key)
    assertEquals(listOf("clang++", "-Imy include", "-DNAME=\"a\"", "-c", "a.cpp"), entry.compilationCommand)
  }
}
