// Stand-in for a remote Maven repository (such as Maven Central): serves the files of a local folder,
// laid out as a Maven repository, over HTTP on the loopback address. GET and HEAD only; a missing
// file is 404. Each request is logged in `requests`.
package mavenrepo

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

class MavenRepoServer(val root: File, port: Int = 0) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

  init {
    server.createContext("/") { exchange ->
      exchange.use {
        val path = it.requestURI.path.trimStart('/')
        requests += "${it.requestMethod} /$path"
        val file = File(root, path).canonicalFile
        val inside = file.path.startsWith(root.canonicalPath + File.separator)
        if (!inside || !file.isFile || it.requestMethod !in setOf("GET", "HEAD")) {
          it.sendResponseHeaders(404, -1)
        } else if (it.requestMethod == "HEAD") {
          it.responseHeaders.add("Content-Length", file.length().toString())
          it.sendResponseHeaders(200, -1)
        } else {
          it.sendResponseHeaders(200, file.length())
          file.inputStream().use { input -> input.copyTo(it.responseBody) }
        }
      }
    }
    server.start()
  }

  val port: Int get() = server.address.port

  /** The repository URL, ending in '/'. */
  val url: String get() = "http://127.0.0.1:$port/"

  override fun close() = server.stop(0)
}

/** Serves the folder given as the first argument on the port given as the second (default 7400). */
fun main(args: Array<String>) {
  val root = File(args.getOrNull(0) ?: error("usage: MavenRepoServerKt <repository folder> [port]"))
  val server = MavenRepoServer(root, args.getOrNull(1)?.toInt() ?: 7400)
  println("Serving ${root.absolutePath} at ${server.url}")
}
