// Starts the local Cloud Code API stand-in: `Main [port] [flag:<name>=<value>]... [model:<id>=<display name>]...`, the
// port also read from -Dcloudcode.server.port (default 7820). Point the plug-in at it with
// -Daiplugin.cloudcode.endpoint=http://127.0.0.1:<port>/.
package cloudcode

fun main(args: Array<String>) {
  val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("cloudcode.server.port")?.toIntOrNull() ?: 7820
  fun pairs(prefix: String) =
    args.filter { it.startsWith(prefix) && '=' in it }.associate { it.removePrefix(prefix).substringBefore('=') to it.substringAfter('=') }
  val server = CloudCodeServer(port, flags = pairs("flag:"), models = pairs("model:"))
  println("Cloud Code stand-in listening on ${server.rootUrl}")
  Thread.currentThread().join()
}
