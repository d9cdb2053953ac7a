/*
 * Drives one IDE debug session against a DAP adapter. The first of sessionInitialized or start
 * runs handshake on coroutineScope, which initializes the adapter, leaves launch or attach in
 * flight, waits for the initialized event, sends the breakpoints collected so far and then
 * configurationDone. After that, one loop turns stopped events into suspend contexts and another
 * ends the session on termination. Breakpoint edits are stored per file under a monitor, and each
 * edited file is resent whole under a mutex. Session extensions become participants that see this
 * session through a context object. stop disconnects with a bounded wait, then closes the
 * connection, disposes participants and cancels the scope.
 */
package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.client.DapCapabilities
import com.android.altlang.dap.core.client.DapClient
import com.android.altlang.dap.core.client.DapSessionConnection
import com.android.altlang.dap.core.client.DapWireMessage
import com.android.altlang.dap.core.language.DapLanguageProfile
import com.android.altlang.dap.core.session.ext.DapSessionContext
import com.android.altlang.dap.core.session.ext.DapSessionDescription
import com.android.altlang.dap.core.session.ext.DapSessionExtension
import com.android.altlang.dap.core.session.ext.DapSessionParticipant
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XDropFrameHandler
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler
import com.intellij.xdebugger.ui.XDebugTabLayouter
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.debug.Source
import org.eclipse.lsp4j.debug.SourceBreakpoint
import org.eclipse.lsp4j.debug.SetBreakpointsArguments
import java.nio.file.Path
import kotlin.time.Duration.Companion.milliseconds

/**
 * A debug session driven over DAP: initializes the adapter, sends the [request] with [launchArgs], sends the line
 * breakpoints (each decorated by the session's participants, see [DapSessionExtension]) and `configurationDone`,
 * then reports each stop to the [session] as a [DapSuspendContext].
 */
open class DapDebugProcess(
  session: XDebugSession,
  val connection: DapSessionConnection,
  val profile: DapLanguageProfile,
  val debuggedProfiles: List<DapLanguageProfile>,
  val launchArgs: Map<String, Any?>,
  override val processHandler: ProcessHandler,
  val console: ConsoleView,
  val request: DapSessionRequest,
) : XDebugProcess(session) {
  private val log = Logger.getInstance(DapDebugProcess::class.java)

  /**
   * Every coroutine of the session runs here, and only stop cancels the scope. SupervisorJob keeps
   * one failed child, such as a failed pause, from cancelling the stop-event loop or the others.
   */
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  val client: DapClient
    get() = connection.client

  override fun createConsole(): ConsoleView = console

  /** Completes once `configurationDone` was answered: the debuggee runs under the debugger. */
  val sessionLive = CompletableDeferred<Unit>()

  /**
   * stop reads this to set terminateDebuggee: launched programs are killed by default, attached
   * ones are detached from.
   */
  @Volatile
  var detachPolicy: DapDetachPolicy =
    if (request.kind == DapRequestKind.LAUNCH) DapDetachPolicy.KILL else DapDetachPolicy.DETACH

  /**
   * Keys come from filePath, and insertion order is kept. The monitor on the map guards its
   * contents, while breakpointLock serializes the setBreakpoints calls so sends for one file never
   * interleave.
   */
  private val breakpoints = LinkedHashMap<String, MutableList<XLineBreakpoint<*>>>()
  private val breakpointLock = Mutex()

  /** Where the program last stopped; null while it runs. */
  @Volatile
  private var lastStop: DapSuspendContext? = null

  /**
   * Participants see the session through this object, and each getter reads live state.
   * sessionDescription is rebuilt on every access, and fanOutToSiblings does nothing here.
   */
  private val context = object : DapSessionContext {
    override val coroutineScope: CoroutineScope
      get() = this@DapDebugProcess.coroutineScope
    // Whether the adapter was spawned, and so whether the transport is stdio or socket, is
    // inferred from the connection owning a process. The remap rules come from the sourceMap
    // launch argument.
    override val sessionDescription: DapSessionDescription
      get() = DapSessionDescription(
        sessionName = session.sessionName,
        adapterId = request.adapterId,
        profileId = profile.id,
        debuggedProfileIds = debuggedProfiles.map { it.id },
        request = DapSessionDescription.Request(request.kind, request.kind, request.target.platform, emptyList(), STOP_TIMEOUT_MS.milliseconds),
        clientId = "studio",
        adapterSpawned = connection.process != null,
        transport = if (connection.process != null) "stdio" else "socket",
        runInTerminalSupported = false,
        pathRemap = DapSessionDescription.PathRemap(sourceMapRules(launchArgs["sourceMap"])),
        requestArgs = launchArgs,
      )
    override val wireMessages: Flow<DapWireMessage>
      get() = connection.wireMessages

    override fun capabilities(): DapCapabilities? = client.capabilities

    override fun activeClient(): DapClient = client

    // This is the top frame of the last stop; it is null while the program runs, because onThread
    // clears lastStop.
    override fun currentFrameId(): Int? = lastStop?.activeExecutionStack?.frames?.firstOrNull()?.frame?.id

    override fun currentThreadId(): Int? = lastStop?.threadId

    override fun threadIdOf(thread: XExecutionStack): Int? = (thread as? DapExecutionStack)?.threadId

    override fun dapFrameIdOf(frame: XStackFrame): Int? = (frame as? DapStackFrame)?.frame?.id

    override suspend fun fanOutToSiblings(action: suspend (DapClient) -> Unit) {}
  }

  /**
   * Each extension's attach runs once, here in the constructor. An extension that throws is logged
   * and skipped, and one that returns null is left out. List order decides which participant wins
   * in the firstNotNullOfOrNull lookups below.
   */
  val participants: List<DapSessionParticipant> = DapSessionExtension.EP_NAME.extensionList.mapNotNull {
    runCatching { it.attach(context) }.onFailure { e -> log.warn("Session extension $it failed", e) }.getOrNull()
  }

  init {
    // This runs during construction, before handshake starts.
    participants.forEach { it.configureConsole(console) }
  }

  /** The Debug window's tabs of the participants beside the debugger's own. */
  override fun createTabLayouter(): XDebugTabLayouter = object : XDebugTabLayouter() {
    override fun registerAdditionalContent(ui: RunnerLayoutUi) = participants.forEach { it.registerTabs(ui) }
  }

  /**
   * Registering and unregistering both edit the file's stored list and then resend that whole
   * file.
   */
  private val lineBreakpointHandler = object : XBreakpointHandler<XLineBreakpoint<*>>(XLineBreakpoint::class.java) {
    override fun registerBreakpoint(breakpoint: XLineBreakpoint<*>) = changeBreakpoints(breakpoint) { it += breakpoint }

    override fun unregisterBreakpoint(breakpoint: XLineBreakpoint<*>, temporary: Boolean) =
      changeBreakpoints(breakpoint) { it -= breakpoint }
  }

  override fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> = arrayOf(lineBreakpointHandler)

  /**
   * The first participant that offers a handler wins; if none does, smart step into is off.
   */
  override fun getSmartStepIntoHandler(): XSmartStepIntoHandler<*>? = participants.firstNotNullOfOrNull { it.smartStepIntoHandler() }

  override fun getDropFrameHandler(): XDropFrameHandler? = participants.firstNotNullOfOrNull { it.dropFrameHandler() }

  override fun doGetProcessHandler(): ProcessHandler = processHandler

  /** Runs once the session is live (see [sessionLive]), e.g. to attach a second debugger to the same process. */
  @Volatile
  var onSessionLive: (suspend () -> Unit)? = null

  /**
   * Guards against running handshake twice when both sessionInitialized and an explicit start call
   * happen.
   */
  private val started = java.util.concurrent.atomic.AtomicBoolean(false)

  override fun sessionInitialized() = start()

  /** Starts the session's handshake with the adapter, once. */
  fun start() {
    if (!started.compareAndSet(false, true)) return
    coroutineScope.launch {
      try {
        handshake()
      } catch (e: Exception) {
        // Cancellation is rethrown so that stop cancelling the scope is not reported as a failed
        // start.
        if (e is kotlinx.coroutines.CancellationException) throw e
        log.warn("The debug session could not start", e)
        console.print("Debug session failed: ${e.message}\n", ConsoleViewContentType.ERROR_OUTPUT)
        // Any other failure is shown in the console and ends the IDE session.
        session.stop()
      }
    }
  }

  /** The start handshake, then the stop reports until the adapter ends the session. */
  private suspend fun handshake() {
    client.initialize(request.adapterId)
    participants.forEach { it.onCapabilitiesChanged() }
    // Forwards adapter output to the console until the channel closes or the scope is cancelled.
    coroutineScope.launch { for (output in connection.outputEvents) console.print(output.output, ConsoleViewContentType.NORMAL_OUTPUT) }
    // The adapter answers launch/attach only after configurationDone, or before; both orders are allowed.
    val started = coroutineScope.async {
      // async keeps the launch or attach request in flight while the code below waits for
      // initialized. Awaiting it after configurationDone still surfaces its failure.
      if (request.kind == DapRequestKind.ATTACH) client.attach(launchArgs) else client.launch(launchArgs)
    }
    // If initialized does not arrive within 10 seconds, the handshake carries on instead of
    // failing.
    withTimeoutOrNull(INITIALIZED_TIMEOUT_MS) { connection.initialized.await() }
    // Sends the breakpoints that changeBreakpoints only stored while capabilities were null. The
    // keys are copied under the monitor, and holding breakpointLock makes any later per-file send
    // wait until this flush finishes.
    breakpointLock.withLock { synchronized(breakpoints) { breakpoints.keys.toList() }.forEach { sendBreakpoints(it) } }
    // Participants send their own configuration requests here, before configurationDone lets the
    // debuggee run.
    participants.forEach { it.onBeforeConfigurationDone(client, false) }
    client.configurationDone()
    started.await()
    sessionLive.complete(Unit)
    onSessionLive?.let { action -> coroutineScope.launch { action() } }
    coroutineScope.launch {
      for (stopped in connection.stoppedEvents) {
        // Uses the event's thread, or else the first thread that the threads request reports. If
        // there is no thread at all, the event is skipped.
        val threadId = stopped.threadId ?: client.threads().threads.firstOrNull()?.id ?: continue
        val inlineValues = participants.firstNotNullOfOrNull { it.valueTreeServices()?.inlineValues }
        // Only the stopped thread's stack is fetched.
        val frames = client.stackTrace(threadId).stackFrames.map { DapStackFrame(client, coroutineScope, it, inlineValues) }
        val stop = DapSuspendContext(DapExecutionStack(threadId, frames), stopped.reason)
        // lastStop is set before positionReached, so context queries made during the UI update see
        // this stop.
        lastStop = stop
        session.positionReached(stop)
      }
    }
    coroutineScope.launch {
      // Completes on the adapter's terminated event or when the connection is closed, and then
      // ends the IDE session.
      connection.terminated.await()
      session.stop()
    }
  }

  private fun changeBreakpoints(breakpoint: XLineBreakpoint<*>, change: (MutableList<XLineBreakpoint<*>>) -> Unit) {
    // file: URLs become local paths, and other URLs are kept as they are. This same string is the
    // key and the path sent to the adapter.
    val path = filePath(breakpoint.fileUrl)
    synchronized(breakpoints) { change(breakpoints.getOrPut(path) { mutableListOf() }) }
    // Before the handshake the breakpoints wait; start() sends them all.
    if (client.capabilities != null) coroutineScope.launch { breakpointLock.withLock { sendBreakpoints(path) } }
  }

  /** Sends all line breakpoints of the file at [path] in one `setBreakpoints`, each decorated by the participants. */
  private suspend fun sendBreakpoints(path: String) {
    val capabilities = client.capabilities
    // Disabled breakpoints are left out. An empty list is still sent, which clears the file in the
    // adapter, so removing a file's last breakpoint works.
    val sourceBreakpoints = synchronized(breakpoints) { breakpoints[path].orEmpty().toList() }.filter { it.isEnabled }.map { breakpoint ->
      SourceBreakpoint().apply {
        line = breakpoint.line + 1
        participants.forEach { it.decorateSourceBreakpoint(breakpoint, this, capabilities) }
      }
    }
    client.setBreakpoints(SetBreakpointsArguments().apply {
      // For example, /src/app/main.cpp gets the name main.cpp.
      source = Source().apply { this.path = path; name = Path.of(path).fileName.toString() }
      this.breakpoints = sourceBreakpoints.toTypedArray()
    })
  }

  /**
   * Resume and every step go through onThread, so a context that is not a DapSuspendContext does
   * nothing.
   */
  override fun resume(context: XSuspendContext?) = onThread(context) { client.continue_(it) }

  override fun startStepOver(context: XSuspendContext?) = onThread(context) { client.next(it) }

  override fun startStepInto(context: XSuspendContext?) = onThread(context) { client.stepIn(it) }

  override fun startStepOut(context: XSuspendContext?) = onThread(context) { client.stepOut(it) }

  /** Pauses the debuggee's first thread; its stop is reported like any other. */
  override fun startPausing() {
    coroutineScope.launch {
      // A failure is only logged, and nothing is sent when the adapter reports no threads.
      runCatching { client.threads().threads.firstOrNull()?.id?.let { client.pause(it) } }.onFailure { log.warn("Pause failed", it) }
    }
  }

  private fun onThread(context: XSuspendContext?, action: suspend (Int) -> Unit) {
    val threadId = (context as? DapSuspendContext)?.threadId ?: return
    coroutineScope.launch {
      // Clears the stop and marks the session resumed before the request is sent, so
      // currentFrameId and currentThreadId return null while the program runs.
      lastStop = null
      session.sessionResumed()
      action(threadId)
    }
  }

  override fun stop() {
    // Blocks the calling thread for at most 3 seconds. A failed or slow disconnect is ignored, and
    // teardown continues with closing the connection, disposing participants and cancelling the
    // scope, in that order.
    runBlocking {
      withTimeoutOrNull(STOP_TIMEOUT_MS) {
        runCatching { client.disconnect(terminateDebuggee = detachPolicy == DapDetachPolicy.KILL) }
      }
    }
    connection.close()
    participants.forEach { it.dispose() }
    coroutineScope.cancel()
  }

  /** Where the program stopped: the stopped thread's stack and the adapter's reason. */
  class DapSuspendContext(override val activeExecutionStack: DapExecutionStack, val reason: String?) : XSuspendContext() {
    val threadId: Int
      get() = activeExecutionStack.threadId
  }

  private companion object {
    /**
     * INITIALIZED_TIMEOUT_MS bounds the handshake's wait for initialized. STOP_TIMEOUT_MS bounds
     * disconnect in stop and is also reported in the session description.
     */
    const val INITIALIZED_TIMEOUT_MS = 10_000L
    const val STOP_TIMEOUT_MS = 3_000L

    /** LLDB's `sourceMap` launch argument, a list of `[from, to]` pairs (or a map), as remap rules. */
    fun sourceMapRules(sourceMap: Any?): List<DapSessionDescription.PathRemap.Rule> = when (sourceMap) {
      is Map<*, *> -> sourceMap.map { (from, to) -> DapSessionDescription.PathRemap.Rule(from.toString(), to.toString()) }
      is List<*> -> sourceMap.mapNotNull { pair ->
        (pair as? List<*>)?.takeIf { it.size == 2 }?.let { DapSessionDescription.PathRemap.Rule(it[0].toString(), it[1].toString()) }
      }
      else -> emptyList()
    }

    fun filePath(fileUrl: String): String = if (fileUrl.startsWith("file:")) Path.of(VfsUtilCore.urlToPath(fileUrl)).toString() else fileUrl
  }
}
