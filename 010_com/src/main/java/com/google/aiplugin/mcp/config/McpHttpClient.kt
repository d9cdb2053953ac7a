package com.google.aiplugin.mcp.config

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.Disposable
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.sse.SSE

/** The HTTP client shared by the MCP servers reached over HTTP (server-sent events or streamable HTTP). */
@Service
class McpHttpClient : Disposable {
  val client: HttpClient = HttpClient(CIO) {
    install(SSE)
    install(HttpTimeout)
  }

  override fun dispose() = client.close()

  companion object {
    @JvmStatic
    fun getInstance(): McpHttpClient = ApplicationManager.getApplication().getService(McpHttpClient::class.java)
  }
}
