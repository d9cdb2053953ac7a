// Stand-in for trace-processor, the trace processor server program that the trace viewer starts (its
// TraceProcessorServerProcess): it binds a loopback port, prints "Bound on port '<port>', using token '<token>'",
// and answers the viewer's gRPC service (service.Gapid: Ping, LoadCapture, PerfettoQuery). A loaded trace file
// becomes SQLite tables (TraceLoader) that the queries run on.
// Options: --timeout <s> | --timeout=<s> (exit after that long without calls; 0 never), --parent_pid=<pid> (exit
// with that process), --use_ipv6 (bind [::1] instead of 127.0.0.1), --use_token=true (require the printed token).
package traceprocessor

import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.system.exitProcess

fun main(args: Array<String>) {
  val options = parseOptions(args.toList())
  val timeoutSeconds = options["timeout"]?.toLongOrNull() ?: 0L
  val host = if (options.containsKey("use_ipv6")) "::1" else "127.0.0.1"
  val token = if (options["use_token"] == "true") UUID.randomUUID().toString() else ""

  val service = GapidService(token)
  val server = NettyServerBuilder.forAddress(InetSocketAddress(InetAddress.getByName(host), 0))
    .addService(service.definition())
    .build()
    .start()
  println("Bound on port '${server.port}', using token '${token.ifEmpty { "none" }}'")
  System.out.flush()

  options["parent_pid"]?.toLongOrNull()?.let { pid ->
    ProcessHandle.of(pid).ifPresentOrElse({ it.onExit().thenRun { exitProcess(0) } }, { exitProcess(0) })
  }
  if (timeoutSeconds > 0) {
    thread(isDaemon = true, name = "idle-timeout") {
      while (true) {
        Thread.sleep(1000)
        if (System.currentTimeMillis() - service.lastCallMs > timeoutSeconds * 1000) exitProcess(0)
      }
    }
  }
  server.awaitTermination()
}

/** Reads `--name=value`, `--name value` and bare `--name` options. */
fun parseOptions(args: List<String>): Map<String, String> {
  val result = mutableMapOf<String, String>()
  var i = 0
  while (i < args.size) {
    val arg = args[i].removePrefix("--")
    if (arg.contains('=')) {
      result[arg.substringBefore('=')] = arg.substringAfter('=')
    } else if (i + 1 < args.size && !args[i + 1].startsWith("--")) {
      result[arg] = args[++i]
    } else {
      result[arg] = ""
    }
    i++
  }
  return result
}
