package com.android.studio.ml.debugger

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ReflectionUtil
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.argKlass
import com.google.aiplugin.agents.tools.toPromptFunction
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class DebuggerToolsTest {
  /** A debuggee stopped in main() at line 3 with one local, i = 1, that evaluates "i + 1" as 2. */
  private class Process(session: XDebugSession, private val position: XSourcePosition) : XDebugProcess(session) {
    val breakpoints = mutableListOf<Int>()
    val commands = mutableListOf<String>()

    private class Value(val shown: String) : XValue() {
      override fun computePresentation(node: XValueNode, place: XValuePlace) = node.setPresentation(null, "int", shown, false)
    }

    private val frame = object : XStackFrame() {
      override val sourcePosition = position
      override val evaluator = object : XDebuggerEvaluator() {
        override fun evaluate(expression: String, callback: XEvaluationCallback, expressionPosition: XSourcePosition?) =
          if (expression == "i + 1") callback.evaluated(Value("2")) else callback.errorOccurred("cannot evaluate $expression")
      }

      override fun computeChildren(node: XCompositeNode) = node.addChildren(XValueChildrenList().apply { add("i", Value("1")) }, true)

      override fun toString() = "main"
    }

    val stopped = object : XSuspendContext() {
      override val activeExecutionStack = object : XExecutionStack("main thread") {
        override val topFrame = frame
      }
    }

    override fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> = arrayOf(object : XBreakpointHandler<XLineBreakpoint<*>>(XLineBreakpoint::class.java) {
      override fun registerBreakpoint(breakpoint: XLineBreakpoint<*>) { breakpoints += breakpoint.line }

      override fun unregisterBreakpoint(breakpoint: XLineBreakpoint<*>, temporary: Boolean) { breakpoints -= breakpoint.line }
    })

    override fun startStepOver(context: XSuspendContext?) { commands += "over" }

    override fun startPausing() {
      commands += "pause"
      session.positionReached(stopped)
    }

    override fun resume(context: XSuspendContext?) {
      commands += "resume"
      session.sessionResumed()
    }

    override fun stop() {}
  }

  @Test
  fun `the agent's debugger tools set breakpoints, read the stopped program, step, pause and resume, or say there is no session`() = runBlocking {
    System.setProperty("studio.flags.gemini.debugger.tools.enabled", "true")
    val dir = Files.createTempDirectory("debuggee")
    Files.writeString(dir.resolve("main.c"), "int main() {\n  int i = 1;\n  return i;\n}\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
    val tools = ToolsProvider.getTools(project).associateBy { it.name }
    // Each tool declares its arguments in a form the model is told of.
    tools.values.forEach { it.toPromptFunction() }
    suspend fun call(name: String, args: Map<String, Any?> = emptyMap()): String {
      @Suppress("UNCHECKED_CAST") val tool = tools.getValue(name) as Tool<Any>
      return tool.createHandler(ToolContext(project), ReflectionUtil.instantiateArgs(tool.argKlass, args)).handle().text()
    }

    assertEquals("There is no debugger session", call("get_threads"))
    assertTrue("NOT_STARTED" in call("get_debugger_state"))

    val position = XDebuggerUtil.getInstance().createPosition(LocalFileSystem.getInstance().refreshAndFindFileByPath("$dir/main.c"), 2)!!
    lateinit var process: Process
    XDebuggerManager.getInstance(project).newSessionBuilder(object : XDebugProcessStarter() {
      override fun start(session: XDebugSession): XDebugProcess = Process(session, position).also { process = it }
    }).showTab(false).startSession()

    assertEquals("Added a breakpoint at main.c:3", call("add_line_breakpoint", mapOf("fileName" to "main.c", "lineNumber" to 3)))
    assertEquals(listOf(2), process.breakpoints)
    assertEquals("The debugger session is not paused", call("get_frame_variables"))
    assertTrue("\"state\": \"PAUSED\"" in call("debugger_pause"))

    val threads = call("get_threads")
    assertTrue("\"name\": \"main thread\"" in threads && "\"file\": \"main.c\"" in threads && "\"line\": 3" in threads, threads)
    assertTrue("\"method\": \"main\"" in call("get_stack_frames"))
    val variables = call("get_frame_variables", mapOf("frameIndex" to 0))
    assertTrue("\"name\": \"i\"" in variables && "\"value\": \"1\"" in variables, variables)
    assertTrue("\"value\": \"2\"" in call("evaluate_expression", mapOf("expression" to "i + 1")))
    assertEquals("cannot evaluate j", call("evaluate_expression", mapOf("expression" to "j")))
    assertEquals("Sent STEP_OVER command. Current position: main.c:3", call("debugger_step", mapOf("type" to "STEP_OVER")))
    assertEquals("Sent the resume command", call("debugger_resume"))
    assertEquals(listOf("pause", "over", "resume"), process.commands)

    assertEquals("Removed the breakpoint at main.c:3", call("remove_line_breakpoint", mapOf("fileName" to "main.c", "lineNumber" to 3)))
    assertEquals(emptyList(), process.breakpoints)
    assertEquals("There is no breakpoint at main.c:3", call("remove_line_breakpoint", mapOf("fileName" to "main.c", "lineNumber" to 3)))
  }
}
