// Starts the emulator stand-in: `Main [port]` (default: system property emulator.grpc.port, else 8554) serves the
// EmulatorController and virtual scene services on the loopback port and prints each GPS state, physical model value,
// poster and animation state it is sent. Its device is a device stand-in (stubs/device) on the adb port after its
// console port (gRPC port - 3000), which adb lists as emulator-<console port>; the car's rotary service runs on it, and
// the car service commands it is given (`cmd car_service ...`) reach the vehicle HAL here and are printed.
package emulator.standin

fun main(args: Array<String>) {
  val port = args.firstOrNull()?.toInt() ?: Integer.getInteger("emulator.grpc.port", 8554)
  val service = EmulatorControllerService()
  val server = service.start(port)
  println("Emulator stand-in: EmulatorController on 127.0.0.1:${server.port}")
  val deviceRoot = java.nio.file.Files.createTempDirectory("emulator-device")
  java.nio.file.Files.createDirectories(deviceRoot.resolve("proc/1200"))
  java.nio.file.Files.writeString(deviceRoot.resolve("proc/1200/cmdline"), "com.android.car.rotary")
  val device = device.Device(deviceRoot, port - 3000 + 1)
  println("Emulator stand-in: adb device ${device.serialNumber} on 127.0.0.1:${device.port}")
  val carService = deviceRoot.resolve("data/system/car_service")
  var seenGps = 0
  val seenModel = HashMap<Any, Any>()
  while (true) {
    Thread.sleep(200)
    if (java.nio.file.Files.exists(carService)) {
      java.nio.file.Files.readAllLines(carService).drop(service.carServiceCommands.size).forEach {
        service.carServiceCommands += it
        println("car_service: $it")
      }
    }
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
