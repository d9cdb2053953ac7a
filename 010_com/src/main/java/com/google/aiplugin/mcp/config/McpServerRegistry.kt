/*
 * Starts a client for each enabled MCP server in a name-to-config map and keeps the connected ones
 * by name. The init block launches one IO coroutine that walks the configs and picks a
 * local-process, SSE or streamable-HTTP setup by config type. It then either stores the client or
 * posts a warning notification. Each setup method turns ordinary exceptions into a Failure result
 * but rethrows control-flow and cancellation exceptions. dispose closes every stored client,
 * logging close failures, and blocks until it is done.
 */
package com.google.aiplugin.mcp.config

import com.google.aiplugin.mcp.McpHostBundle
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessIOExecutorService
import com.intellij.ide.actions.ShowLogAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import com.intellij.util.ModalityUiUtil
import io.ktor.client.plugins.timeout
import io.modelcontextprotocol.kotlin.sdk.Implementation
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.StdioClientTransport
import io.modelcontextprotocol.kotlin.sdk.client.mcpSse
import io.modelcontextprotocol.kotlin.sdk.client.mcpStreamableHttp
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

/**
 * Maintains a registry of configured MCP servers and the clients connected to them.
 */
class McpServerRegistry(
  val configuredMcpServers: Map<String, McpServerConfig>,
  val coroutineScope: CoroutineScope,
) : Disposable {

  internal companion object {
    val LOG = logger<McpServerRegistry>()
  }

  /**
   * Returns a snapshot of the map. Servers still being set up by the init coroutine are missing,
   * so an early caller can get a partial or empty list.
   */
  fun getClients(): List<Client> = runningMcpServers.values.toList()

  /**
   * Keyed by configured server name. The coroutine launched in init writes to it while getClients
   * and dispose may read it from other threads.
   */
  private val runningMcpServers = ConcurrentHashMap<String, Client>()

  init {
    // Runs after runningMcpServers is initialised, because property initialisers and init blocks
    // run in declaration order. Servers are set up one after another, so a slow connect delays
    // every later entry.
    coroutineScope.launch(Dispatchers.IO) {
      for ((name, config) in configuredMcpServers) {
        if (!config.enabled) continue
        // Config types other than the three handled here give null and are skipped without a
        // notification.
        val result = when (config) {
          is LocalMcpServerConfig -> createLocalClient(name, config)
          is HttpSSEMcpServerConfig -> createHttpClient(name, config)
          is StreamableHttpMcpServerConfig -> createStreamableHttpClient(name, config)
          else -> null
        }
        when (result) {
          is SetupResult.Success -> runningMcpServers[name] = result.client
          is SetupResult.Failure -> notifyServerSetupFailed(result.serverName, result.exception)
          null -> {}
        }
      }
    }
  }

  private suspend fun createLocalClient(name: String, config: LocalMcpServerConfig): SetupResult {
    val commandLine =
      GeneralCommandLine().withExePath(config.command).withParameters(config.args)
        .withEnvironment(config.env).withRedirectErrorStream(false)
    // Declared outside the try so the catch block can destroy a process that started before
    // transport setup or connect failed.
    var startedProcess: Process? = null
    try {
      val process = commandLine.createProcess()
      startedProcess = process
      LOG.info("Started MCP server ${name}")

      val transport = StdioClientTransport(
        input = process.inputStream.asSource().buffered(),
        output = process.outputStream.asSink().buffered(),
      )

      // Forward the server's stderr to the log
      ProcessIOExecutorService.INSTANCE.submit {
        // useLines keeps reading until the process closes stderr or exits. Empty lines are dropped
        // rather than logged.
        process.errorStream.bufferedReader().useLines { lines ->
          for (line in lines) {
            if (line.isNotEmpty()) LOG.warn("${name}: $line")
          }
        }
        LOG.info("${name} stderr closed")
      }
      val client = Client(Implementation("aiplugin-mcp-client-${name}", "0.0.1"))
      // If connect throws, control reaches the catch block, which destroys the already running
      // process.
      client.connect(transport)
      return SetupResult.Success(serverName = name, client = client)
    } catch (e: Exception) {
      // Destroys the process before deciding whether to rethrow, so the child is not left running
      // even on cancellation.
      startedProcess?.destroy()
      if (e is com.intellij.openapi.diagnostic.ControlFlowException || e is CancellationException) {
        throw e
      }
      LOG.warn(e)
      return SetupResult.Failure(serverName = name, exception = e)
    }
  }

  private suspend fun createHttpClient(
    name: String, config: HttpSSEMcpServerConfig
  ): SetupResult {
    try {
      // Every HTTP-based server shares this one client. Per-server headers and timeouts are
      // applied only to this request's configuration.
      val httpClient = McpHttpClient.getInstance().client
      return SetupResult.Success(
        serverName = name, client = httpClient.mcpSse(config.url) {
          config.headers.forEach { (key, value) ->
            headers.append(key, value)
          }
          // A timeout of zero or less sets no request timeout for this connection.
          if (config.timeout > 0) {
            timeout {
              requestTimeoutMillis = config.timeout
            }
          }
        }
      )
    } catch (e: Exception) {
      if (e is com.intellij.openapi.diagnostic.ControlFlowException || e is CancellationException) {
        throw e
      }
      LOG.warn(e)
      return SetupResult.Failure(serverName = name, exception = e)
    }
  }

  private suspend fun createStreamableHttpClient(
    name: String, config: StreamableHttpMcpServerConfig
  ): SetupResult {
    try {
      val httpClient = McpHttpClient.getInstance().client
      return SetupResult.Success(
        serverName = name, client = httpClient.mcpStreamableHttp(config.httpUrl) {
          config.headers.forEach { (key, value) ->
            headers.append(key, value)
          }
          if (config.timeout > 0) {
            timeout {
              requestTimeoutMillis = config.timeout
            }
          }
        })
    } catch (e: Exception) {
      if (e is com.intellij.openapi.diagnostic.ControlFlowException || e is CancellationException) {
        throw e
      }
      LOG.warn(e)
      return SetupResult.Failure(serverName = name, exception = e)
    }
  }

  /**
   * Lets the init loop store a client or report a failure without catching exceptions itself.
   * serverName is carried in both cases.
   */
  sealed interface SetupResult {
    val serverName: String

    data class Success(override val serverName: String, val client: Client) : SetupResult
    data class Failure(override val serverName: String, val exception: Exception) : SetupResult
  }

  /**
   * Joins all failures into one dialog, separated by blank lines. invokeLaterIfNeeded runs it on
   * the UI thread under the current modality.
   */
  @Suppress("DialogTitleCapitalization")
  private fun showServerSetupErrorsDialog(failures: List<SetupResult.Failure>) =
    ModalityUiUtil.invokeLaterIfNeeded(ModalityState.current()) {
      Messages.showErrorDialog(
        /* message = */ failures.joinToString("\n\n") {
          McpHostBundle.message(
            "mcp.host.notifications.error.starting.server",
            it.serverName,
            it.exception.message ?: it.exception.toString()
          )
        },
        /* title = */ "MCP Server Errors",
      )
    }

  /**
   * Falls back to the exception's toString when it has no message. The Show Log action points the
   * user at the stderr and warning lines logged above.
   */
  private fun notifyServerSetupFailed(serverName: String, exception: Exception) {
    val notification =
      NotificationGroupManager.getInstance().getNotificationGroup("Mcp Host").createNotification(
        McpHostBundle.message(
          "mcp.host.notifications.error.starting.server",
          serverName,
          exception.message ?: exception.toString()
        ), NotificationType.WARNING
      )
    notification.addAction(ShowLogAction.notificationAction())
    // A null project shows the notification without tying it to any open project.
    notification.notify(null)
  }

  override fun dispose() {
    // Blocks the disposing thread until the close calls below have returned.
    runBlocking {
      runningMcpServers.map { (name, client) ->
        coroutineScope {
          async {
            try {
              client.close()
            } catch (e: Exception) {
              // Catching here keeps one failing close from stopping the remaining clients from
              // closing.
              LOG.warn("Failed to close MCP server $name", e)
            }
          }
        }
      }.awaitAll()
    }
  }

  @TestOnly
  fun addClientForTest(client: Client, testDisposable: Disposable) {
    // Use serverVersion.name as a stand-in for serverName when not created with config objects
    val name = client.serverVersion?.name ?: "test-mcp-server"
    // Stored in the same map as real servers, so getClients returns it. A second client with the
    // same name replaces the first.
    runningMcpServers[name] = client
    // Removes the entry when the test's disposable is disposed, so it does not leak into later
    // tests.
    Disposer.register(testDisposable) {
      runningMcpServers.remove(name)
    }
  }
}
