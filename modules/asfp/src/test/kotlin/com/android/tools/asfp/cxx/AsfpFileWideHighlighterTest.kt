package com.android.tools.asfp.cxx

import com.android.tools.asfp.TestCheckout
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import com.jetbrains.cidr.lang.daemon.FileWideHighlighter
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

/** The registered file-wide highlighter warns on a C file the C/C++ workspace lacks and queues its module's query sync. */
class AsfpFileWideHighlighterTest {
  private fun warning(project: Project, file: Path): String? {
    val psiFile = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().refreshAndFindFileByNioFile(file)!!)!!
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
      assertEquals("Syncing file with Soong; code insight features might not work properly in the meantime.", warning(project, greet))
      val file = LocalFileSystem.getInstance().findFileByNioFile(greet)!!
      TestCheckout.waitUntil("greet.c is in the C/C++ workspace") { OCWorkspace.getInstance(project).getConfigurationsForFile(file).isNotEmpty() }
      assertNull(warning(project, greet))
      assertEquals("File not found in Soong build model; code insight features might not work properly.", warning(project, stray))
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }
}
