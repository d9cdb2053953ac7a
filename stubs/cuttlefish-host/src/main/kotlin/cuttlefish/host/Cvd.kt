// Stand-in for one device of the Host Orchestrator: its group, name, adb port and whether it runs.
package cuttlefish.host

/**
 * Start reports boot completed at once; a real Cuttlefish device must boot Android first.
 */
class Cvd(val group: String, val name: String, val adbPort: Int, val template: String) {
  private var device: DeviceStandIn? = null
  val running: Boolean
    get() = device != null

  fun start() {
    if (device == null) {
      device = DeviceStandIn(adbPort, mapOf(
        "ro.product.manufacturer" to "Cuttlefish",
        "ro.product.model" to "$group/$name ($template)",
        "ro.serialno" to "127.0.0.1:$adbPort",
        "sys.boot_completed" to "1",
      ))
    }
  }

  fun stop() {
    device?.close()
    device = null
  }

  fun toJson(): Map<String, Any> = mapOf(
    "group" to group, "name" to name, "build_source" to emptyMap<String, Any>(),
    "status" to if (running) "Running" else "Stopped", "displays" to emptyList<String>(),
    "webrtc_device_id" to "cvd-$name", "adb_port" to adbPort.toString(),
  )
}
