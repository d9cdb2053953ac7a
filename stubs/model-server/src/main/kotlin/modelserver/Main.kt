// Starts the local model endpoint stand-in: `Main [port]`, the port also read from -Dmodel.server.port (default 7800).
package modelserver

fun main(args: Array<String>) {
  val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("model.server.port")?.toIntOrNull() ?: 7800
  val server = ModelServer(port)
  println("Model stand-in listening on http://localhost:${server.port} (OpenAI API at ${server.openAiBaseUrl}, model ${ModelServer.MODEL_ID})")
  Thread.currentThread().join()
}
