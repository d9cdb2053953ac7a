/*
 * Turns each DAP request the session needs into a suspend call: it fills the lsp4j arguments
 * object, sends it through the proxy and awaits the returned future. Call initialize first,
 * because it records the adapter's answer in capabilities, which callers check before relying on
 * optional features. Requests whose response body carries nothing needed return Unit; the rest
 * hand back lsp4j's response types unchanged. An error response from the adapter completes the
 * future exceptionally, and await rethrows that exception to the caller.
 */
package com.android.altlang.dap.core.client

import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.ConfigurationDoneArguments
import org.eclipse.lsp4j.debug.ContinueArguments
import org.eclipse.lsp4j.debug.ContinueResponse
import org.eclipse.lsp4j.debug.DisconnectArguments
import org.eclipse.lsp4j.debug.EvaluateArguments
import org.eclipse.lsp4j.debug.EvaluateResponse
import org.eclipse.lsp4j.debug.InitializeRequestArguments
import org.eclipse.lsp4j.debug.NextArguments
import org.eclipse.lsp4j.debug.RestartFrameArguments
import org.eclipse.lsp4j.debug.ScopesArguments
import org.eclipse.lsp4j.debug.ScopesResponse
import org.eclipse.lsp4j.debug.SetBreakpointsArguments
import org.eclipse.lsp4j.debug.SetBreakpointsResponse
import org.eclipse.lsp4j.debug.SetExceptionBreakpointsArguments
import org.eclipse.lsp4j.debug.SetExceptionBreakpointsResponse
import org.eclipse.lsp4j.debug.StackTraceArguments
import org.eclipse.lsp4j.debug.StackTraceResponse
import org.eclipse.lsp4j.debug.StepInArguments
import org.eclipse.lsp4j.debug.StepInTargetsArguments
import org.eclipse.lsp4j.debug.StepInTargetsResponse
import org.eclipse.lsp4j.debug.StepOutArguments
import org.eclipse.lsp4j.debug.ThreadsResponse
import org.eclipse.lsp4j.debug.VariablesArguments
import org.eclipse.lsp4j.debug.VariablesResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer

/**
 * The IDE's side of one adapter connection: each request is sent with lsp4j's [IDebugProtocolServer] proxy and
 * its response awaited without blocking. [capabilities] holds what the adapter answered to [initialize].
 */
class DapClient(val server: IDebugProtocolServer) {
  /**
   * Volatile because initialize writes it on one coroutine thread while other threads read it. It
   * is null until initialize has returned, and it stays null if the adapter answered with no
   * capabilities body.
   */
  @Volatile
  var capabilities: DapCapabilities? = null
    private set

  /**
   * Declares 1-based lines and columns and plain file-system paths. Every line number sent later
   * must therefore be 1-based, which is why DapDebugProcess adds 1 to the editor's 0-based
   * breakpoint line. The converted capabilities are both returned and stored.
   */
  suspend fun initialize(adapterId: String, clientId: String = "studio"): DapCapabilities? {
    val args = InitializeRequestArguments().apply {
      this.clientID = clientId
      this.adapterID = adapterId
      linesStartAt1 = true
      columnsStartAt1 = true
      pathFormat = "path"
      supportsVariableType = true
      // With runInTerminal off, the adapter has to start the debuggee itself instead of asking the
      // IDE to open a terminal for it.
      supportsRunInTerminalRequest = false
    }
    // await suspends without blocking a thread until the adapter's response arrives.
    val caps: Capabilities? = server.initialize(args).await()
    return DapCapabilities.from(caps).also { capabilities = it }
  }

  /**
   * The arguments are a free-form map because DAP leaves launch and attach arguments to each
   * adapter. Any response body is discarded.
   */
  suspend fun launch(args: Map<String, Any?>) {
    server.launch(args).await()
  }

  suspend fun attach(args: Map<String, Any?>) {
    server.attach(args).await()
  }

  /**
   * Per DAP, this replaces every breakpoint of the one source named in args with the given list,
   * so callers send a file's full list each time.
   */
  suspend fun setBreakpoints(args: SetBreakpointsArguments): SetBreakpointsResponse = server.setBreakpoints(args).await()

  suspend fun setExceptionBreakpoints(args: SetExceptionBreakpointsArguments): SetExceptionBreakpointsResponse? =
    server.setExceptionBreakpoints(args).await()

  suspend fun configurationDone() {
    server.configurationDone(ConfigurationDoneArguments()).await()
  }

  suspend fun threads(): ThreadsResponse = server.threads().await()

  suspend fun stackTrace(threadId: Int): StackTraceResponse =
    server.stackTrace(StackTraceArguments().apply { this.threadId = threadId }).await()

  suspend fun scopes(frameId: Int): ScopesResponse = server.scopes(ScopesArguments().apply { this.frameId = frameId }).await()

  suspend fun variables(variablesReference: Int): VariablesResponse =
    server.variables(VariablesArguments().apply { this.variablesReference = variablesReference }).await()

  /**
   * With a null frameId, DAP evaluates in the global scope rather than in a stack frame.
   */
  suspend fun evaluate(expression: String, frameId: Int?, context: String = "watch"): EvaluateResponse =
    server.evaluate(EvaluateArguments().apply {
      this.expression = expression
      this.frameId = frameId
      this.context = context
    }).await()

  /**
   * The name copies lsp4j's method, since continue is a Kotlin keyword. The response may be null.
   */
  suspend fun continue_(threadId: Int): ContinueResponse? =
    server.continue_(ContinueArguments().apply { this.threadId = threadId }).await()

  suspend fun next(threadId: Int) {
    server.next(NextArguments().apply { this.threadId = threadId }).await()
  }

  /**
   * A null targetId is a plain step into; a non-null one chooses a target returned by
   * stepInTargets.
   */
  suspend fun stepIn(threadId: Int, targetId: Int? = null) {
    server.stepIn(StepInArguments().apply {
      this.threadId = threadId
      this.targetId = targetId
    }).await()
  }

  suspend fun pause(threadId: Int) {
    server.pause(org.eclipse.lsp4j.debug.PauseArguments().apply { this.threadId = threadId }).await()
  }

  suspend fun stepOut(threadId: Int) {
    server.stepOut(StepOutArguments().apply { this.threadId = threadId }).await()
  }

  /**
   * Per DAP, this is only meaningful when the adapter reported supportsStepInTargetsRequest.
   */
  suspend fun stepInTargets(frameId: Int): StepInTargetsResponse =
    server.stepInTargets(StepInTargetsArguments().apply { this.frameId = frameId }).await()

  /**
   * Per DAP, this is only meaningful when the adapter reported supportsRestartFrame.
   */
  suspend fun restartFrame(frameId: Int) {
    server.restartFrame(RestartFrameArguments().apply { this.frameId = frameId }).await()
  }

  /** Ends the session; [terminateDebuggee] kills a launched program, else it is detached from. */
  suspend fun disconnect(terminateDebuggee: Boolean) {
    server.disconnect(DisconnectArguments().apply { this.terminateDebuggee = terminateDebuggee }).await()
  }
}
