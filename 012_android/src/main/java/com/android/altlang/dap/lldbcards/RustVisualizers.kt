package com.android.altlang.dap.lldbcards

import com.android.altlang.dap.lldbkit.LldbCommandLine
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.util.ExecUtil
import com.intellij.openapi.application.PathManager
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Generates a small Python module for LLDB that imports the Rust toolchain's
 * lldb_lookup.py and sources its lldb_commands.
 *
 * The script paths are taken from the sysroot that `rustc --print sysroot`
 * reports.
 */
internal object RustVisualizers {
  /**
   * Returns the path of the primer script, creating or updating the file if
   * its previous contents differ. Throws [IllegalStateException] if `rustc`
   * or the toolchain's visualizer scripts cannot be found.
   */
  fun primerScript(): String {
    val etc = Path.of(rustSysroot(), "lib", "rustlib", "etc")
    check(Files.isRegularFile(etc.resolve("lldb_lookup.py")) && Files.isRegularFile(etc.resolve("lldb_commands"))) {
      "The Rust toolchain at ${etc.parent.parent.parent} ships no LLDB visualizer scripts (expected them under $etc)."
    }
    return writePrimer(CACHE_DIR, primerText(etc)).toString()
  }

  // Writes atomically and skips the write when the file already holds [text].
  internal fun writePrimer(dir: Path, text: String): Path {
    val primer = dir.resolve("rust_visualizers.py")
    val current = try {
      Files.readString(primer)
    } catch (e: IOException) {
      null
    }
    // A missing or unreadable file reads as null, so it is always rewritten; identical contents
    // skip the write entirely.
    if (current == text) return primer
    Files.createDirectories(dir)
    // Staging in the target directory keeps the atomic move on one file system, so readers never
    // see a half-written primer.
    val staged = Files.createTempFile(dir, "rust_visualizers", ".py.tmp")
    try {
      Files.writeString(staged, text)
      Files.move(staged, primer, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } finally {
      // After a successful move the staged file is gone; this only cleans up after a failed write
      // or move.
      Files.deleteIfExists(staged)
    }
    return primer
  }

  fun primerText(etc: Path): String = primerText(etc.toString())

  fun primerText(etc: String): String {
    // For example, "C:\rust\etc\" becomes "C:/rust/etc", so the joined script paths use one
    // separator.
    val directory = etc.replace('\\', '/').trimEnd('/')
    val lookup = lldbQuotedInPythonSingleQuotes("$directory/lldb_lookup.py")
    val commands = lldbQuotedInPythonSingleQuotes("$directory/lldb_commands")
    return """
      import lldb

      def __lldb_init_module(debugger, _dict):
          debugger.HandleCommand('command script import $lookup')
          debugger.HandleCommand('command source -s 1 $commands')
      """.trimIndent() + "\n"
  }

  // Quotes the path for LLDB, then escapes it for a Python single-quoted string.
  private fun lldbQuotedInPythonSingleQuotes(path: String): String =
    LldbCommandLine.quote(path).replace("\\", "\\\\").replace("'", "\\'")

  private fun rustSysroot(): String {
    val output = try {
      ExecUtil.execAndGetOutput(GeneralCommandLine("rustc", "--print", "sysroot"), RUSTC_TIMEOUT_MS)
    } catch (failure: ExecutionException) {
      throw IllegalStateException("Rust visualizers need `rustc` on PATH to locate the toolchain's LLDB scripts.", failure)
    }
    check(!output.isTimeout) { "`rustc --print sysroot` did not finish." }
    check(output.exitCode == 0) {
      // Uses stderr unless it is blank, then falls back to stdout.
      val detail = output.stderr.ifBlank(output::getStdout).trim()
      "`rustc --print sysroot` failed: $detail"
    }
    // Only the last line counts, so any earlier output lines are ignored; trimming first drops the
    // trailing newline.
    val sysroot = output.stdout.trim().lines().last().trim()
    check(sysroot.isNotEmpty() && Files.isDirectory(Path.of(sysroot))) {
      "`rustc --print sysroot` returned no directory: '$sysroot'"
    }
    return sysroot
  }

  private val CACHE_DIR: Path = PathManager.getSystemDir().resolve("dapij").resolve("lldb-cards")

  private const val RUSTC_TIMEOUT_MS = 30_000
}
