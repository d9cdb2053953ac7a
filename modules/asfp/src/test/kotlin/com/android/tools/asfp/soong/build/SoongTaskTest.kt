/*
 * Runs real shell commands in a test checkout through a subclass of AbstractSoongTask that sources
 * envsetup, runs lunch and then the given command. executeWithListeners blocks until the process
 * ends and returns the task's result. Meanwhile the output goes to a console view wrapping a
 * ConsoleViewImpl of the test's project. Because the call holds the test thread, the kill test
 * stops the task from a second thread. The project is opened for each test instance and closed
 * after each test.
 */
package com.android.tools.asfp.soong.build

import com.android.tools.asfp.TestCheckout
import com.android.tools.asfp.toolwindow.SoongConsoleView
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** A Soong task runs m in the checkout through its process handler: the console gets m's output, the result its outcome. */
class SoongTaskTest {
  /**
   * JUnit Jupiter makes a new instance for each test method, so each test gets its own project,
   * and the AfterEach hook closes it.
   */
  private val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!

  /** The build task's shape (bash, envsetup, lunch, then the command), over a checkout the test made. */
  private inner class CheckoutTask(top: Path, command: String) : AbstractSoongTask() {
    override val taskType = TaskType.BUILD
    override val uuid: UUID = UUID.randomUUID()
    /**
     * bash -c runs the three steps joined by &&, so a failing envsetup or lunch stops the command
     * from ever running.
     */
    override val commandLine: GeneralCommandLine = GeneralCommandLine().withWorkDirectory(top.toString()).withExePath("/bin/bash")
      .withParameters("-c", "source build/envsetup.sh && lunch ${TestCheckout.LUNCH} && $command")

    /**
     * Ties the process handler to this task and to the listeners the caller passes.
     */
    override fun createProcessHandler(processListeners: List<ProcessListener>) = object : SoongTaskProcessHandler(this, processListeners) {}
  }

  private val console = object : SoongConsoleView() {
    override val consoleName = "test"
    override val console = ConsoleViewImpl(project, true)
  }

  @AfterEach
  fun closeProject() {
    ProjectManager.getInstance().closeProject(project)
  }

  @Test
  fun `a build's output reaches the console and its exit gives the result`() {
    val top = TestCheckout.create()
    // The first build runs on the unedited checkout and must succeed; the shared console keeps the
    // text of both runs.
    val ok = CheckoutTask(top, "m Hello").executeWithListeners(emptyList(), console)
    assertEquals(TaskStatus.SUCCESS, ok.status, console.console.text)
    assertTrue("#### build completed successfully" in console.console.text, console.console.text)

    val source = top.resolve("frameworks/libs/greeting/src/com/example/greeting/Greeting.java")
    // The undefined name makes the second build fail, and the result's error field must carry
    // javac's message.
    Files.writeString(source, Files.readString(source).replace("return \"Hello, \"", "return missing + \"Hello, \""))
    val failed = CheckoutTask(top, "m Hello").executeWithListeners(emptyList(), console)
    assertEquals(TaskStatus.FAILED, failed.status)
    assertTrue("error: cannot find symbol" in failed.error.orEmpty(), failed.error)
  }

  @Test
  fun `killing a running task ends it`() {
    val task = CheckoutTask(TestCheckout.create(), "echo started && sleep 60")
    thread {
      // Polls until the echo reaches the console, so kill hits a running process and not one that
      // has not started yet.
      while ("started" !in console.console.text) Thread.sleep(50)
      task.kill()
    }
    val start = System.currentTimeMillis()
    val result = task.executeWithListeners(emptyList(), console)
    assertEquals(TaskStatus.FAILED, result.status)
    // The 30-second bound is well below sleep 60, which shows that kill ended the process instead
    // of waiting for it to finish.
    assertTrue(System.currentTimeMillis() - start < 30_000)
  }
}
