/*
 * Reads one path relative to a repository URL and reports Success with an open stream, NotFound,
 * or Error, so callers need no try/catch. file: repositories are read from disk, and everything
 * else goes through a shared HttpClient. The caller owns and must close the stream of a Success.
 */
package org.melrator.core.dependencies.network

import java.io.File
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import org.melrator.core.dependencies.model.MavenRepository

/** Fetches files from Maven repositories over http(s), or from a local folder for a file: URL. */
open class RepositoryClient(private val timeout: Duration = Duration.ofSeconds(30)) {
  sealed class FetchResult {
    class Success(val stream: InputStream, val contentLength: Long?) : FetchResult()

    object NotFound : FetchResult() {
      override fun toString() = "NotFound"
    }

    class Error(val message: String, val cause: Throwable? = null) : FetchResult() {
      override fun toString() = "Error($message)"
    }
  }

  /**
   * Created on first http use, so a session that reads only file: repositories never builds a
   * client.
   */
  private val http: HttpClient by lazy {
    HttpClient.newBuilder().connectTimeout(timeout).followRedirects(HttpClient.Redirect.NORMAL).build()
  }

  /** The folder of a file: repository URL. */
  fun getLocalFile(url: String): File = File(URI(url))

  open fun fetchFile(repository: MavenRepository, path: String): FetchResult {
    // Dropping one trailing slash keeps a single separator when the path is joined.
    val base = repository.url.removeSuffix("/")
    if (repository.isLocal) {
      val file = File(getLocalFile(base), path)
      return if (file.isFile) FetchResult.Success(file.inputStream(), file.length()) else FetchResult.NotFound
    }
    return try {
      val request = HttpRequest.newBuilder(URI("$base/$path")).timeout(timeout).GET().build()
      val response = http.send(request, HttpResponse.BodyHandlers.ofInputStream())
      when (response.statusCode()) {
        // Only 200 counts as success; the length is null when the header is absent.
        200 -> FetchResult.Success(response.body(), response.headers().firstValueAsLong("Content-Length").let { if (it.isPresent) it.asLong else null })
        // Both 404 and 410 mean absent. The unused body is closed here because no stream is handed
        // back.
        404, 410 -> FetchResult.NotFound.also { response.body().close() }
        else -> FetchResult.Error("HTTP ${response.statusCode()} for $base/$path").also { response.body().close() }
      }
    } catch (e: Exception) {
      // Timeouts, I/O failures and malformed URIs all end up here; an exception without a message
      // is described by its class name.
      FetchResult.Error(e.message ?: e.javaClass.simpleName, e)
    }
  }
}
