/*
 * Drives the emulator's extended-control dialogs end to end against a gRPC emulator service that
 * each test instance starts, and checks the GPX/KML parsing helpers on their own. A dialog test
 * builds the dialog's content on the Swing event thread through onEdt and finds a control by its
 * component name with find. It then acts on the control and polls with waitFor until the service's
 * recorded state, or the UI, shows the expected value, since dialog and service talk
 * asynchronously. Each test disposes its dialog, and tearDown disposes the controller and stops
 * the server.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import com.android.emulator.control.PhysicalModelValue.PhysicalType
import com.android.emulator.control.SensorSession
import com.android.tools.idea.streaming.emulator.EmulatorConfiguration
import com.android.tools.idea.streaming.emulator.EmulatorController
import com.android.tools.idea.streaming.emulator.EmulatorId
import com.intellij.openapi.util.Disposer
import emulator.standin.EmulatorControllerService
import java.awt.Component
import java.awt.Container
import java.io.StringReader
import javax.swing.JTextField
import javax.swing.SwingUtilities
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import org.xml.sax.InputSource

class ExtendedControlsTest {
  init {
    // Kotlin runs init blocks and property initializers in declaration order, so this runs before
    // the fields below. Anything the IDE code stores under its config path goes to a fresh
    // temporary folder.
    System.setProperty("idea.config.path", createTempDirectory("config").toString())
  }

  private val service = EmulatorControllerService()
  /**
   * Port 0 lets the server pick a free port, and the controller below connects to whatever port it
   * reports, so tests never clash on a fixed one.
   */
  private val server = service.start(0)
  private val emulator = EmulatorController(EmulatorId(server.port, "Pixel"), EmulatorConfiguration("Pixel"))
  private val files = createTempDirectory("gpx")

  @AfterTest
  fun tearDown() {
    // The controller is disposed before the server stops; shutdownNow cancels calls still in
    // flight instead of waiting for them.
    Disposer.dispose(emulator)
    server.shutdownNow()
  }

  private fun waitFor(what: String, condition: () -> Boolean) {
    // Polls every 20 ms for up to 10 seconds; on timeout check throws IllegalStateException naming
    // what was awaited. The condition runs on the calling thread, so callers wrap Swing reads in
    // onEdt.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
      Thread.sleep(20)
    }
  }

  private fun <T> onEdt(block: () -> T): T {
    var result: Result<T>? = null
    // runCatching keeps the block's own exception, so getOrThrow rethrows it on the test thread
    // instead of invokeAndWait wrapping it. result is set by the time invokeAndWait returns, and
    // calling this from the event thread itself fails.
    SwingUtilities.invokeAndWait { result = runCatching(block) }
    return result!!.getOrThrow()
  }

  private fun Component.find(name: String): Component? = find { it.name == name }

  /**
   * Depth-first, parent before children: returns this component if it matches, else the first
   * match among its children in order. A non-container only tests itself, and no match gives null.
   */
  private fun Component.find(predicate: (Component) -> Boolean): Component? =
    if (predicate(this)) this else (this as? Container)?.components?.firstNotNullOfOrNull { it.find(predicate) }

  @Test
  fun `a value typed in the sensors dialog reaches the emulator`() {
    service.physicalModel[PhysicalType.TEMPERATURE] = com.android.emulator.control.ParameterValue.newBuilder().addData(21f).build()
    val dialog = SensorsDialog(emulator)
    val content = onEdt { dialog.createContent() }
    val field = content.find("temperatureField") as JTextField
    // Waiting first makes sure the dialog has loaded the seeded value before the test overwrites
    // the field.
    waitFor("the emulator's temperature") { onEdt { field.text } == "21.0" }

    onEdt {
      field.text = "35.5"
      // postActionEvent fires the field's action listeners as pressing Enter would, and that is
      // what must carry the value to the service.
      field.postActionEvent()
    }
    waitFor("the new temperature") { service.physicalModel[PhysicalType.TEMPERATURE]?.dataList == listOf(35.5f) }
    Disposer.dispose(dialog)
  }

  @Test
  fun `a GPX route of two points is imported and played, and a malformed file is reported`() {
    val gpx = files.resolve("walk.gpx")
    gpx.writeText("""
      <gpx version="1.1" xmlns="http://www.topografix.com/GPX/1/1"><trk><name>walk</name><trkseg>
        <trkpt lat="48.8566" lon="2.3522"><ele>35</ele><time>2024-01-01T10:00:00Z</time></trkpt>
        <trkpt lat="48.8570" lon="2.3530"><ele>36</ele><time>2024-01-01T10:00:01Z</time></trkpt>
      </trkseg></trk></gpx>""".trimIndent())
    val dialog = LocationDialog(emulator)
    onEdt { dialog.createContent() }

    onEdt { dialog.importGpxKmlFile(gpx) }
    waitFor("the imported route") { onEdt { dialog.routesMap.routePoints.size } == 2 }
    onEdt { dialog.startRoutePlayback(100.milliseconds) }
    waitFor("the end of the route") { service.gps.latitude == 48.8570 && service.gps.longitude == 2.3530 }
    // Playback must start at the first point. At least one fix strictly between the two latitudes
    // with a positive speed shows the emulator was moved in steps, not set straight to the end.
    assertEquals(48.8566, service.gpsHistory.first().latitude)
    assertTrue(service.gpsHistory.any { it.speed > 0 && it.latitude > 48.8566 && it.latitude < 48.8570 })
    waitFor("the playback to stop") { onEdt { !dialog.isPlayingRoute } }

    val bad = files.resolve("bad.gpx")
    // The trkpt element is never closed, so the XML itself is malformed.
    bad.writeText("<gpx><trkpt lat=\"1\" lon=\"2\"></gpx>")
    onEdt { dialog.importGpxKmlFile(bad) }
    waitFor("the error") { onEdt { dialog.errorText }.startsWith("Cannot import the file: Malformed GPX/KML file") }
    Disposer.dispose(dialog)
  }

  @Test
  fun `the camera dialog shows the emulator's animation state and switches it`() {
    val dialog = CameraDialog(emulator)
    val content = onEdt { dialog.createContent() }
    val checkBox = content.find("enableAnimationsCheckBox") as javax.swing.JCheckBox
    waitFor("the poster list") { onEdt { checkBox.isSelected } }
    onEdt { checkBox.doClick() }
    // Turning the checkbox off must clear tvOn in the service's virtual scene.
    waitFor("animations off") { !service.virtualScene.animationState.tvOn }
    Disposer.dispose(dialog)
  }

  @Test
  fun `a recorded sensor session is imported and replayed to the emulator`() {
    // Coordinates are stored as integers in units of 1e-7 degrees: 37.1 becomes 371000000 and
    // -122.1 becomes -1221000000, both within Int range.
    val point = { lat: Double, lng: Double ->
      SensorSession.SensorRecord.PositionProto.newBuilder()
        .setProvider(SensorSession.SensorRecord.PositionProto.PositionProvider.GPS)
        .setPoint(SensorSession.SensorRecord.PositionProto.PointProto.newBuilder().setLatE7((lat * 1e7).toInt()).setLngE7((lng * 1e7).toInt()))
    }
    val light = { lux: Float -> SensorSession.SensorRecord.SensorEvent.newBuilder().addValues(lux).build() }
    val session = SensorSession.newBuilder()
      .setSessionMetadata(SensorSession.SessionMetadata.newBuilder()
        .setVersion(SensorSession.SessionMetadata.Version.newBuilder().setMajor(1).setMinor(2).setPatch(3))
        .putSubscribedSensors("light", SensorSession.SessionMetadata.Sensor.newBuilder().setName("Light").setType(5).build()))
      .addSensorRecords(SensorSession.SensorRecord.newBuilder().setTimestampNs(0).addLocations(point(37.0, -122.0)).putSensorEvents("light", light(100f)))
      .addSensorRecords(SensorSession.SensorRecord.newBuilder().setTimestampNs(200_000_000).addLocations(point(37.1, -122.1)).putSensorEvents("light", light(300f)))
      .build()
    val file = files.resolve("drive.binproto")
    java.nio.file.Files.write(file, session.toByteArray())

    val dialog = SensorReplayDialog(emulator)
    // Replaces the file chooser so that the Add button picks the written file without showing a
    // dialog; the chooser's arguments are ignored.
    dialog.fileChooserCreator = { _, _, _ ->
      object : com.intellij.openapi.fileChooser.FileChooserDialog {
        override fun choose(project: com.intellij.openapi.project.Project?, vararg toSelect: com.intellij.openapi.vfs.VirtualFile?) =
          arrayOf(com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByNioFile(file)!!)
      }
    }
    val content = onEdt { dialog.createContent() }
    onEdt { (content.find { it is javax.swing.JButton && it.text == "Add" } as javax.swing.JButton).doClick() }
    waitFor("the imported session") { onEdt { (content.find("totalEventsValueLabel") as javax.swing.JLabel).text } == "2" }
    assertEquals("1.2.3", onEdt { (content.find("appVersionValueLabel") as javax.swing.JLabel).text })

    onEdt { (content.find("playPauseButton") as javax.swing.AbstractButton).doClick() }
    // Both the second position and the second light value must arrive, which shows replay went
    // past the first record.
    waitFor("the replayed records") {
      service.gps.latitude == 37.1 && service.sensors[com.android.emulator.control.SensorValue.SensorType.LIGHT]?.dataList == listOf(300f)
    }
    Disposer.dispose(dialog)
  }

  @Test
  fun `the car data dialog sends the parking brake to the vehicle HAL`() {
    val dialog = CarDataDialog(emulator)
    val content = onEdt { dialog.createContent() }
    onEdt { (content.find("parkingBrakeCheckBox") as javax.swing.AbstractButton).doClick() }
    // The click must store the int32 value 1 under the key pair 287310850 to 0 in the service's
    // car properties.
    waitFor("the parking brake value") { service.carProperties[287310850 to 0]?.int32ValuesList == listOf(1) }
    Disposer.dispose(dialog)
  }

  @Test
  fun `the rotary controller's up button sends its key to the emulator's car service through adb`() {
    // gRPC port 8580: adb lists the emulator as emulator-5580, its device on adb port 5581.
    val carService = EmulatorControllerService()
    val carServer = carService.start(8580)
    // A folder laid out like a device: process 1200's cmdline names the rotary package, and the
    // device is given port 5581.
    val root = createTempDirectory("car-device")
    root.resolve("proc/1200").toFile().mkdirs()
    root.resolve("proc/1200/cmdline").writeText("com.android.car.rotary")
    val device = device.Device(root, 5581)
    val car = EmulatorController(EmulatorId(carServer.port, "Car"), EmulatorConfiguration("Car"))
    // try/finally frees the second controller, the device and the second server, in that order,
    // even when an assertion fails.
    try {
      val dialog = CarRotaryDialog(car)
      val content = onEdt { dialog.createContent() }
      onEdt { (content.find("upButton") as javax.swing.AbstractButton).doClick() }
      val commands = root.resolve("data/system/car_service")
      waitFor("the car service commands") { commands.toFile().isFile && commands.toFile().readLines().size == 2 }
      // One click sends key 280 twice, down then up, each as a line written under
      // data/system/car_service in the device folder.
      assertEquals(listOf("inject-key 280 -a down", "inject-key 280 -a up"), commands.toFile().readLines())
      Disposer.dispose(dialog)
    } finally {
      Disposer.dispose(car)
      device.close()
      carServer.shutdownNow()
    }
  }

  @Test
  fun `GPX and KML locations are read in file order, and bad coordinates are refused`() {
    // A waypoint, then a route point: fixes come out in document order. A missing ele gives 0.0,
    // and name and desc are kept.
    val gpx = GpxKmlParser.parse(InputSource(StringReader("""
      <gpx><wpt lat="1.5" lon="2.5"><name>home</name><desc>door</desc></wpt>
      <rte><rtept lat="3" lon="4"><ele>7</ele></rtept></rte></gpx>""")))
    assertEquals(listOf(GpxKmlParser.Fix(1.5, 2.5, 0.0, "home", "door"), GpxKmlParser.Fix(3.0, 4.0, 7.0)), gpx)

    val kml = GpxKmlParser.parse(InputSource(StringReader("""
      <kml xmlns="http://www.opengis.net/kml/2.2"><Document>
        <Placemark><name>A</name><Point><coordinates>10,20,5</coordinates></Point></Placemark>
        <Placemark><name>road</name><LineString><coordinates>1,2 3,4</coordinates></LineString></Placemark>
      </Document></kml>""")))
    // KML coordinates are longitude, latitude, altitude, so 10,20,5 gives latitude 20 and
    // longitude 10. A LineString's two tuples give two fixes that share the Placemark's name.
    assertEquals(listOf(Triple(20.0, 10.0, "A"), Triple(2.0, 1.0, "road"), Triple(4.0, 3.0, "road")),
                 kml.map { Triple(it.latitude, it.longitude, it.name) })

    // A latitude of 91 is out of range, and a root that is neither gpx nor kml is refused; both
    // throw IllegalArgumentException.
    assertFailsWith<IllegalArgumentException> { GpxKmlParser.parse(InputSource(StringReader("<gpx><wpt lat=\"91\" lon=\"0\"/></gpx>"))) }
    assertFailsWith<IllegalArgumentException> { GpxKmlParser.parse(InputSource(StringReader("<svg/>"))) }
  }

  @Test
  fun `route delays come from the fixes' times, else from the distance at driving speed`() {
    val timed = GpxKmlParser.fixesToRoutePoints(listOf(
      GpxKmlParser.Fix(0.0, 0.0, time = java.time.Instant.parse("2024-01-01T00:00:00Z")),
      GpxKmlParser.Fix(0.0, 0.001, time = java.time.Instant.parse("2024-01-01T00:00:30Z")),
    ))
    // The first point waits 0 s; the second waits the 30 s between the two times.
    assertEquals(listOf(0.0, 30.0), timed.map { it.delaySeconds })

    val untimed = GpxKmlParser.fixesToRoutePoints(listOf(GpxKmlParser.Fix(0.0, 0.0), GpxKmlParser.Fix(0.0, 0.001)))
    val meters = GeoMath.distanceMeters(0.0, 0.0, 0.0, 0.001)
    assertEquals(meters / TravelMode.DRIVING.defaultSpeedMetersPerSecond, untimed[1].delaySeconds, 1e-9)
  }
}
