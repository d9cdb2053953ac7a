/*
 * Serves the Debug Adapter Protocol to one DapDebugProcess over a loopback socket pair, answering
 * each request with an already completed future. debugProcess builds the IDE side through connect,
 * which runs lsp4j's server launcher on the accepted socket and keeps its client proxy for sending
 * events. The scripted order is initialize, then launch (which sends initialized), then
 * configurationDone (which sends a stopped event), then stackTrace, stepInTargets and stepIn.
 * stackTrace changes its answer once stepIn has recorded a value, and the two public fields let a
 * test read what the IDE sent.
 */
package com.android.altlang.dap

import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.adapter.DapRequestTarget
import com.android.altlang.dap.core.client.DapSessionConnection
import com.android.altlang.dap.core.session.DapDebugProcess
import com.android.altlang.dap.core.session.DapRequestKind
import com.android.altlang.dap.core.session.DapSessionRequest
import com.android.altlang.dap.cxx.CppLanguageProfile
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessHandler
import com.intellij.xdebugger.XDebugSession
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.ConfigurationDoneArguments
import org.eclipse.lsp4j.debug.DisconnectArguments
import org.eclipse.lsp4j.debug.InitializeRequestArguments
import org.eclipse.lsp4j.debug.Source
import org.eclipse.lsp4j.debug.StackFrame
import org.eclipse.lsp4j.debug.StackTraceArguments
import org.eclipse.lsp4j.debug.StackTraceResponse
import org.eclipse.lsp4j.debug.StepInArguments
import org.eclipse.lsp4j.debug.StepInTarget
import org.eclipse.lsp4j.debug.StepInTargetsArguments
import org.eclipse.lsp4j.debug.StepInTargetsResponse
import org.eclipse.lsp4j.debug.StoppedEventArguments
import org.eclipse.lsp4j.debug.launch.DSPLauncher
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Path
import java.util.concurrent.CompletableFuture

/**
 * A debug adapter for the tests, on a loopback socket: it stops thread 3 in `main` (frame 7, line 2 of [source]) after
 * `configurationDone`, offers the step-in targets `twice` (11) and `add` (12), and stops in `add` (frame 8) after a
 * `stepIn`, which it records.
 */
class FakeDapAdapter(private val source: Path) : IDebugProtocolServer {
  /**
   * Set in connect before the launcher starts listening, so every handler that sends an event
   * finds it initialized.
   */
  private lateinit var client: IDebugProtocolClient
  /**
   * Frame id of the last stepInTargets request. It is volatile because lsp4j's listener thread
   * writes it and the test thread reads it.
   */
  @Volatile var targetsFrameId: Int? = null
  /**
   * Thread id and target id of the last stepIn. It stays null until then, which also keeps
   * stackTrace answering with the main frame.
   */
  @Volatile var stepIn: Pair<Int, Int?>? = null

  /** A session's debug process talking to this adapter. */
  fun debugProcess(session: XDebugSession) = DapDebugProcess(
    session,
    connect(),
    CppLanguageProfile(),
    listOf(CppLanguageProfile()),
    mapOf("program" to source.toString()),
    object : ProcessHandler() {
      // The adapter runs in this process, so there is nothing to end; the handler only fills the
      // constructor's slot.
      override fun destroyProcessImpl() {}
    },
    ConsoleViewImpl(session.project, true),
    DapSessionRequest("fake", DapRequestKind.LAUNCH, DapRequestTarget.Program(source.toString(), "cpp", DapExecutionPlatform.localHost())),
  )

  /** Listens on a loopback port and connects the IDE's side to it. */
  private fun connect(): DapSessionConnection {
    val loopback = InetAddress.getLoopbackAddress()
    // Port 0 lets the system pick a free port. A backlog of 1 lets the client's connect complete
    // before accept runs on the same thread. Closing the server socket afterwards leaves both
    // connected sockets open.
    val ideSide = ServerSocket(0, 1, loopback).use { server ->
      Socket(loopback, server.localPort).also {
        val adapterSide = server.accept()
        val launcher = DSPLauncher.createServerLauncher(this, adapterSide.getInputStream(), adapterSide.getOutputStream())
        // The proxy is stored before startListening, so no request can reach a handler while
        // client is still unset.
        client = launcher.remoteProxy
        launcher.startListening()
      }
    }
    return DapSessionConnection(ideSide.getInputStream(), ideSide.getOutputStream())
  }

  /**
   * Advertising step-in targets is what lets the debug process offer a smart step into handler.
   */
  override fun initialize(args: InitializeRequestArguments): CompletableFuture<Capabilities> =
    CompletableFuture.completedFuture(Capabilities().apply { supportsStepInTargetsRequest = true })

  /**
   * The initialized event is sent from inside the handler, before lsp4j writes the launch
   * response.
   */
  override fun launch(args: MutableMap<String, Any>): CompletableFuture<Void> =
    CompletableFuture.completedFuture<Void>(null).also { client.initialized() }

  /**
   * Stops thread 3 as at a breakpoint, which leads the IDE to ask for the stack trace.
   */
  override fun configurationDone(args: ConfigurationDoneArguments?): CompletableFuture<Void> =
    CompletableFuture.completedFuture<Void>(null).also { stopped("breakpoint") }

  override fun stackTrace(args: StackTraceArguments): CompletableFuture<StackTraceResponse> =
    CompletableFuture.completedFuture(StackTraceResponse().apply {
      stackFrames = arrayOf(if (stepIn == null) frame(7, "main", 2) else frame(8, "add", 1))
    })

  override fun stepInTargets(args: StepInTargetsArguments): CompletableFuture<StepInTargetsResponse> {
    targetsFrameId = args.frameId
    return CompletableFuture.completedFuture(StepInTargetsResponse().apply {
      // The order is kept, so variants come back as twice, then add.
      targets = arrayOf(target(11, "twice"), target(12, "add"))
    })
  }

  override fun stepIn(args: StepInArguments): CompletableFuture<Void> {
    // The step is recorded before the stopped event goes out, so the stackTrace that this event
    // triggers already sees add.
    stepIn = args.threadId to args.targetId
    return CompletableFuture.completedFuture<Void>(null).also { stopped("step") }
  }

  override fun disconnect(args: DisconnectArguments?): CompletableFuture<Void> = CompletableFuture.completedFuture(null)

  private fun stopped(why: String) = client.stopped(StoppedEventArguments().apply { reason = why; threadId = 3 })

  private fun frame(id: Int, name: String, line: Int) = StackFrame().apply {
    this.id = id
    this.name = name
    this.line = line
    // Inside apply, a bare source would mean the StackFrame's own property, so the adapter's path
    // is named through the outer this.
    this.source = Source().apply { path = this@FakeDapAdapter.source.toString() }
  }

  private fun target(id: Int, label: String) = StepInTarget().apply {
    this.id = id
    this.label = label
  }
}
