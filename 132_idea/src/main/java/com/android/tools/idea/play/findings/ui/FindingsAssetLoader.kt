/*
 * Fetches image bytes over HTTP on the IO dispatcher and keeps them in a per-project in-memory map
 * keyed by URL, so later loads of the same URL skip the network.
 */
package com.android.tools.idea.play.findings.ui

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the images of findings (screenshots) by their URLs, each once per project. */
@Service(Service.Level.PROJECT)
class FindingsAssetLoader(private val project: Project) {
  private val http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
  /**
   * Entries are never removed; they live as long as this project service does.
   */
  private val cache = ConcurrentHashMap<String, ByteArray>()

  suspend fun load(url: String): ByteArray =
    cache[url] ?: withContext(Dispatchers.IO) {
      val response = http.send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofByteArray())
      // Any status other than 200 throws, and nothing is cached for that URL, so the next load
      // tries again.
      if (response.statusCode() != 200) throw IOException("Loading $url failed with status ${response.statusCode()}")
      response.body()
    }.also { cache[url] = it }

  companion object {
    fun getInstance(project: Project): FindingsAssetLoader = project.service()
  }
}
