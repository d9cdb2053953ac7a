/*
 * Checks the C/C++ support end to end on a throwaway checkout. Each test writes a one-rule Ninja
 * build file and some sources under a temp folder and opens that folder as a project. It then
 * points AsfpCxxQuerySync at the checkout and lunch name and builds its index. The later checks
 * read from that index: the LSP diagnostics, the Show Compile Commands report, file states,
 * provisional header commands and banner text. configureProject comes first and ensureIndexFresh
 * second, and the tests rely on that order. The second test calls configureProject again to switch
 * the same sync to a checkout with no ninja file. It then reads the new index state and the banner
 * that goes with it.
 */
package com.android.tools.asfp.cxx

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.testFramework.LightVirtualFile
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.DiagnosticSeverity
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * A checkout's C/C++ file opened in the editor gets its compile command from the Ninja compile index: clangd compiles
 * it with that command, "Show Compile Commands" lists it, and a file the build does not compile gets the banner.
 */
class CxxQuerySyncTest {
  /**
   * JUnit fills this with a fresh temporary folder for each test, after the instance is built,
   * hence lateinit; it serves as the checkout root.
   */
  @TempDir lateinit var top: Path

  @Test
  fun `an opened file is analysed with its indexed command, which the action shows, and an unbuilt file gets the banner`() {
    // A missing clangd skips the test rather than failing it, because only a running language
    // server publishes the diagnostics checked below.
    assumeTrue(Files.isExecutable(Path.of("/usr/bin/clangd-19")), "clangd is installed by .ci/run")
    // The ninja file's name carries the lunch name "aosp_test", the same one passed to
    // configureProject. The ${'$'} templates write a literal $ so that $cc, $in and $out reach
    // Ninja unexpanded. The appended newline ends the final build line.
    top.resolve("out/soong").createDirectories().resolve("build.aosp_test.ninja").writeText(
      """
      cc = prebuilts/clang/host/linux-x86/clang-r1/bin/clang++
      rule g.cc.cc
        command = ${'$'}cc -DFROM_NINJA -c ${'$'}in -o ${'$'}out
      build out/soong/.intermediates/frameworks/native/libfoo/android_arm64/obj/frameworks/native/foo.o: g.cc.cc frameworks/native/foo.cpp
      """.trimIndent() + "\n"
    )
    // The checkout's compiler (the machine's g++); the checkout has no clangd of its own, so the bundled one runs.
    val compilerDir = top.resolve("prebuilts/clang/host/linux-x86/clang-r1/bin").createDirectories()
    // The ninja rule names the compiler by a path relative to the checkout, so a symlink at that
    // path makes it exist and run; the machine's g++ answers for clang++.
    Files.createSymbolicLink(compilerDir.resolve("clang++"), Path.of("/usr/bin/g++"))
    val native = top.resolve("frameworks/native").createDirectories()
    // The error is there only when the file is compiled with the index's -DFROM_NINJA.
    val foo = native.resolve("foo.cpp").apply { writeText("#ifdef FROM_NINJA\nint answer = \"forty-two\";\n#endif\nint main() { return 0; }\n") }
    // No build statement names other.cpp, so the index has no command for it.
    val other = native.resolve("other.cpp").apply { writeText("int other() { return 1; }\n") }
    val project = ProjectManager.getInstance().loadAndOpenProject(top.toString())!!
    try {
      val sync = AsfpCxxQuerySync.getInstance(project)
      sync.configureProject(top, "aosp_test")
      // A non-null result means an index was produced from the ninja file; every lookup below
      // depends on it.
      assertNotNull(runBlocking { sync.ensureIndexFresh() })
      val fooFile = LocalFileSystem.getInstance().findFileByNioFile(foo)!!
      FileEditorManager.getInstance(project).openFile(fooFile, true)

      // The map is keyed by document URI strings, so entries are matched to foo.cpp by converting
      // each key back to a path.
      val diagnostics = LspServerManager.getInstance(project).diagnostics
      // Allows up to 60 seconds for the server to start and compile the file for the first time.
      val deadline = System.currentTimeMillis() + 60_000
      fun published() = diagnostics.entries.firstOrNull { Path.of(java.net.URI(it.key)) == foo }?.value?.diagnostics.orEmpty()
      // Polls every 100 ms until any error appears or the deadline passes. The assertion that
      // follows then prints whatever was published, so a timeout still shows the diagnostics.
      while (published().none { it.severity == DiagnosticSeverity.Error } && System.currentTimeMillis() < deadline) Thread.sleep(100)
      assertTrue(published().any { it.severity == DiagnosticSeverity.Error && it.range.start.line == 1 }, "diagnostics: ${published()}")

      val action = ActionManager.getInstance().getAction("Asfp.ShowCompileCommands")!!
      // The data context is built by hand and answers only the project and the file. The action
      // therefore reports on foo.cpp as though invoked from the editor popup.
      action.actionPerformed(AnActionEvent.createFromDataContext("EditorPopup", null) { id ->
        when (id) {
          CommonDataKeys.PROJECT.name -> project
          CommonDataKeys.VIRTUAL_FILE.name -> fooFile
          else -> null
        }
      })
      // The action shows its report as an in-memory LightVirtualFile opened in the editor.
      // single() also fails if more than one such file is open.
      val report = FileEditorManager.getInstance(project).openFiles.filterIsInstance<LightVirtualFile>().single().content.toString()
      // The source and compiler appear relative to the checkout root, and each flag is on its own
      // line indented by two spaces.
      assertTrue("Source: frameworks/native/foo.cpp" in report && "Compiler: prebuilts/clang/host/linux-x86/clang-r1/bin/clang++" in report && "  -DFROM_NINJA" in report, report)
      // The module and variant shown are the libfoo and android_arm64 segments of the object path
      // in the ninja build line.
      assertTrue("[PRIMARY] Module: libfoo | Variant: android_arm64" in report, report)

      val otherFile = LocalFileSystem.getInstance().findFileByNioFile(other)!!
      FileEditorManager.getInstance(project).openFile(otherFile, true)
      // Opening the file in the editor does not by itself wait for classification. Joining the job
      // returned here, when there is one, makes the state read next settled.
      runBlocking { sync.onFileOpened(otherFile)?.join() }
      assertEquals(AsfpCxxFileState.T3_NOT_IN_BUILD_GRAPH, sync.getFileState(otherFile))
      // A non-null result means the editor would show the degraded banner for this file.
      assertNotNull(AsfpCxxDegradedBannerProvider().collectNotificationData(project, otherFile))
      assertEquals("Not compiled for aosp_test — showing syntax-only language services", AsfpCxxDegradedBannerProvider.getBannerText(project, otherFile))
      // A file that has an indexed command gets no banner text.
      assertEquals(null, AsfpCxxDegradedBannerProvider.getBannerText(project, fooFile))
    } finally {
      // The project is closed even when an assertion fails, so the next test opens its own.
      ProjectManager.getInstance().closeProject(project)
    }
  }

  @Test
  fun `a header takes the command of the sources beside it, and without a ninja file the banner asks for a build`() {
    // The compiler here is an absolute path. This test opens no file in the editor and needs no
    // clangd, so it is not skipped when clangd is missing.
    top.resolve("out/soong").createDirectories().resolve("build.aosp_test.ninja").writeText(
      """
      cc = /usr/bin/g++
      rule g.cc.cc
        command = ${'$'}cc -DFROM_NINJA -Iframeworks/native/include -c ${'$'}in -o ${'$'}out
      build out/soong/.intermediates/frameworks/native/libfoo/android_arm64/obj/frameworks/native/foo.o: g.cc.cc frameworks/native/foo.cpp
      """.trimIndent() + "\n"
    )
    val native = top.resolve("frameworks/native").createDirectories()
    native.resolve("foo.cpp").writeText("int main() { return 0; }\n")
    // The header has no build statement of its own, so any command it gets must come from
    // foo.cpp's compile in the same folder.
    val header = native.resolve("foo.h").apply { writeText("int foo();\n") }
    // An empty folder outside the checkout, with no out/soong ninja file in it.
    val unbuilt = Files.createTempDirectory("unbuilt")
    val project = ProjectManager.getInstance().loadAndOpenProject(top.toString())!!
    try {
      val sync = AsfpCxxQuerySync.getInstance(project)
      sync.configureProject(top, "aosp_test")
      assertNotNull(runBlocking { sync.ensureIndexFresh() })
      // assertNotNull returns its argument as non-null, so the command is usable directly.
      val command = assertNotNull(sync.buildProvisionalCommand(header, isHeader = true, isCpp = true))
      // -DFROM_NINJA appears only in foo.cpp's rule, so its presence shows the header borrowed its
      // neighbour's flags.
      assertTrue("-DFROM_NINJA" in command.flags, "${command.flags}")

      // A checkout whose build has not written the ninja file yet.
      sync.configureProject(unbuilt, "aosp_other")
      // The result is ignored because there is no ninja file to index; the outcome is read from
      // indexState instead.
      runBlocking { sync.ensureIndexFresh() }
      assertEquals(AsfpCxxIndexState.NinjaNotGenerated, sync.indexState.value)
      // The banner names the newly configured lunch target. It applies to a path that does not
      // exist, because it is chosen from the checkout's index state rather than from the file.
      assertEquals(
        "Run a build to enable exact C/C++ flags for aosp_other — showing fallback language services",
        AsfpCxxDegradedBannerProvider.getBannerText(project, unbuilt.resolve("a.cpp")),
      )
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }
}
