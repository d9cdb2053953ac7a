/*
 * Debugs a gcc-built C loop through a DapDebugProcess on the host's LLDB adapter, with a line
 * breakpoint whose condition is set in its properties. TestSession forwards each stop into a
 * channel, and the test takes the first one. It checks the top frame's line, then gathers the
 * presentation of each local as the Variables view would show it and checks the values the
 * condition implies.
 */
package com.android.altlang.dap

import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.adapter.DapRequestTarget
import com.android.altlang.dap.core.client.DapSessionConnection
import com.android.altlang.dap.core.session.DapDebugProcess
import com.android.altlang.dap.core.session.DapStackFrame
import com.android.altlang.dap.core.session.DapSessionRequest
import com.android.altlang.dap.core.session.DapSessions
import com.android.altlang.dap.cxx.CppLanguageProfile
import com.android.altlang.dap.lldbbuiltin.LldbBuiltinAdapterDescriptor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import kotlinx.coroutines.CompletableDeferred
import javax.swing.Icon
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.assertEquals

/** Debugs a gcc-built C program with the host's lldb-dap through a DAP session, with a conditional breakpoint. */
class DapNativeSessionTest {
  /**
   * JUnit injects a fresh temporary directory before each test; the source and the program are
   * written there.
   */
  @TempDir lateinit var dir: Path

  @Test
  fun `stops at the conditional breakpoint and shows the locals`() = runBlocking {
    // After trimIndent the 0-based lines are 2 `int total = 0;`, 3 the for and 4 `total += i;`.
    val source = dir.resolve("sum.c")
    source.writeText(
      """
      #include <stdio.h>
      int main(void) {
        int total = 0;
        for (int i = 0; i < 5; i++) {
          total += i;
        }
        printf("%d\n", total);
        return 0;
      }
      """.trimIndent() + "\n"
    )
    val program = dir.resolve("sum")
    // -g gives debug info and -O0 keeps locals and lines as written.
    val gcc = ProcessBuilder("gcc", "-g", "-O0", "-o", program.toString(), source.toString()).inheritIO().start()
    // A nonzero gcc exit fails the test before a session starts.
    assertEquals(0, gcc.waitFor())

    // The `!!` fails the test if the directory can't be opened as a project.
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
    // Unlimited, so positionReached's trySend never waits or drops a stop.
    val stops = Channel<XSuspendContext>(Channel.UNLIMITED)
    val session = TestSession(project, stops)
    val descriptor = LldbBuiltinAdapterDescriptor()
    val target = DapRequestTarget.Program(program.toString(), "cpp", DapExecutionPlatform.localHost())
    // The process handler's destroy does nothing; the session ends through process.stop in the
    // finally block.
    val process = DapDebugProcess(
      session,
      DapSessionConnection.start(descriptor.adapterCommand()),
      CppLanguageProfile(),
      listOf(CppLanguageProfile()),
      DapSessions.effectiveRequestArgs(descriptor, target, mapOf("cwd" to dir.toString()), emptyMap()),
      object : ProcessHandler() {
        override fun destroyProcessImpl() {}
      },
      ConsoleViewImpl(project, true),
      DapSessionRequest.forTarget(descriptor, target),
    )
    // Line 5 (0-based 4) is `total += i;`, stopped at only when i is 3.
    // The condition as the breakpoint's properties (Run > Edit Breakpoint...) set it.
    val breakpoint = com.intellij.xdebugger.impl.breakpoints.XLineBreakpointImpl(source.toUri().toString(), 4).apply { setCondition("i == 3") }
    // single fails unless the process offers exactly one handler; the cast to a line-breakpoint
    // handler is unchecked.
    @Suppress("UNCHECKED_CAST")
    (process.getBreakpointHandlers().single() as com.intellij.xdebugger.breakpoints.XBreakpointHandler<XLineBreakpoint<*>>)
      .registerBreakpoint(breakpoint)
    try {
      process.sessionInitialized()
      // The first stop must arrive within 60 seconds, or withTimeout throws and the test fails.
      val stop = withTimeout(60_000) { stops.receive() }
      val frame = stop.activeExecutionStack!!.topFrame as DapStackFrame
      // The frame's line is 1-based: 5 here is the breakpoint's 0-based 4.
      assertEquals(5, frame.frame.line)
      // The Variables view: the frame's children are its locals, each presented with the adapter's value.
      val locals = CompletableDeferred<XValueChildrenList>()
      // computeChildren answers through a callback, so the locals are bridged into a deferred the
      // coroutine awaits.
      frame.computeChildren(object : XCompositeNode {
        override fun addChildren(children: XValueChildrenList, last: Boolean) {
          locals.complete(children)
        }

        override fun setErrorMessage(errorMessage: String) {
          // An error fails the await instead of leaving it to the 30-second timeout.
          locals.completeExceptionally(IllegalStateException(errorMessage))
        }
      })
      val children = withTimeout(30_000) { locals.await() }
      // Maps each local's name to its presented value; shown stays empty if setPresentation isn't
      // called during computePresentation.
      val values = (0 until children.size()).associate { i ->
        var shown = ""
        children.getValue(i).computePresentation(object : XValueNode {
          override fun setPresentation(icon: Icon?, type: String?, value: String, hasChildren: Boolean) {
            shown = value
          }
        }, XValuePlace.TREE)
        children.getName(i) to shown
      }
      // Only a stop with i equal to 3 satisfies the condition.
      assertEquals("3", values["i"])
      // The stop comes before `total += i` runs for i = 3, so total holds 0 + 1 + 2 = 3.
      assertEquals("3", values["total"])
    } finally {
      // Runs even when an assertion fails or a wait times out, so the process is stopped either
      // way.
      process.stop()
    }
  }

  private class TestSession(override val project: Project, val stops: Channel<XSuspendContext>) : XDebugSession {
    override val sessionName = "sum"
    override var isStopped = false

    /**
     * Each stop goes to the channel without blocking the caller.
     */
    override fun positionReached(suspendContext: XSuspendContext) {
      stops.trySend(suspendContext)
    }

    override fun sessionResumed() {}

    override fun stop() {
      // Only sets the flag; nothing else is torn down here.
      isStopped = true
    }
  }
}
