package com.android.tools.asfp.ext.gemini

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

/** Duckie's model answers through the IntelliJ Ext chat bot; one model is one conversation, carried by its session. */
class DuckieModelProviderTest {
  @Test
  fun `a Duckie conversation carries its earlier exchange to the chat bot`() {
    // The model endpoint the chat bot stand-in hands the conversation to: it answers with what it was sent.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/v1/chat/completions") { exchange ->
      val messages = JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject.getAsJsonArray("messages")
      val answer = "${messages.size()} messages, last: ${messages.last().asJsonObject["content"].asString}"
      val body = """{"choices": [{"message": {"role": "assistant", "content": "$answer"}}]}""".toByteArray()
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
    System.setProperty("asfg.ext.chat.url", "http://127.0.0.1:${server.address.port}/v1")
    try {
      val model = DuckieModelProvider().model
      fun ask(question: String) = runBlocking { model.generateContent(buildPrompt(null) { userMessage { text(question, emptyList()) } }).toList() }
        .joinToString("") { (it as Content.TextContent).response }
      assertEquals("1 messages, last: hello", ask("hello"))
      assertEquals("3 messages, last: again", ask("again"))
    } finally {
      System.clearProperty("asfg.ext.chat.url")
      server.stop(0)
    }
  }
}
