/*
 * Checks the "Show Clang Compiler Flags" action against the C/C++ workspace in three ways. Two
 * tests fill the workspace directly with setupCcWorkspace and one source entry, then commit it.
 * One test lets the query sync take a module from a checkout's Android.bp. Each test triggers the
 * action through shownFlags and reads what it shows, or the build view's lines when the action
 * runs a compiler check.
 */
package com.android.tools.asfp.querysync

import com.android.tools.asfp.TestCheckout
import com.intellij.build.BuildViewManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import java.io.File
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** The query sync puts a module's sources with their clang flags into the C/C++ workspace; "Show Clang Compiler Flags" shows a file's. */
class ShowClangCompilerFlagsTest {
  /**
   * Returns the text of the in-memory editor the action opens. Older in-memory editors are closed
   * first so that the poll sees only this call's result. Polls every 100 ms for up to 30 seconds
   * and throws if no such editor appears.
   */
  private fun shownFlags(project: Project, file: VirtualFile): String {
    val editors = FileEditorManager.getInstance(project)
    editors.openFiles.filterIsInstance<LightVirtualFile>().forEach { editors.closeFile(it) }
    // The action runs with a data context that answers only the project and the file, as if
    // invoked from the editor popup; every other key yields null.
    ActionManager.getInstance().getAction("Asfp.ShowClangCompilerFlags")!!.actionPerformed(
      AnActionEvent.createFromDataContext("EditorPopup", null) { id ->
        when (id) {
          CommonDataKeys.PROJECT.name -> project
          CommonDataKeys.VIRTUAL_FILE.name -> file
          else -> null
        }
      })
    val deadline = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < deadline) {
      // The first in-memory editor's content is taken as the result, so an empty editor returns ""
      // rather than timing out.
      editors.openFiles.filterIsInstance<LightVirtualFile>().firstOrNull()?.let { return it.content.toString() }
      Thread.sleep(100)
    }
    error("no flags shown for $file")
  }

  @Test
  fun `a synced file's clang flags are shown, and a file the sync did not take shows none`() {
    val top = createTempDirectory("checkout")
    // Sources are written under the checkout root, because CcSourceInfo paths below are relative
    // to the root passed to setupCcWorkspace.
    val native = top.resolve("frameworks/native").createDirectories()
    native.resolve("foo.c").writeText("int main(void) { return 0; }\n")
    native.resolve("other.c").writeText("int other(void) { return 1; }\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(top.toString())!!
    try {
      val workspace = OCWorkspace.getInstance(project).getModifiableModel("test")
      val sources = sequenceOf(
        AsfpQuerySyncAnalyzer.CcSourceInfo("libfoo", File("frameworks/native/foo.c"), CLanguageKind.C, File("/usr/bin/gcc"), listOf("-DFROM_SOONG", "-Iframeworks/native/include")))
      // Only libfoo is requested and every file counts as supported, so exactly foo.c is
      // configured, giving configuredFilesCount 1.
      val result = setupCcWorkspace(sources, setOf("libfoo"), workspace, top.toFile(), isSupportedFile = { true })
      assertEquals(1, result.configuredFilesCount)
      // Until the modifiable model is committed, the workspace the action queries does not hold
      // the new configuration.
      workspace.commit()

      val fs = LocalFileSystem.getInstance()
      val shown = shownFlags(project, fs.findFileByNioFile(native.resolve("foo.c"))!!)
      // The shown text must name the configuration, the compiler path and a flag from the source
      // entry.
      assertTrue("Configuration: libfoo" in shown && "/usr/bin/gcc" in shown && "-DFROM_SOONG" in shown, shown)
      // other.c was never passed to setupCcWorkspace, so it has no configuration and the action
      // shows empty text.
      assertEquals("", shownFlags(project, fs.findFileByNioFile(native.resolve("other.c"))!!))
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }

  @Test
  fun `a compiler that cannot start fails its configuration, and the build still finishes`() {
    val top = createTempDirectory("checkout")
    val foo = top.resolve("frameworks/native").createDirectories().resolve("foo.c").apply { writeText("int main(void) { return 0; }\n") }
    val project = ProjectManager.getInstance().loadAndOpenProject(top.toString())!!
    try {
      val workspace = OCWorkspace.getInstance(project).getModifiableModel("test")
      // A compiler path that does not exist, so starting it fails.
      val sources = sequenceOf(AsfpQuerySyncAnalyzer.CcSourceInfo("libfoo", File("frameworks/native/foo.c"), CLanguageKind.C, File("/no/such/cc"), listOf()))
      setupCcWorkspace(sources, setOf("libfoo"), workspace, top.toFile(), isSupportedFile = { true })
      workspace.commit()
      // The build view's lines are read as a live list, so later asserts see what the action's
      // check wrote.
      val build = project.getService(BuildViewManager::class.java).lines
      shownFlags(project, LocalFileSystem.getInstance().findFileByNioFile(foo)!!)
      // A "Finished" line must appear even though the compiler could not start; the next assert
      // then requires "Failed" among the lines.
      TestCheckout.waitUntil("the build finishes") { "Finished" in build }
      assertTrue("Failed" in build, "$build")
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }

  @Test
  fun `the syntax check runs the checkout's clang, a correct file passes, a broken one shows clang's error`() {
    val top = TestCheckout.create()
    val native = top.resolve("frameworks/libs/greeting/native").createDirectories()
    // An Android.bp declaring libgreeting_native with greet.c as its source, so the query sync can
    // put greet.c in the workspace.
    native.resolve("Android.bp").writeText("cc_library {\n    name: \"libgreeting_native\",\n    srcs: [\"greet.c\"],\n}\n")
    val greet = native.resolve("greet.c").apply { writeText("int greet(void) { return 1; }\n") }
    val project = TestCheckout.openSynced(top)
    try {
      val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(greet)!!
      AsfpQuerySyncQueue.getInstance(project).tryQueueSyncModulesOfSingleFile(greet.toFile())
      // Sync is asynchronous; the action is only meaningful once greet.c has a workspace
      // configuration.
      TestCheckout.waitUntil("greet.c is in the C/C++ workspace") { OCWorkspace.getInstance(project).getConfigurationsForFile(file).isNotEmpty() }
      val build = project.getService(BuildViewManager::class.java).lines
      shownFlags(project, file)
      // A passing check mentions the module and prints no "(exit" marker.
      assertTrue("libgreeting_native" in build && build.none { "(exit" in it }, "$build")
      greet.writeText("int greet(void) { return missing; }\n")
      // Lines from the first check are dropped so the next asserts see only the broken file's run.
      build.clear()
      shownFlags(project, file)
      // The failing check reports clang's exit code 1 and clang's own diagnostic for the
      // undeclared identifier.
      assertTrue("libgreeting_native (exit 1)" in build && build.any { "error: use of undeclared identifier 'missing'" in it }, "$build")
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }
}
