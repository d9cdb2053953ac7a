package com.android.tools.asfp.soong.build

import com.android.tools.asfp.TestCheckout
import com.android.tools.asfp.toolwindow.SoongBuildConsoleView
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.awt.Component
import java.awt.Container
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.SwingUtilities
import kotlin.io.path.exists
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** A build runs `m` in the synced checkout with its output in the Build console; "Cancel Build" stops it. */
class SoongBuildJobTest {
  private val top: Path = TestCheckout.create()
  private var project: Project? = null

  private val console get() = SoongBuildConsoleView.getInstance(project!!).console as ConsoleViewImpl

  private fun jar(dir: String, name: String) = top.resolve("out/soong/.intermediates/$dir/$name/android_common/javac/$name.jar")

  @AfterEach
  fun closeProject() {
    project?.let { ProjectManager.getInstance().closeProject(it) }
  }

  @Test
  fun `building a target shows m's output and the result`() {
    val project = TestCheckout.openSynced(top).also { project = it }
    // The build action of an Android.bp module's gutter.
    val action = BuildTargetAction("Hello")
    val event = AnActionEvent.createFromDataContext("EditorGutter", action.templatePresentation.clone(), DataContext { if (it == CommonDataKeys.PROJECT.name) project else null })
    action.update(event)
    assertTrue(event.presentation.isEnabled)
    action.actionPerformed(event)

    TestCheckout.waitUntil("the build ended") { "Task successful!" in console.text || "Task failed!" in console.text }
    val text = console.text
    assertTrue(text.startsWith("Building \"Hello\"..."), text)
    assertTrue("//frameworks/libs/greeting:greeting-lib" in text && "//packages/apps/Hello:Hello" in text, text)
    assertTrue("#### build completed successfully" in text && "Task successful!" in text, text)
    assertTrue(jar("packages/apps/Hello", "Hello").exists())
  }

  @Test
  fun `Cancel Build stops a running build and the console says so`() {
    // Each module's step of m lasts two minutes, far longer than the test waits.
    val project = TestCheckout.openSynced(top, mapOf("STANDIN_M_MODULE_SECONDS" to "120")).also { project = it }
    val toolbar = SoongBuildConsoleView.getInstance(project).createToolWindowContent().component

    click(toolbar, "m (droid)")
    TestCheckout.waitUntil("m builds greeting-lib") { "//frameworks/libs/greeting:greeting-lib" in console.text }
    click(toolbar, "Cancel Build")

    TestCheckout.waitUntil("the build ended") { "Task cancelled!" in console.text }
    // m and what it started are gone, and the module it was building was not written.
    TestCheckout.waitUntil("m's process ended") {
      ProcessHandle.allProcesses().noneMatch { "$top/build/soong/standin_m.py" in it.info().commandLine().orElse("") }
    }
    assertFalse("m did not stop" in console.text, console.text)
    assertFalse(jar("frameworks/libs/greeting", "greeting-lib").exists())
  }

  /** Clicks the toolbar button of the action named [text] once the toolbar shows it enabled. */
  private fun click(toolbar: Container, text: String) {
    val button = buttons(toolbar).single { it.name == text }
    TestCheckout.waitUntil("$text is enabled") { button.isEnabled }
    SwingUtilities.invokeAndWait { button.doClick() }
  }

  private fun buttons(component: Component): List<JButton> =
    listOfNotNull(component as? JButton) + ((component as? Container)?.components.orEmpty().flatMap(::buttons))
}
