package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.google.aiplugin.agents.Response
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** The material symbol download asks the symbol source (here a local server, by material.symbols.base.url) for the
 *  symbol of the given settings, size and name; a symbol it does not have, or bad arguments, give an error. */
class DownloadMaterialSymbolToolTest {
  @Test
  fun `a symbol is downloaded by its settings, size and name, and a missing one is reported`() = runBlocking {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
      val body = if (exchange.requestURI.rawPath == "/render/v1/Google+Symbols:FILL@1/24dp/home.kt") "val Home = ImageVector()" else null
      exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.length?.toLong() ?: -1)
      exchange.responseBody.use { out -> body?.let { out.write(it.toByteArray()) } }
    }
    server.start()
    System.setProperty("material.symbols.base.url", "http://127.0.0.1:${server.address.port}")
    try {
      fun call(name: String, size: Int = 24) =
        runBlocking { DownloadMaterialSymbolTool.Handler(DownloadMaterialSymbolArgs(settings = "FILL@1", size = size, name = name, ext = "kt")).handle() }
      assertEquals("val Home = ImageVector()", call("home").text())
      assertEquals(Response.ToolExecutionStatus.INVALID_URL, call("nowhere").executionStatus)
      assertEquals(Response.ToolExecutionStatus.INVALID_ARGUMENTS, call("home", size = 0).executionStatus)
    }
    finally {
      System.clearProperty("material.symbols.base.url")
      server.stop(0)
    }
  }
}
