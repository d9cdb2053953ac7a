package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.client.DapClient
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
}

/** One frame; its children are the variables of its first scope (the locals), asked of the adapter when shown. */
class DapStackFrame(private val client: DapClient, private val scope: CoroutineScope, val frame: StackFrame) : XStackFrame() {
  override fun computeChildren(node: XCompositeNode) {
    scope.launch {
      try {
        val locals = client.scopes(frame.id).scopes.firstOrNull()
        val variables = locals?.let { client.variables(it.variablesReference).variables }.orEmpty()
        node.addChildren(XValueChildrenList().apply { variables.forEach { add(it.name, DapValue(client, scope, it)) } }, true)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        node.setErrorMessage(e.message ?: e.toString())
      }
    }
  }
}

/** A variable: its value and type as the adapter formats them; a structured one has children. */
class DapValue(private val client: DapClient, private val scope: CoroutineScope, val variable: Variable) : XValue() {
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
