/*
 * Opens a file with a type error and waits up to a minute for clangd's diagnostics to reach the
 * IDE's LSP diagnostics map; the test is skipped when /usr/bin/clangd-19 is not executable.
 */
package com.android.altlang.clangd.lsp

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.lsp.api.LspServerManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.assertTrue
import org.eclipse.lsp4j.DiagnosticSeverity
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Opening a C++ file starts the bundled clangd through the LSP provider, and clangd's error reaches the IDE. */
class ClangdDiagnosticsTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `clangd reports the deliberate error of an opened file`() {
    assumeTrue(Files.isExecutable(Path.of("/usr/bin/clangd-19")), "clangd is installed by .ci/run")
    val source = dir.resolve("broken.cpp").apply { writeText("int main() {\n  int answer = \"forty-two\";\n  return answer;\n}\n") }
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
    // Opening the file in an editor is what starts clangd through the LSP provider.
    FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().findFileByNioFile(source)!!, true)

    val uri = source.toUri().toString()
    val diagnostics = LspServerManager.getInstance(project).diagnostics
    val deadline = System.currentTimeMillis() + 60_000
    // Keys are URIs, compared as paths so that differences in URI spelling do not hide the file;
    // the map is polled every 100 ms.
    while (diagnostics.keys.none { Path.of(java.net.URI(it)) == source } && System.currentTimeMillis() < deadline) Thread.sleep(100)
    val published = diagnostics.entries.firstOrNull { Path.of(java.net.URI(it.key)) == source }?.value?.diagnostics.orEmpty()
    assertTrue(published.any { it.severity == DiagnosticSeverity.Error && it.range.start.line == 1 }, "diagnostics of $uri: $published")
    ProjectManager.getInstance().closeProject(project)
  }
}
