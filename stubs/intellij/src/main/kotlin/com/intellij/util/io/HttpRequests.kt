// Stand-in for the IntelliJ Platform's com.intellij.util.io.HttpRequests: plain HTTP GET requests.
package com.intellij.util.io

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

object HttpRequests {
  @JvmStatic fun request(url: String): RequestBuilder = RequestBuilder(url)

  class RequestBuilder(private val url: String) {
    /** The body of the answer to a GET of the URL, as text; a status that is not 2xx throws [HttpStatusException]. */
    fun readString(indicator: Any?): String {
      val connection = URI(url).toURL().openConnection()
      (connection as? HttpURLConnection)?.let { http ->
        if (http.responseCode !in 200..299) throw HttpStatusException("Request failed with status ${http.responseCode}", http.responseCode, url)
      }
      return connection.getInputStream().use { it.readBytes().toString(Charsets.UTF_8) }
    }
  }

  class HttpStatusException(message: String, val statusCode: Int, val url: String) : IOException(message)
}
