// Stand-in for the IntelliJ Platform's com.intellij.util.io.HttpRequests: an HTTP GET of a URL with timeouts, its body
// read as bytes or text.
package com.intellij.util.io

import java.net.HttpURLConnection
import java.net.URI

object HttpRequests {
  @JvmStatic fun request(url: String): RequestBuilder = RequestBuilder(url)

  class RequestBuilder internal constructor(private val url: String) {
    private var connectTimeout = 10_000
    private var readTimeout = 60_000

    fun connectTimeout(millis: Int) = apply { connectTimeout = millis }

    fun readTimeout(millis: Int) = apply { readTimeout = millis }

    fun <T> connect(processor: (Request) -> T): T {
      val connection = URI(url).toURL().openConnection() as HttpURLConnection
      connection.connectTimeout = connectTimeout
      connection.readTimeout = readTimeout
      try {
        if (connection.responseCode >= 400) throw HttpStatusException("Request failed with status code ${connection.responseCode}", connection.responseCode, url)
        return processor(Request(connection))
      } finally {
        connection.disconnect()
      }
    }

    fun readString(@Suppress("UNUSED_PARAMETER") indicator: Any?): String = connect { it.readString(null) }
  }

  class Request internal constructor(private val connection: HttpURLConnection) {
    fun readBytes(@Suppress("UNUSED_PARAMETER") indicator: Any?): ByteArray = connection.inputStream.use { it.readBytes() }

    /**
     * Always decodes as UTF-8 and ignores the indicator; the platform's version takes the charset
     * from the response and reports progress to the indicator.
     */
    fun readString(@Suppress("UNUSED_PARAMETER") indicator: Any?): String = String(readBytes(null), Charsets.UTF_8)
  }

  class HttpStatusException(message: String, val statusCode: Int, val url: String) : java.io.IOException(message)
}
