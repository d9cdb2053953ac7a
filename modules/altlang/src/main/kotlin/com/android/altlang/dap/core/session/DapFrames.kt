package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.client.DapClient
import com.android.altlang.dap.core.session.ext.DapInlineValues
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.ThreeState
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XInlineDebuggerDataCallback
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.debug.StackFrame
import org.eclipse.lsp4j.debug.Variable

/** A stopped thread's stack as the adapter reported it, innermost frame first. */
class DapExecutionStack(
  val threadId: Int,
  val frames: List<DapStackFrame>,
) : XExecutionStack("Thread $threadId") {
  override val topFrame: XStackFrame?
    get() = frames.firstOrNull()

  override fun computeStackFrames(firstFrameIndex: Int, container: XStackFrameContainer) {
    container.addStackFrames(frames.drop(firstFrameIndex), true)
  }
}

/**
 * One frame; its children are the variables of its first scope (the locals), asked of the adapter when shown, each shown
 * inline on the lines that [inlineValues] finds for it.
 */
class DapStackFrame(
  private val client: DapClient,
  private val scope: CoroutineScope,
  val frame: StackFrame,
  private val inlineValues: DapInlineValues? = null,
) : XStackFrame() {
  /** The frame's line in its source file, when the adapter gave a path that exists here. */
  override val sourcePosition: XSourcePosition? by lazy {
    val path = frame.source?.path ?: return@lazy null
    XDebuggerUtil.getInstance().createPosition(LocalFileSystem.getInstance().findFileByPath(path), frame.line - 1)
  }

  /** Evaluates in the frame through the adapter; the result is a variable named by the expression. */
  override val evaluator: XDebuggerEvaluator = object : XDebuggerEvaluator() {
    override fun evaluate(expression: String, callback: XEvaluationCallback, expressionPosition: XSourcePosition?) {
      scope.launch {
        try {
          val result = client.evaluate(expression, frame.id)
          val variable = Variable().apply {
            name = expression
            value = result.result
            type = result.type
            variablesReference = result.variablesReference
          }
          callback.evaluated(DapValue(client, scope, variable))
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          callback.errorOccurred(e.message ?: e.toString())
        }
      }
    }
  }

  /** The frame's function, as the adapter names it. */
  override fun toString(): String = frame.name

  override fun computeChildren(node: XCompositeNode) {
    scope.launch {
      try {
        val locals = client.scopes(frame.id).scopes.firstOrNull()
        val variables = locals?.let { client.variables(it.variablesReference).variables }.orEmpty()
        val inline = inlineValues?.let { scanner -> sourcePosition?.let { it to scanner } }
        node.addChildren(XValueChildrenList().apply { variables.forEach { add(it.name, DapValue(client, scope, it, inline)) } }, true)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        node.setErrorMessage(e.message ?: e.toString())
      }
    }
  }
}

/**
 * A variable: its value and type as the adapter formats them; a structured one has children. A frame's local is shown
 * inline on the lines near its frame's position that the [inline] scanner finds its name on.
 */
class DapValue(
  private val client: DapClient,
  private val scope: CoroutineScope,
  val variable: Variable,
  private val inline: Pair<XSourcePosition, DapInlineValues>? = null,
) : XValue() {
  override fun computeInlineDebuggerData(callback: XInlineDebuggerDataCallback): ThreeState {
    val (position, scanner) = inline ?: return ThreeState.UNSURE
    for (line in scanner.linesFor(position.file, variable.name, position.line)) {
      XDebuggerUtil.getInstance().createPosition(position.file, line)?.let(callback::computed)
    }
    return ThreeState.YES
  }

  override fun computePresentation(node: XValueNode, place: XValuePlace) {
    node.setPresentation(null, variable.type, variable.value, variable.variablesReference > 0)
  }

  override fun computeChildren(node: XCompositeNode) {
    if (variable.variablesReference <= 0) return super.computeChildren(node)
    scope.launch {
      try {
        val children = client.variables(variable.variablesReference).variables
        node.addChildren(XValueChildrenList().apply { children.forEach { add(it.name, DapValue(client, scope, it)) } }, true)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        node.setErrorMessage(e.message ?: e.toString())
      }
    }
  }
}
