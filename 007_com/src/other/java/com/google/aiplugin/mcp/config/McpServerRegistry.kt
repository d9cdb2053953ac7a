/*
 * Starts an MCP client for each enabled configured server and keeps the connected ones in a
 * concurrent map keyed by server name. Construction launches one IO coroutine per enabled server
 * in the given scope. Local servers are spawned as child processes that talk over stdin and
 * stdout, while a pool thread copies their stderr into the log. A server whose setup fails is
 * logged, reported through a notification and left out of the map. Because startup is
 * asynchronous, getClients can return fewer clients right after construction, and dispose closes
 * whatever has been registered.
 */
package com.google.aiplugin.mcp.config

import com.google.aiplugin.mcp.McpHostBundle
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessIOExecutorService
import com.intellij.ide.actions.ShowLogAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.StdioClientTransport
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import org.jetbrains.annotations.TestOnly

class McpServerRegistry(
  val configuredMcpServers: Map<String, McpServerConfig>,
  val coroutineScope: CoroutineScope,
  ) : Disposable {

  /**
   * Written from several startup coroutines at once and read by getClients, so it must be
   * concurrent; an entry appears only after connect has returned.
   */
  private val runningMcpServers = ConcurrentHashMap<String, Client>()

  init {
    for ((mcpServerName, mcpServerSpec) in configuredMcpServers) {
      if (!mcpServerSpec.enabled) continue
      // Each launch runs on its own, so init returns before any server is connected.
      coroutineScope.launch(Dispatchers.IO) {
        val client = when (mcpServerSpec) {
          is LocalMcpServerConfig -> createLocalClient(mcpServerName, mcpServerSpec)
          is HttpMcpServerConfig -> createHttpClient(mcpServerName, mcpServerSpec)
          else -> null
        }
        if (client != null) {
          runningMcpServers[mcpServerName] = client
        }
      }
    }
  }

  companion object {
    private val LOG = Logger.getInstance(McpServerRegistry::class.java)
  }

  fun getClients(): List<Client> {
    // Copies the values so callers get a snapshot unaffected by later additions.
    return runningMcpServers.values.toList()
  }

  private suspend fun createLocalClient(
    mcpServerName: String,
    mcpServerSpec: LocalMcpServerConfig
  ): Client? {
    // Declared outside the try so the catch can kill a process that started but whose transport or
    // handshake failed.
    var startedProcess: Process? = null
    try {
      val commandLine =
        GeneralCommandLine()
          .withExePath(mcpServerSpec.command)
          .withParameters(mcpServerSpec.args)
          .withEnvironment(mcpServerSpec.env)
          .withRedirectErrorStream(false)
      val process = commandLine.createProcess()
      startedProcess = process
      LOG.info("Started MCP server $mcpServerName")
      val transport = StdioClientTransport(
        process.inputStream.asSource().buffered(),
        process.outputStream.asSink().buffered(),
      )
      // Draining stderr on another thread keeps a chatty server from blocking on a full pipe; the
      // loop ends when the process closes the stream.
      ProcessIOExecutorService.INSTANCE.submit {
        process.errorStream.bufferedReader().use { reader ->
          val lines = reader.lineSequence()
          lines.forEach {
            // Log every non-empty line the server writes to stderr.
            if (it.isNotEmpty()) {
              LOG.warn("$mcpServerName: $it")
            }
          }
        }
        LOG.info("$mcpServerName stderr closed")
      }
      val client = Client(
        clientInfo = io.modelcontextprotocol.kotlin.sdk.Implementation(
          name = "aiplugin-mcp-client-$mcpServerName",
          version = "0.0.1"
        )
      )
      client.connect(transport)
      return client
    } catch (e: Exception) {
      startedProcess?.destroy()
      // The process is destroyed first, then cancellation and control-flow exceptions propagate
      // without a notification.
      if (e is ControlFlowException || e is CancellationException) throw e
      LOG.warn(e)
      notifyServerSetupFailed(mcpServerName, e)
      return null
    }
  }

  private suspend fun createHttpClient(
    mcpServerName: String,
    mcpServerSpec: HttpMcpServerConfig
  ): Client? {
    return null
  }

  override fun dispose() {
    // Blocks the disposing thread until every close attempt has finished.
    runBlocking {
      val ops = runningMcpServers.map { (mcpServerName, mcpClient) ->
        coroutineScope {
          async {
            try {
              mcpClient.close()
              LOG.info("Client $mcpServerName closed")
            } catch (e: Exception) {
              if (e is ControlFlowException || e is CancellationException) throw e
              // A failed close is only logged, so the remaining clients are still closed.
              LOG.warn("Failed to close MCP server $mcpServerName: $e")
            }
          }
        }
      }
      ops.awaitAll()
    }
  }

  private fun notifyServerSetupFailed(mcpServerName: String, e: Exception) {
    val notificationGroup =
      NotificationGroupManager.getInstance().getNotificationGroup("Mcp Host")
    val notification = notificationGroup.createNotification(
      McpHostBundle.message(
        "mcp.host.notifications.error.starting.server",
        mcpServerName,
        e.message ?: e.toString()
      ),
      NotificationType.WARNING
    )
    notification.addAction(ShowLogAction.notificationAction())
    // A null project means the notification is not tied to any project.
    notification.notify(null)
  }

  @TestOnly
  fun addClientForTest(client: Client, testDisposable: Disposable) {
    // Two test clients reporting the same name overwrite each other's entry.
    val name = client.serverVersion?.name ?: "test-mcp-server"

    runningMcpServers[name] = client

    // Removes the map entry when the test disposable is disposed; the client itself is not closed
    // here.
    Disposer.register(testDisposable) {
      runningMcpServers.remove(name)
    }
  }
}
