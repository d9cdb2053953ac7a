/*
 * Gives agent tools a way to work the IDE debugger. Argument classes describe each tool's inputs.
 * Handler factories find the project's last unstopped debug session, check whether it is paused or
 * running, and run a body that returns JSON text. The debugger's callback APIs (execution stacks,
 * frames, children, value presentation, evaluation) become suspending calls through
 * suspendCancellable, each bounded by WAIT_MS. Threads are numbered from 1 in the order the
 * suspend context lists its stacks, and get_stack_frames and the frame tools use that id and name
 * to find the same thread again.
 */
package com.android.studio.ml.debugger

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionImpl
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueContainer
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import com.intellij.xdebugger.impl.breakpoints.XLineBreakpointImpl
import java.io.File
import javax.swing.Icon
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

/** The arguments of [AddLineBreakpointTool]. */
data class AddLineBreakpointArgs(
  @ToolArgument(description = "The path of the file, absolute or relative to the project's folder")
  val fileName: String,
  @ToolArgument(description = "The 1-based line number")
  val lineNumber: Int,
  @ToolArgument(description = "An expression in the file's language; the breakpoint stops only where it is true")
  val condition: String = "",
)

/** The arguments of [AddLogBreakpointTool]. */
data class AddLogBreakpointArgs(
  @ToolArgument(description = "The path of the file, absolute or relative to the project's folder")
  val fileName: String,
  @ToolArgument(description = "The 1-based line number")
  val lineNumber: Int,
  @ToolArgument(description = "An expression whose value is logged when the breakpoint is hit")
  val logExpression: String = "",
)

/** The arguments of [RemoveLineBreakpointTool]. */
data class RemoveLineBreakpointArgs(
  @ToolArgument(description = "The path of the file, absolute or relative to the project's folder")
  val fileName: String,
  @ToolArgument(description = "The 1-based line number")
  val lineNumber: Int,
)

/** The step commands of [DebuggerStepTool]. */
enum class StepType { STEP_INTO, STEP_OVER, STEP_OUT_OF }

/** The arguments of [DebuggerStepTool]. */
data class DebuggerStepArgs(
  @ToolArgument(description = "STEP_INTO, STEP_OVER or STEP_OUT_OF")
  val type: StepType,
)

/** A thread as get_threads reports it and the other tools take it; a blank name stands for the active thread. */
data class DebuggerThread(val name: String = "", val group: String = "", val id: Int = 0, val state: String = "")

/** A stack frame as get_threads and get_stack_frames report it. */
data class DebuggerFrame(val file: String?, val line: Int?, val type: String? = null, val method: String? = null)

/** The arguments of [GetStackFramesTool]. */
data class GetStackFramesArgs(
  @ToolArgument(description = "The thread, as get_threads gives it; the active thread when omitted")
  val thread: DebuggerThread = DebuggerThread(),
)

/** The arguments of [GetFrameVariablesTool]. */
data class GetFrameVariablesArgs(
  @ToolArgument(description = "The thread, as get_threads gives it; the active thread when omitted")
  val thread: DebuggerThread = DebuggerThread(),
  @ToolArgument(description = "The index of the frame in the thread's stack, 0 (the innermost) when omitted")
  val frameIndex: Int = 0,
)

/** The arguments of [EvaluateExpressionTool]. */
data class EvaluateExpressionArgs(
  @ToolArgument(description = "The expression to evaluate")
  val expression: String,
  @ToolArgument(description = "The thread, as get_threads gives it; the active thread when omitted")
  val thread: DebuggerThread = DebuggerThread(),
  @ToolArgument(description = "The index of the frame in the thread's stack, 0 (the innermost) when omitted")
  val frameIndex: Int = 0,
)

/** A handler whose [tryHandle] gives the model's text; an exception it throws becomes an error response. */
abstract class ExceptionAwareHandler : ToolHandler {
  /**
   * The text returned here is sent as a success; the bodies in this file report a failure by
   * throwing through error(), whose message becomes the model's error text.
   */
  abstract suspend fun tryHandle(): String

  /**
   * TimeoutCancellationException is a subclass of CancellationException, so it must be caught
   * first for a timed-out callback to become an error response. Any other cancellation is rethrown
   * so that the coroutine's cancellation is not swallowed.
   */
  override suspend fun handle(): Response =
    try {
      Response.success(tryHandle())
    } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
      Response.error(e.message ?: e.toString(), Response.ToolExecutionStatus.ERROR_OCCURRED)
    } catch (e: kotlinx.coroutines.CancellationException) {
      throw e
    } catch (e: Exception) {
      Response.error(e.message ?: e.toString(), Response.ToolExecutionStatus.ERROR_OCCURRED)
    }
}

/** The project's debug session that is still running, if any. */
private fun activeSession(project: Project): XDebugSession? =
  XDebuggerManager.getInstance(project).debugSessions.lastOrNull { !it.isStopped }

/** Runs [body] on the project's paused session, or says why it can't. */
fun handleWithPausedSession(project: Project, body: suspend (XDebugSession) -> String): ToolHandler =
  object : ExceptionAwareHandler() {
    override suspend fun tryHandle(): String {
      // activeSession takes the last session in the manager's list that is not stopped, so with
      // several sessions the latest unstopped one is used.
      val session = activeSession(project) ?: error("There is no debugger session")
      if (!session.isPaused) error("The debugger session is not paused")
      return body(session)
    }
  }

/**
 * The extension and the function above both compile to a static method taking a Project and a
 * function, so one of them needs another JVM name.
 */
@JvmName("handleWithPausedSessionOf")
fun Project.handleWithPausedSession(body: suspend (XDebugSession) -> String): ToolHandler = handleWithPausedSession(this, body)

/** Runs [body] on the project's running (not paused) session, or says why it can't. */
fun handleWithRunningSession(project: Project, body: suspend (XDebugSession) -> String): ToolHandler =
  object : ExceptionAwareHandler() {
    override suspend fun tryHandle(): String {
      val session = activeSession(project) ?: error("There is no debugger session")
      // Stepping-style or pause commands need a session that is running, so a paused session is
      // refused here, the reverse of handleWithPausedSession.
      if (session.isPaused) error("The debugger session is already paused")
      return body(session)
    }
  }

/** The debugger's state, with its threads while it is paused. */
fun ToolContext.debuggerStateHandler(): ToolHandler =
  object : ExceptionAwareHandler() {
    override suspend fun tryHandle(): String {
      // The three answers are NOT_STARTED (no unstopped session), RUNNING and PAUSED. Only PAUSED
      // carries threads, and threadsOf returns its own map, so the thread list sits under
      // threads.threads.
      val session = activeSession(project) ?: return gson.toJson(mapOf("state" to "NOT_STARTED"))
      if (!session.isPaused) return gson.toJson(mapOf("state" to "RUNNING"))
      return gson.toJson(mapOf("state" to "PAUSED", "threads" to threadsOf(session)))
    }
  }

/**
 * A pretty-printing Gson shared by the bodies below that do not take one as a parameter.
 */
private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

/** The body of get_threads: the paused session's state and threads as JSON. */
fun threadsBody(gson: Gson): suspend (XDebugSession) -> String = { session ->
  gson.toJson(mapOf("state" to "PAUSED", "threads" to threadsOf(session)))
}

/** The body of debugger_pause: pauses, then reports the threads where the program stopped. */
fun pauseDebuggerBody(): suspend (XDebugSession) -> String = { session ->
  session.pause()
  withTimeout(WAIT_MS) { while (!session.isPaused && !session.isStopped) kotlinx.coroutines.delay(50) }
  if (session.isPaused) gson.toJson(mapOf("state" to "PAUSED", "threads" to threadsOf(session))) else "The debugger session ended"
}

/** The body of debugger_resume. */
fun resumeDebuggerBody(): suspend (XDebugSession) -> String = { session ->
  session.resume()
  "Sent the resume command"
}

/**
 * Each frame of the chosen thread is reduced to its file name, 1-based line and the frame's
 * toString() as the method; type stays null.
 */
fun GetStackFramesArgs.stackFramesHandler(): suspend (XDebugSession) -> String = { session ->
  gson.toJson(framesOf(stackOf(session, thread)).map { it.toFrame() })
}

/**
 * Variables are listed one level deep: withChildren is false, so each has only its name, value and
 * type.
 */
fun GetFrameVariablesArgs.frameVariablesHandler(): suspend (XDebugSession) -> String = { session ->
  val frame = frameOf(session, thread, frameIndex)
  gson.toJson(childrenOf(frame).map { (name, value) -> variableOf(name, value, withChildren = false) })
}

/**
 * The expression is evaluated in the chosen frame at its source position, and the result is
 * reported with its direct children.
 */
fun EvaluateExpressionArgs.evaluateExpressionHandler(): suspend (XDebugSession) -> String = { session ->
  val frame = frameOf(session, thread, frameIndex)
  val evaluator = frame.evaluator ?: error("The debugger cannot evaluate expressions in this frame")
  val value = suspendCancellable<XValue> { done, fail ->
    evaluator.evaluate(expression, object : XDebuggerEvaluator.XEvaluationCallback {
      // Either callback completes the wait in suspendCancellable; an error message becomes the
      // tool's error text.
      override fun evaluated(result: XValue) = done(result)

      override fun errorOccurred(errorMessage: String) = fail(errorMessage)
    }, frame.sourcePosition)
  }
  gson.toJson(variableOf(expression, value, withChildren = true))
}

/** The file at [fileName], absolute or relative to the project's folder. */
fun getVirtualFile(project: Project, fileName: String): VirtualFile? {
  val file = File(fileName)
  // An absolute path is tried as given, then again under the project's folder with a leading slash
  // removed. For "/app/Main.kt" the candidates are "/app/Main.kt" and "<base>/app/Main.kt"; for
  // "app/Main.kt" only the second. A relative name with no base path gives no candidate and so
  // null.
  val candidates = listOfNotNull(file.takeIf { it.isAbsolute }, project.basePath?.let { File(it, fileName.removePrefix("/")) })
  // refreshAndFindFileByPath refreshes the file system view first, so a file written outside the
  // IDE is still found.
  return candidates.firstNotNullOfOrNull { LocalFileSystem.getInstance().refreshAndFindFileByPath(it.path) }
}

/** Adds a line breakpoint at the 1-based [lineNumber] of [fileName], for the project's running sessions too. */
fun addLineBreakpoint(project: Project, fileName: String, lineNumber: Int): XLineBreakpointImpl {
  val file = getVirtualFile(project, fileName) ?: error("File '$fileName' not found in project")
  val manager = XDebuggerManager.getInstance(project)
  val breakpoint = manager.breakpointManager.addLineBreakpoint(file.url, lineNumber - 1)
  // Each unstopped session is told of the new breakpoint as well.
  manager.debugSessions.filterIsInstance<XDebugSessionImpl>().filter { !it.isStopped }.forEach { it.registerBreakpoint(breakpoint) }
  return breakpoint
}

/** The language of [fileName] by its extension; any language when none is known. */
fun getLanguage(fileName: String): Language =
  (FileTypeManager.getInstance().getFileTypeByExtension(File(fileName).extension) as? LanguageFileType)?.language ?: Language.ANY

/**
 * Bounds every wait for a debugger callback and the pause polling, in milliseconds.
 */
private const val WAIT_MS = 10_000L

/** Waits for a callback's answer: [block] is given the success and failure functions. */
private suspend fun <T> suspendCancellable(block: (done: (T) -> Unit, fail: (String) -> Unit) -> Unit): T {
  // The deferred keeps a result that arrives while block is still running, or from another thread.
  val result = CompletableDeferred<T>()
  // A failure message is wrapped in IllegalStateException so that its message reaches the error
  // response. A callback that fires after the timeout completes a deferred nobody awaits.
  block({ result.complete(it) }, { result.completeExceptionally(IllegalStateException(it)) })
  return withTimeout(WAIT_MS) { result.await() }
}

private suspend fun stacksOf(session: XDebugSession): List<XExecutionStack> {
  // The suspend context exists only while the session is paused.
  val context: XSuspendContext = session.suspendContext ?: error("The debugger session is not paused")
  val stacks = mutableListOf<XExecutionStack>()
  return suspendCancellable { done, fail ->
    context.computeExecutionStacks(object : XSuspendContext.XExecutionStackContainer {
      override fun addExecutionStack(executionStacks: List<XExecutionStack>, last: Boolean) {
        stacks += executionStacks
        // Stacks may arrive in several batches; the list is handed over only with the batch marked
        // last, and without one the wait times out.
        if (last) done(stacks)
      }

      override fun errorOccurred(errorMessage: String) = fail(errorMessage)
    })
  }
}

/**
 * The active stack is reported as SUSPENDED and the others as RUNNING; the group is always blank.
 */
private fun XExecutionStack.toThread(id: Int, active: Boolean) =
  DebuggerThread(displayName, "", id, if (active) "SUSPENDED" else "RUNNING")

private suspend fun threadsOf(session: XDebugSession): Map<String, Any?> {
  val active = session.suspendContext?.activeExecutionStack
  val stacks = stacksOf(session)
  // Ids are 1-based list positions, and the frames of every stack are computed, each under its own
  // timeout.
  val threads = stacks.mapIndexed { index, stack ->
    mapOf("thread" to stack.toThread(index + 1, stack == active), "frames" to framesOf(stack).map { it.toFrame() })
  }
  val activeIndex = stacks.indexOf(active)
  // With stacks [main, worker] and worker active, the ids are 1 and 2 and activeThread has id 2.
  // An active stack missing from the list gets indexOf -1 and so id 0.
  return mapOf("threads" to threads, "activeThread" to active?.toThread(activeIndex + 1, true))
}

/** The stack of [thread] (by its id, then its name), or the active one. */
private suspend fun stackOf(session: XDebugSession, thread: DebuggerThread): XExecutionStack {
  val active = session.suspendContext?.activeExecutionStack
  // A blank name selects the active stack without listing the stacks at all.
  if (thread.name.isBlank()) return active ?: error("The debugger session has no active thread")
  val stacks = stacksOf(session)
  // The id is trusted only when the stack at that position has the same name; otherwise the first
  // stack with that name is taken. For {name "worker", id 2}, stacks[1] is used if it is named
  // worker.
  return stacks.getOrNull(thread.id - 1)?.takeIf { it.displayName == thread.name }
    ?: stacks.firstOrNull { it.displayName == thread.name }
    ?: error("There is no thread ${thread.name}")
}

private suspend fun framesOf(stack: XExecutionStack): List<XStackFrame> {
  val frames = mutableListOf<XStackFrame>()
  return suspendCancellable { done, fail ->
    stack.computeStackFrames(0, object : XExecutionStack.XStackFrameContainer {
      override fun addStackFrames(stackFrames: List<XStackFrame>, last: Boolean) {
        frames += stackFrames
        if (last) done(frames)
      }

      override fun errorOccurred(errorMessage: String) = fail(errorMessage)
    })
  }
}

/**
 * An index past the end, or a negative one, finds no frame and becomes an error.
 */
private suspend fun frameOf(session: XDebugSession, thread: DebuggerThread, frameIndex: Int): XStackFrame =
  framesOf(stackOf(session, thread)).getOrNull(frameIndex) ?: error("There is no frame $frameIndex")

private fun XStackFrame.toFrame(): DebuggerFrame {
  val position = sourcePosition
  // Source positions count lines from 0, so 1 is added; only the file's name is kept, not its
  // path.
  return DebuggerFrame(position?.file?.name, position?.let { it.line + 1 }, method = toString())
}

private suspend fun childrenOf(container: XValueContainer): List<Pair<String, XValue>> {
  val collected = mutableListOf<Pair<String, XValue>>()
  return suspendCancellable { done, fail ->
    container.computeChildren(object : XCompositeNode {
      override fun addChildren(children: XValueChildrenList, last: Boolean) {
        // Names and values are paired by index within each batch and gathered until the last
        // batch.
        for (i in 0 until children.size()) collected += children.getName(i) to children.getValue(i)
        if (last) done(collected)
      }

      override fun setErrorMessage(errorMessage: String) = fail(errorMessage)
    })
  }
}

/** A value as the tools report it: its name, shown value and type, and (for an evaluation) its children. */
private suspend fun variableOf(name: String, value: XValue, withChildren: Boolean): Map<String, Any?> {
  // Only setPresentation completes the wait, with the type, the shown text and whether children
  // exist; if it is never called, the wait times out.
  val presentation = suspendCancellable<Triple<String?, String, Boolean>> { done, _ ->
    value.computePresentation(object : XValueNode {
      override fun setPresentation(icon: Icon?, type: String?, value: String, hasChildren: Boolean) =
        done(Triple(type, value, hasChildren))
    }, XValuePlace.TREE)
  }
  val (type, shown, hasChildren) = presentation
  val children =
    if (withChildren && hasChildren) childrenOf(value).map { (childName, child) -> variableOf(childName, child, withChildren = false) }
    else null
  // The linked map keeps the keys in the order name, value, type, children; a null type or
  // children is dropped, so those keys are left out of the JSON.
  return linkedMapOf("name" to name, "value" to shown, "type" to type, "children" to children).filterValues { it != null }
}
