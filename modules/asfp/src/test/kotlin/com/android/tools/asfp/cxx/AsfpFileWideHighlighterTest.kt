/*
 * Copies the test checkout, adds a C module, opens and syncs it, and asks every registered
 * FileWideHighlighter for its warning on C files. A file the Soong model lists but the C/C++
 * workspace lacks gets the syncing warning and is then synced into the workspace; a file no module
 * lists gets the not-found warning. The second test changes Android.bp while a file is open and
 * checks that the file's banner is made again after the sync.
 */
package com.android.tools.asfp.cxx

import com.android.tools.asfp.TestCheckout
import com.android.tools.asfp.sync.SoongSyncManager
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import com.intellij.ui.EditorNotifications
import com.jetbrains.cidr.lang.daemon.FileWideHighlighter
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** The registered file-wide highlighter warns on a C file the C/C++ workspace lacks and queues its module's query sync. */
class AsfpFileWideHighlighterTest {
  private fun warning(project: Project, file: Path): String? {
    val psiFile = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().refreshAndFindFileByNioFile(file)!!)!!
    // The first highlighter that returns an annotation wins; null means no highlighter warns on
    // the file.
    return FileWideHighlighter.EP_NAME.extensionList.firstNotNullOfOrNull { it.annotate(project, psiFile, EmptyProgressIndicator()) }?.description
  }

  @Test
  fun `an unsynced file of a C module is synced into the workspace, and a file of no module is reported`() {
    val top = TestCheckout.create()
    val native = top.resolve("frameworks/libs/greeting/native").createDirectories()
    native.resolve("Android.bp").writeText("cc_library {\n    name: \"libgreeting_native\",\n    srcs: [\"greet.c\"],\n}\n")
    val greet = native.resolve("greet.c").apply { writeText("int greet(void) { return 1; }\n") }
    val stray = native.resolve("stray.c").apply { writeText("int stray(void) { return 2; }\n") }
    val project = TestCheckout.openSynced(top)
    try {
      // This annotation both warns and queues the module's query sync, which the wait below relies
      // on.
      assertEquals("Syncing file with Soong; code insight features might not work properly in the meantime.", warning(project, greet))
      val file = LocalFileSystem.getInstance().findFileByNioFile(greet)!!
      TestCheckout.waitUntil("greet.c is in the C/C++ workspace") { OCWorkspace.getInstance(project).getConfigurationsForFile(file).isNotEmpty() }
      // Once the workspace has configurations for greet.c, the highlighter has nothing to say.
      assertNull(warning(project, greet))
      // stray.c is in the module's folder but not in its srcs, so no module owns it.
      assertEquals("File not found in Soong build model; code insight features might not work properly.", warning(project, stray))
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }

  @Test
  fun `an open file that a sync adds to a C module is highlighted again after the sync and synced into the workspace`() {
    val top = TestCheckout.create()
    val native = top.resolve("frameworks/libs/greeting/native").createDirectories()
    native.resolve("greet.c").writeText("int greet(void) { return 1; }\n")
    native.resolve("Android.bp").writeText("cc_library {\n    name: \"libgreeting_native\",\n    srcs: [\"greet.c\"],\n}\n")
    val added = native.resolve("added.c").apply { writeText("int added(void) { return 3; }\n") }
    val project = TestCheckout.openSynced(top)
    try {
      // The open editor's banners, made again each time the host asks (as its window does).
      val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(added)!!
      val banners = mutableListOf(warning(project, added))
      // A null file in the update means all editors; the list is guarded because the listener may
      // run on another thread.
      EditorNotifications.getInstance(project).addListener { if (it == null || it == file) synchronized(banners) { banners += warning(project, added) } }
      assertEquals("File not found in Soong build model; code insight features might not work properly.", banners.single())
      // added.c joins the srcs only now, after the project was synced without it.
      native.resolve("Android.bp").writeText("cc_library {\n    name: \"libgreeting_native\",\n    srcs: [\"greet.c\", \"added.c\"],\n}\n")
      runBlocking { SoongSyncManager.getInstance(project).syncProject().await() }
      TestCheckout.waitUntil("added.c is in the C/C++ workspace") { OCWorkspace.getInstance(project).getConfigurationsForFile(file).isNotEmpty() }
      // The syncing banner shows that the sync made the host update the open file's notifications,
      // and the highlighter then found added.c in the model but not yet in the workspace.
      synchronized(banners) { assertTrue("Syncing file with Soong; code insight features might not work properly in the meantime." in banners, "$banners") }
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }
}
