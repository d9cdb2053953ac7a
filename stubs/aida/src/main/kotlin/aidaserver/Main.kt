// Starts the AIDA service stand-in: `Main [port [model server OpenAI base URL]]`, also read from -Daida.server.port
// (default 7801) and -Dmodel.server.url (default http://localhost:7800/v1, stubs/model-server's default).
package aidaserver

fun main(args: Array<String>) {
  val port = args.getOrNull(0)?.toIntOrNull() ?: System.getProperty("aida.server.port")?.toIntOrNull() ?: 7801
  val modelUrl = args.getOrNull(1) ?: System.getProperty("model.server.url") ?: "http://localhost:7800/v1"
  val server = AidaServer(port, modelUrl)
  println("AIDA stand-in listening on localhost:${server.port}, handing on to $modelUrl")
  Thread.currentThread().join()
}
