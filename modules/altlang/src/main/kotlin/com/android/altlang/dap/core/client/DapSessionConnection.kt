package com.android.altlang.dap.core.client

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import org.eclipse.lsp4j.debug.ExitedEventArguments
import org.eclipse.lsp4j.debug.OutputEventArguments
import org.eclipse.lsp4j.debug.StoppedEventArguments
import org.eclipse.lsp4j.debug.TerminatedEventArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.jsonrpc.json.StreamMessageConsumer
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * A live connection to a debug adapter over [input]/[output] (the adapter process's stdout/stdin, or a socket):
 * the [client] for requests, the adapter's events (initialized, stopped, output, terminated), and every message
 * on the wire in [wireMessages].
 */
class DapSessionConnection(
  input: InputStream,
  output: OutputStream,
  val process: Process? = null,
  protocolExtensions: List<com.android.altlang.dap.core.adapter.DapProtocolExtension> = emptyList(),
) : AutoCloseable {
  private val wire = MutableSharedFlow<DapWireMessage>(replay = 1024, extraBufferCapacity = 1024)

  /** Every message sent and received, in order. */
  val wireMessages: SharedFlow<DapWireMessage> = wire

  val initialized = CompletableDeferred<Unit>()
  val terminated = CompletableDeferred<Unit>()
  val stoppedEvents = Channel<StoppedEventArguments>(Channel.UNLIMITED)
  val outputEvents = Channel<OutputEventArguments>(Channel.UNLIMITED)

  @Volatile
  var exitCode: Int? = null
    private set

  private val events = object : IDebugProtocolClient {
    override fun initialized() {
      initialized.complete(Unit)
    }

    override fun stopped(args: StoppedEventArguments) {
      stoppedEvents.trySend(args)
    }

    override fun output(args: OutputEventArguments) {
      outputEvents.trySend(args)
    }

    override fun exited(args: ExitedEventArguments) {
      exitCode = args.exitCode
    }

    override fun terminated(args: TerminatedEventArguments?) {
      terminated.complete(Unit)
    }
  }

  private val executor = Executors.newCachedThreadPool { Thread(it, "DAP connection").apply { isDaemon = true } }
  private val listening: Future<Void>
  val client: DapClient

  init {
    val launcher = org.eclipse.lsp4j.jsonrpc.debug.DebugLauncher.Builder<org.eclipse.lsp4j.debug.services.IDebugProtocolServer>()
      .setLocalServices(listOf(events) + protocolExtensions)
      .setRemoteInterface(org.eclipse.lsp4j.debug.services.IDebugProtocolServer::class.java)
      .setInput(input).setOutput(output).setExecutorService(executor)
      .wrapMessages { consumer: MessageConsumer ->
      // The outgoing stream is the one that writes JSON; every other consumer handles what came in.
      val direction = if (consumer is StreamMessageConsumer) DapWireDirection.OUTGOING else DapWireDirection.INCOMING
      MessageConsumer { message ->
        wire.tryEmit(DapWireMessage(direction, message.toString()))
        consumer.consume(message)
      }
    }.create()
    client = DapClient(launcher.remoteProxy)
    listening = launcher.startListening()
  }

  /** Ends the connection (as [close]). */
  fun dispose() = close()

  override fun close() {
    listening.cancel(true)
    process?.destroy()
    executor.shutdownNow()
    terminated.complete(Unit)
  }

  companion object {
    /** Starts the adapter program [command] with [environment] added to its own and connects to it over its standard streams. */
    fun start(command: List<String>, environment: Map<String, String> = emptyMap()): DapSessionConnection {
      val process = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD)
        .apply { environment().putAll(environment) }.start()
      return DapSessionConnection(process.inputStream, process.outputStream, process)
    }
  }
}
