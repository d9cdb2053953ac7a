package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.adapter.DapAdapterDescriptor
import com.android.altlang.dap.core.adapter.DapRequestTarget
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleView
import com.android.altlang.dap.core.client.DapSessionConnection
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XSessionStartedResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DapSessions {
  /**
   * The arguments a request for [target] is sent with: the adapter's target arguments (pid or program), then
   * [args], then [userOverrides], each later one winning, completed by the adapter for the target's platform.
   */
  fun effectiveRequestArgs(
    descriptor: DapAdapterDescriptor,
    target: DapRequestTarget,
    args: Map<String, Any?>,
    userOverrides: Map<String, Any?>,
  ): MutableMap<String, Any?> = LinkedHashMap<String, Any?>().apply {
    putAll(descriptor.targetRequestArgs(target))
    putAll(args)
    putAll(userOverrides)
    descriptor.completeForPlatform(target, this)
  }

  /**
   * The arguments a request for [target] is sent with: the adapter's target arguments, then the target's resolved
   * arguments [imported] (none when null), then the user's [template], each later one winning.
   */
  @JvmName("effectiveRequestArgsOver")
  fun effectiveRequestArgs(
    adapter: DapAdapterDescriptor,
    target: DapRequestTarget,
    imported: Map<String, Any?>?,
    template: Map<String, Any?>,
  ): MutableMap<String, Any?> = effectiveRequestArgs(adapter, target, imported.orEmpty(), template)

  /**
   * Starts the session [spec] describes: the adapter program, connected over its standard streams, and a debug
   * session on it with its own Debug tab; ending the session ends the adapter.
   */
  suspend fun startSession(project: Project, spec: DapSessionSpec): XSessionStartedResult =
    withContext(Dispatchers.IO) {
      val connection = DapSessionConnection.start(spec.adapter.adapterCommand(), spec.adapter.adapterEnvironment())
      val handler = object : ProcessHandler() {
        override fun destroyProcessImpl() {
          connection.close()
          notifyProcessTerminated(0)
        }
      }
      val starter = object : XDebugProcessStarter() {
        override fun start(session: XDebugSession): XDebugProcess = DapDebugProcess(
          session, connection, spec.language, spec.runtimePathLanguages, spec.requestArgs.toMap(), handler,
          createConsole(project, spec.adapter.consolePrompt), DapSessionRequest.forTarget(spec.adapter, spec.target),
        )
      }
      withContext(Dispatchers.EDT) {
        XDebuggerManager.getInstance(project).newSessionBuilder(starter).sessionName(spec.sessionName).startSession()
      }
    }

  /** The session's console, where the adapter's output and the user's commands go. */
  fun createConsole(project: Project, prompt: String): ConsoleView = ConsoleViewImpl(project, true)
}
