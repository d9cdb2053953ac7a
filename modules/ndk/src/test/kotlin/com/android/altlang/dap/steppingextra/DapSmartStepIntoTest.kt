/*
 * Drives DapDebugProcess against FakeDapAdapter through a minimal XDebugSession that forwards each
 * positionReached to a channel, so the test can await the stops in order. After sessionInitialized
 * the first stop is in main. The smart step handler then lists the adapter's targets, and starting
 * the second one gives a stop in add. The adapter's recorded fields show which frame, thread and
 * target id reached the wire.
 */
package com.android.altlang.dap.steppingextra

import com.android.altlang.dap.FakeDapAdapter
import com.android.altlang.dap.core.session.DapStackFrame
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler
import com.intellij.xdebugger.stepping.XSmartStepIntoVariant
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

/**
 * Smart step into through the registered stepping extension, against an adapter that lists step-in targets (LLDB's
 * lists them only on x86): the targets are asked for the stopped frame, and the chosen one is stepped into by its id
 * on the stopped thread.
 */
class DapSmartStepIntoTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `lists the stopped frame's calls and steps into the chosen one`() = runBlocking {
    val source = dir.resolve("calls.c").apply { writeText("int main(void) {\n  return add(1, twice(2));\n}\n") }
    val adapter = FakeDapAdapter(source)
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
    // The channel is unlimited, so trySend in positionReached never drops a stop for lack of room.
    val stops = Channel<XSuspendContext>(Channel.UNLIMITED)
    val process = adapter.debugProcess(TestSession(project, stops))
    try {
      // Starts the handshake. The adapter answers configurationDone with a stopped event, which
      // arrives here as the first context.
      process.sessionInitialized()
      val stop = withTimeout(30_000) { stops.receive() }
      @Suppress("UNCHECKED_CAST")
      val handler = assertNotNull(process.getSmartStepIntoHandler()) as XSmartStepIntoHandler<XSmartStepIntoVariant>
      val position = (stop.activeExecutionStack!!.topFrame as DapStackFrame).sourcePosition!!
      val variants = handler.computeSmartStepVariantsAsync(position).blockingGet(30_000)!!
      assertEquals(listOf("twice", "add"), variants.map { it.text })
      // 7 is main's frame id in the adapter, so the targets were asked for the stopped frame.
      assertEquals(7, adapter.targetsFrameId)
      // variants[1] is add, whose target id is 12.
      handler.startStepInto(variants[1], stop)
      val inCallee = withTimeout(30_000) { stops.receive() }
      assertEquals("add", (inCallee.activeExecutionStack!!.topFrame as DapStackFrame).frame.name)
      // Thread 3 comes from the stopped event, and 12 is the chosen target.
      assertEquals(3 to 12, adapter.stepIn)
    } finally {
      process.stop()
    }
  }

  private class TestSession(override val project: Project, val stops: Channel<XSuspendContext>) : XDebugSession {
    override val sessionName = "calls"
    override var isStopped = false

    override fun positionReached(suspendContext: XSuspendContext) {
      stops.trySend(suspendContext)
    }

    override fun sessionResumed() {}

    override fun stop() {
      // Records the stop on the session; the channel is left open.
      isStopped = true
    }
  }
}
