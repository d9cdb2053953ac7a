package com.android.altlang.dap.steppingextra

import com.android.altlang.dap.core.client.DapClient
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler
import com.intellij.xdebugger.stepping.XSmartStepIntoVariant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.debug.StepInTarget
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

/**
 * Smart step into over DAP: the calls of the stopped frame's line are the adapter's `stepInTargets` of the current
 * frame, and stepping into one is a `stepIn` with its target id on the stopped thread.
 */
internal class DapSmartStepIntoHandler(
  private val clientProvider: () -> DapClient,
  private val coroutineScope: CoroutineScope,
  private val frameIdProvider: () -> Int?,
  private val threadIdProvider: () -> Int?,
  private val threadIdOf: (XExecutionStack) -> Int?,
) : XSmartStepIntoHandler<DapSmartStepIntoHandler.Variant>() {

  /** One step-in target as the adapter labels it. */
  class Variant(val target: StepInTarget) : XSmartStepIntoVariant() {
    override val text: String
      get() = target.label
  }

  /** The targets of the current frame; none while the program runs. */
  override fun computeSmartStepVariantsAsync(position: XSourcePosition): Promise<List<Variant>> {
    val promise = AsyncPromise<List<Variant>>()
    val frameId = frameIdProvider() ?: return promise.apply { setResult(emptyList()) }
    coroutineScope.launch {
      try {
        promise.setResult(clientProvider().stepInTargets(frameId).targets.orEmpty().map(::Variant))
      } catch (e: CancellationException) {
        promise.setError(e)
        throw e
      } catch (e: Exception) {
        promise.setError(e)
      }
    }
    return promise
  }

  /** Steps into [variant] on the thread of [context], else on the thread that last stopped. */
  override fun startStepInto(variant: Variant, context: XSuspendContext?) {
    val threadId = context?.activeExecutionStack?.let(threadIdOf) ?: threadIdProvider() ?: return
    coroutineScope.launch { clientProvider().stepIn(threadId, variant.target.id) }
  }

  override fun getPopupTitle(position: XSourcePosition): String = "Step Into"
}
