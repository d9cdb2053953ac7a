/*
 * Checks that AsfpProjectManager treats a folder as a platform checkout only when it holds a
 * .asfp-project file. It also checks that the startup activity runs harmlessly on a plain folder,
 * and that a config with an empty repo entry gives no build top.
 */
package com.android.tools.asfp.project

import com.android.tools.asfp.TestCheckout
import com.intellij.openapi.project.ProjectManager
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** Only a folder with a `.asfp-project` is a platform checkout; the startup activity leaves any other alone. */
class AsfpProjectManagerTest {
  @Test
  fun `a plain folder is no checkout and opens without the checkout's startup, a checkout is one`() {
    // The folder has content, but no .asfp-project.
    val plain = createTempDirectory("plain").also { it.resolve("notes.txt").writeText("notes") }
    val project = ProjectManager.getInstance().loadAndOpenProject(plain.toString())!!
    assertFalse(AsfpProjectManager.getInstance(project).isAsfpProject)
    // The startup activity must complete on a non-checkout project without failing.
    runBlocking { AsfpProjectStartupActivity().execute(project) }

    // The config gives the lunch target and the checkout itself as repo.
    val top = TestCheckout.create().also { it.resolve(".asfp-project").writeText("lunch: ${TestCheckout.LUNCH}\nrepo: $it\n") }
    assertTrue(AsfpProjectManager.getInstance(ProjectManager.getInstance().loadAndOpenProject(top.toString())!!).isAsfpProject)
  }

  @Test
  fun `a checkout whose config leaves repo empty has no build top`() {
    // The repo key is present but empty.
    val top = TestCheckout.create().also { it.resolve(".asfp-project").writeText("lunch: ${TestCheckout.LUNCH}\nrepo:\n") }
    val project = ProjectManager.getInstance().loadAndOpenProject(top.toString())!!
    try {
      // An empty repo entry yields null instead of a path.
      assertNull(AsfpProjectManager.getInstance(project).getAndroidBuildTopPathOrNull())
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }
}
