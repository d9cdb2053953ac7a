/*
 * Loads MCP server definitions from mcp.json in the IDE config directory and keeps one
 * McpServerRegistry built from them as an application service. createRegistry reads the file only
 * when MCP servers are enabled in settings, and turns parse failures into a warning notification
 * and an empty server map. refreshServers swaps in a newly built registry and disposes the old
 * one. getClients and the test hook delegate to whichever registry is current, and disposing the
 * service disposes that registry.
 */
package com.google.aiplugin.mcp.config

import com.google.aiplugin.mcp.McpHost
import com.google.aiplugin.mcp.McpHostBundle
import com.intellij.codeWithMe.ClientId
import com.intellij.ide.actions.ShowLogAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.Disposer
import io.modelcontextprotocol.kotlin.sdk.client.Client
import java.nio.file.Files
import kotlin.io.path.readText
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.TestOnly

/**
 * A service for managing the lifecycle of globally-defined MCP servers.
 */
@Service
class GlobalMcpServerRegistry(
    private val coroutineScope: CoroutineScope,
) : Disposable {
    companion object {
        const val CONFIGURATION_FILE: String = "mcp.json"

        @JvmStatic
        fun parseConfig(
            content: String,
        ): Map<String, McpServerConfig> =
            run {
                // The shared McpHost.McpJson decodes the text into McpServers, and only its
                // mcpServers map is returned; malformed input throws to the caller.
                val mcpJson = McpHost.McpJson;
                mcpJson.serializersModule
                mcpJson.decodeFromString(McpServers.serializer(), content)
            }.mcpServers

        @JvmStatic
        fun getInstance(): GlobalMcpServerRegistry =
            ApplicationManager.getApplication().getService(
                GlobalMcpServerRegistry::class.java,
            ) ?: throw RuntimeException(
                "Cannot find service ${GlobalMcpServerRegistry::class.java.name}" +
                    " (classloader=${GlobalMcpServerRegistry::class.java.classLoader}" +
                    ", client=${ClientId.currentOrNull})",
            )
    }

    /**
     * Built during construction, so the file is read as soon as the service is created.
     */
    private var registry: McpServerRegistry = createRegistry()

    /**
     * Stops the running servers and starts the ones mcp.json names now, when the MCP servers are
     * enabled in the settings.
     */
    fun refreshServers() {
        val old = registry
        // The field points at the new registry before the old one is disposed.
        registry = createRegistry()
        Disposer.dispose(old)
    }

    private fun createRegistry(): McpServerRegistry =
        run {
            val mcpJsonPath = PathManager.getConfigDir().resolve(CONFIGURATION_FILE)
            val servers =
                if (!McpServersConfigurable.isMcpServersEnabled()) {
                    emptyMap()
                } else if (Files.exists(mcpJsonPath)) {
                    try {
                        parseConfig(mcpJsonPath.readText())
                    } catch (e: Exception) {
                        logger<GlobalMcpServerRegistry>().warn("Could not parse configuration file", e)
                        notifyInvalidConfiguration(e.message ?: e.toString())

                        emptyMap()
                    }
                } else {
                    emptyMap()
                }

            McpServerRegistry(configuredMcpServers = servers, coroutineScope = coroutineScope)
        }

    private fun notifyInvalidConfiguration(message: String) {
        NotificationGroupManager
            .getInstance()
            .getNotificationGroup("Mcp Host")
            .createNotification(
                McpHostBundle.message("mcp.host.notifications.configuration.parse.error", CONFIGURATION_FILE, message),
                NotificationType.WARNING,
            ).apply {
                // Opens the IDE log, where the full exception was written above.
                addAction(ShowLogAction.notificationAction())
            }.notify(null)
    }

    fun getClients(): List<Client> = registry.getClients()

    @TestOnly
    fun addClientForTest(
        client: Client,
        testDisposable: Disposable,
    ) {
        registry.addClientForTest(client, testDisposable)
    }

    override fun dispose() {
        // Only the current registry is disposed here; earlier ones were disposed by
        // refreshServers.
        Disposer.dispose(registry)
    }
}
