/*
 * Gathers tools from the MCP clients held by a global registry and turns their JSON input schemas
 * into prompt function definitions. This project-level service reads the client list from the
 * registry on every access. It asks each client for its tools concurrently and maps each tool back
 * to the client that offers it, so a later callTool can go to that client. The extension functions
 * below walk a tool's schema recursively, converting nested objects and arrays. A tool window
 * listener reads the client list when the StudioBot window opens for its project.
 */
package com.google.aiplugin.mcp

import com.google.aiplugin.mcp.config.GlobalMcpServerRegistry
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.android.tools.idea.studiobot.prompts.Prompt
import io.modelcontextprotocol.kotlin.sdk.CallToolResultBase
import io.modelcontextprotocol.kotlin.sdk.Implementation
import io.modelcontextprotocol.kotlin.sdk.Tool
import io.modelcontextprotocol.kotlin.sdk.client.Client
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.ClassDiscriminatorMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.annotations.TestOnly

/**
 * Host that coordinates MCP [clients].
 */
@Service(Service.Level.PROJECT)
class McpHost(private val project: Project, private val cs: CoroutineScope) {

  companion object {
    @JvmStatic
    fun getInstance(project: Project) = project.service<McpHost>()

    /**
     * Public so the top-level conversion functions in this file can log schema failures.
     */
    val LOG = Logger.getInstance(McpHost::class.java)

    const val CLIENT_VERSION = "0.0.1"
    const val CLIENT_NAME = "aiplugin-mcp-client"
    const val NOTIFICATION_GROUP_ID = "Mcp Host"

    // Shared, lenient Json configuration for MCP payloads.
    val McpJson: Json =
      Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        isLenient = true
        // With NONE, no class discriminator key is written when polymorphic values are encoded.
        classDiscriminatorMode = ClassDiscriminatorMode.NONE
        explicitNulls = false
      }
  }

  val clients: List<Client>
    get() =
      GlobalMcpServerRegistry.getInstance().getClients()

  /** Maps tools to the client that provides them */
  fun getTools(): Map<Tool, Client> {
    // Read once so that the indexes of the results line up with this list, since each read of the
    // getter asks the registry again.
    val currentClients = clients
    // Blocks the calling thread until every client has answered, while the listTools calls run
    // concurrently in the service scope; if any call throws, awaitAll rethrows and getTools fails.
    val tools =
      runBlocking {
        currentClients.map { client ->
          cs.async {
            // A null listing counts as no tools, so that client adds no entries.
            client.listTools()?.tools ?: emptyList()
          }
        }.awaitAll()
      }

    val results = mutableMapOf<Tool, Client>()
    tools.forEachIndexed { i, list ->
      val client = currentClients[i]
      // A tool equal to a key already in the map is reassigned to the later client.
      list.forEach { results[it] = client }
    }
    return results
  }

  suspend fun callTool(client: Client, tool: Tool, arguments: Map<String, Any?>): CallToolResultBase? {
    return client.callTool(tool.name, arguments)
  }

  @TestOnly
  fun createEmptyClient(): Client {
    return Client(Implementation(CLIENT_NAME, CLIENT_VERSION))
  }

  class StudioBotToolWindowListener(private val project: Project) : ToolWindowManagerListener {
    override fun toolWindowShown(toolWindow: ToolWindow) {
      // Reacts only when the shown window is StudioBot and belongs to this listener's project.
      if (toolWindow.id == "StudioBot" && toolWindow.project == project) {
        // Only called for its side effects on the registry
        getInstance(project).clients
      }
    }
  }
}

/**
 * Converts this tool to an equivalent [Prompt.Function]
 *
 * Returns null if the input schema can't be converted.
 */
fun Tool.toPromptFunction(): Prompt.Function? {
  return try {
    // A null description becomes an empty string, and any exception from the schema conversion is
    // caught below.
    Prompt.Function(name, description ?: "", inputSchema.toFunctionParameters())
  }
  catch (e: Exception) {
    McpHost.LOG.warn("Couldn't parse tool input schema: $inputSchema", e)
    return null
  }
}

fun Tool.Input.toFunctionParameters(): List<Prompt.FunctionParameter> {
  val input = this
  return properties.map { (name, typeInfo) ->
    val typeInfo = typeInfo as JsonObject
    val type = typeInfo.toFunctionParameterType()
    val description = typeInfo["description"]?.jsonPrimitive?.contentOrNull ?: ""
    // With no required list, every parameter is optional; for example, with required ["path"] and
    // properties path and mode, only path is marked required.
    val required = input.required?.contains(name) ?: false
    Prompt.FunctionParameter(name, type, description, required)
  }.toList()
}

fun JsonObject.toFunctionParameterType(): Prompt.FunctionParameterType {
  // A missing "type" key throws here, and so do "object" schemas without "properties" and
  // "array" schemas without "items". toPromptFunction catches these and returns
  // null.
  return when (this["type"]!!.jsonPrimitive.content) {
    "number" -> Prompt.FunctionParameterType.Number
    "object" -> {
      val fields = mutableMapOf<String, Prompt.FunctionParameterType>()
      // Each nested property is converted recursively, so objects can nest to any depth.
      this["properties"]!!.jsonObject.forEach { (key, value) ->
        fields[key] = value.jsonObject.toFunctionParameterType()
      }
      // A missing "required" array means no field of the object is required.
      val required = this["required"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
      Prompt.FunctionParameterType.Object(fields, required)
    }
    "string" -> Prompt.FunctionParameterType.String
    "boolean" -> Prompt.FunctionParameterType.Boolean
    "array" -> Prompt.FunctionParameterType.List(this["items"]!!.jsonObject.toFunctionParameterType())
    "integer" -> Prompt.FunctionParameterType.Integer
    // Unknown types fall back to String
    else -> Prompt.FunctionParameterType.String
  }
}
