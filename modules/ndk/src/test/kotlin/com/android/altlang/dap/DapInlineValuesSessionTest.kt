/*
 * Tests inline values in a DAP session on the host's LLDB adapter. The helper debug writes a small
 * C program, builds it with gcc, opens the temp directory as a project and drives a
 * DapDebugProcess to a line breakpoint. Stops reach the test through TestSession, which forwards
 * each suspend context into the shared stops channel. The test then takes the top frame's locals
 * and records, for each name, the source lines its inline data reports.
 */
package com.android.altlang.dap

import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.adapter.DapRequestTarget
import com.android.altlang.dap.core.client.DapSessionConnection
import com.android.altlang.dap.core.session.DapDebugProcess
import com.android.altlang.dap.core.session.DapSessionRequest
import com.android.altlang.dap.core.session.DapSessions
import com.android.altlang.dap.core.session.DapStackFrame
import com.android.altlang.dap.cxx.CppLanguageProfile
import com.android.altlang.dap.lldbbuiltin.LldbBuiltinAdapterDescriptor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XInlineDebuggerDataCallback
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.frame.XValueChildrenList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.assertEquals

/** The inline values extension registered by this plug-in, in a session of the host's LLDB DAP adapter on a gcc-built program. */
class DapInlineValuesSessionTest {
  /**
   * JUnit injects a fresh temporary directory before each test; both the C source and the built
   * program live in it.
   */
  @TempDir lateinit var dir: Path

  /**
   * Lazy because dir is only set after construction, so resolving it in an initializer would read
   * an unset lateinit.
   */
  private val source by lazy { dir.resolve("calls.c") }

  @Test
  fun `inline values show each local on the lines near the frame that name it`() = debug { process, stop ->
    val frame = stop.activeExecutionStack!!.topFrame as DapStackFrame
    // computeChildren answers through a callback, so its result is bridged into a deferred that
    // the coroutine can await.
    val locals = CompletableDeferred<XValueChildrenList>()
    frame.computeChildren(object : XCompositeNode {
      override fun addChildren(children: XValueChildrenList, last: Boolean) {
        locals.complete(children)
      }

      override fun setErrorMessage(errorMessage: String) {
        // An error from the frame fails the await below instead of leaving it to wait out the
        // timeout.
        locals.completeExceptionally(IllegalStateException(errorMessage))
      }
    })
    val children = withTimeout(30_000) { locals.await() }
    // Each local's name maps to the lines its inline data names; the list is read as soon as
    // computeInlineDebuggerData returns, so only positions reported during that call count.
    val shownAt = (0 until children.size()).associate { i ->
      val lines = mutableListOf<Int>()
      children.getValue(i).computeInlineDebuggerData(object : XInlineDebuggerDataCallback() {
        override fun computed(position: XSourcePosition) {
          lines += position.line
        }
      })
      // associate keeps the last pair for a key, so a repeated name would keep only the last
      // local's lines.
      children.getName(i) to lines
    }
    // 0-based lines: `total` is declared on 6, used on 8 and printed on 10; `i` lives on 7 and 8.
    assertEquals<List<Int>?>(listOf(6, 8, 10), shownAt["total"])
    // `i` is expected neither on 6 nor on 10, the lines outside the loop that declares it.
    assertEquals<List<Int>?>(listOf(7, 8), shownAt["i"])
  }

  /**
   * Unlimited, so trySend in positionReached never has to drop a stop; only the first stop is
   * received.
   */
  private val stops = Channel<XSuspendContext>(Channel.UNLIMITED)

  /** Runs the program to the breakpoint on `total = add(...)` with the plug-in's session extensions, then [check]s the stop. */
  private fun debug(check: suspend (DapDebugProcess, XSuspendContext) -> Unit) = runBlocking {
    // After trimIndent the 0-based lines are 5 `main`, 6 `int total = 0;`, 7 the for, 8 `total =
    // add(...)` and 10 the printf.
    source.writeText(
      """
      #include <stdio.h>
      static int twice(int x) { return 2 * x; }
      static int add(int a, int b) {
        return a + b;
      }
      int main(void) {
        int total = 0;
        for (int i = 0; i < 3; i++) {
          total = add(total, twice(i));
        }
        printf("%d\n", total);
        return 0;
      }
      """.trimIndent() + "\n"
    )
    val program = dir.resolve("calls")
    // -g gives debug info and -O0 keeps locals and lines as written; a nonzero gcc exit fails the
    // test before any session starts.
    assertEquals(0, ProcessBuilder("gcc", "-g", "-O0", "-o", program.toString(), source.toString()).inheritIO().start().waitFor())
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
    val descriptor = LldbBuiltinAdapterDescriptor()
    val target = DapRequestTarget.Program(program.toString(), "cpp", DapExecutionPlatform.localHost())
    // The process handler's destroy does nothing; the session is ended through process.stop in the
    // finally block.
    val process = DapDebugProcess(
      TestSession(project, stops),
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
    // single fails unless the process offers exactly one handler; the cast to a line-breakpoint
    // handler is unchecked.
    @Suppress("UNCHECKED_CAST")
    (process.getBreakpointHandlers().single() as XBreakpointHandler<XLineBreakpoint<*>>)
      .registerBreakpoint(TestBreakpoint(source.toUri().toString(), 8))
    try {
      process.sessionInitialized()
      // The first suspend context the session receives goes to check; if none arrives within 60
      // seconds, withTimeout throws and the test fails.
      check(process, withTimeout(60_000) { stops.receive() })
    } finally {
      // Runs even when check fails or times out, so the process is stopped either way.
      process.stop()
    }
  }

  private class TestSession(override val project: Project, val stops: Channel<XSuspendContext>) : XDebugSession {
    override val sessionName = "calls"
    override var isStopped = false

    /**
     * On an unlimited channel trySend neither suspends nor blocks the caller.
     */
    override fun positionReached(suspendContext: XSuspendContext) {
      stops.trySend(suspendContext)
    }

    override fun sessionResumed() {}

    /**
     * Only sets the flag; nothing else is torn down here.
     */
    override fun stop() {
      isStopped = true
    }
  }

  /**
   * Enabled and with no condition, on the 0-based line given, here 8.
   */
  private class TestBreakpoint(override val fileUrl: String, override val line: Int) : XLineBreakpoint<Any> {
    override val isEnabled = true
    override val conditionExpression: XExpression? = null
  }
}
