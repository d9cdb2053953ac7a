// Starts the emulator stand-in: `Main [port]` (default: system property emulator.grpc.port, else 8554) serves the
// EmulatorController and virtual scene services on the loopback port and prints each GPS state, physical model value,
// poster and animation state it is sent.
package emulator.standin

fun main(args: Array<String>) {
  val port = args.firstOrNull()?.toInt() ?: Integer.getInteger("emulator.grpc.port", 8554)
  val service = EmulatorControllerService()
  val server = service.start(port)
  println("Emulator stand-in: EmulatorController on 127.0.0.1:${server.port}")
  var seenGps = 0
  val seenModel = HashMap<Any, Any>()
  while (true) {
    Thread.sleep(200)
    service.gpsHistory.drop(seenGps).forEach { println("gps: ${it.latitude},${it.longitude} alt ${it.altitude} speed ${it.speed}") }
    seenGps = service.gpsHistory.size
    service.physicalModel.forEach { (type, value) ->
      if (seenModel.put(type, value) != value) println("physical model: $type = ${value.dataList}")
    }
    service.virtualScene.posters.forEach { (name, poster) ->
      if (seenModel.put(name, poster) != poster) println("poster: $name scale ${poster.scale} file ${poster.fileName.value}")
    }
    service.virtualScene.animationState.let { if (seenModel.put("animation", it) != it) println("animations: tv ${it.tvOn}") }
  }
}
