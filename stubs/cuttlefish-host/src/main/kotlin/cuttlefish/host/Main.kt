// Stand-in for the Host Orchestrator program: serves on 127.0.0.1, port and adb ports from the settings.
package cuttlefish.host

fun main() {
  val (first, last) = System.getProperty("adb.ports", "6520-6535").split("-").map { it.trim().toInt() }
  val orchestrator = HostOrchestrator(Integer.getInteger("cuttlefish.hostOrchestrator.port", 2080), first..last)
  println("Host Orchestrator stand-in on 127.0.0.1:${orchestrator.port}")
}
