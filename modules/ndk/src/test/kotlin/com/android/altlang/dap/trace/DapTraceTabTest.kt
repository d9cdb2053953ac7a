/*
 * Opens a project, starts a debug session named calls whose process comes from FakeDapAdapter over
 * a small C source, then finds that session's content tab titled DAP and the JTable inside it. The
 * test polls the table's second column until a row starting with the stopped-event marker appears.
 * It then checks that the session row comes first, that initialize appears both outgoing and
 * incoming, and that configurationDone was sent. The session is stopped in finally, so a failed
 * assertion does not leave it running.
 */
package com.android.altlang.dap.trace

import com.android.altlang.dap.FakeDapAdapter
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.ui.RunContentManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.ui.UIUtil
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionImpl
import com.intellij.xdebugger.XDebuggerManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import javax.swing.JTabbedPane
import javax.swing.JTable
import javax.swing.SwingUtilities
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A debug session's window gets the registered trace extension's "DAP" tab, listing the session's protocol messages. */
class DapTraceTabTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `the DAP tab lists the session and its requests, responses and events`() = runBlocking {
    val source = dir.resolve("calls.c").apply { writeText("int main(void) {\n  return 0;\n}\n") }
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
    val session = XDebuggerManager.getInstance(project).newSessionBuilder(object : XDebugProcessStarter() {
      override fun start(session: XDebugSession): XDebugProcess = FakeDapAdapter(source).debugProcess(session)
    }).sessionName("calls").startSession().session as XDebugSessionImpl
    try {
      // The descriptor's component is cast to JTabbedPane; single throws unless exactly one of its
      // tabs is titled DAP.
      val window = RunContentManager.getInstance(project)
        .findContentDescriptor(DefaultDebugExecutor.getDebugExecutorInstance(), session.debugProcess!!.processHandler!!)!!.component as JTabbedPane
      val tab = window.getComponentAt((0 until window.tabCount).single { window.getTitleAt(it) == "DAP" }) as javax.swing.JComponent
      val table = UIUtil.findComponentOfType(tab, JTable::class.java)!!
      fun summaries(): List<String> {
        var rows = emptyList<String>()
        // The model is read inside invokeAndWait, so it runs on the event dispatch thread; the
        // local var carries the rows out of the lambda.
        SwingUtilities.invokeAndWait { rows = (0 until table.rowCount).map { table.getValueAt(it, 1).toString() } }
        return rows
      }
      // Polls every 50 ms for at most 30 s; withTimeout throws if no stopped event ever reaches
      // the table.
      withTimeout(30_000) { while (summaries().none { it.startsWith("⚡ stopped") }) delay(50) }
      val rows = summaries()
      assertEquals("⚙ session: launch via fake (program=\"calls.c\")", rows.first())
      assertTrue(rows.any { it.startsWith("→ initialize") }, rows.toString())
      assertTrue(rows.any { it.startsWith("← initialize") }, rows.toString())
      assertTrue(rows.any { it.startsWith("→ configurationDone") }, rows.toString())
    } finally {
      session.stop()
    }
  }
}
