/*
 * Tests the game-tools entry points. GameToolsStarter is run in SERVER mode and called over gRPC
 * on a free port. ProfilerServiceImpl.startProfiler is run against a Device built from a temporary
 * directory tree. The launcher is run in a child JVM with an unknown mode, and ArgumentParser gets
 * good and bad arguments. The profiling test writes the device's build.prop, packages.list and
 * per-process cmdline files, points the SDK and adb.ports at them, and puts a tool window into the
 * service's private maps by reflection before calling it.
 */
package com.android.tools.game

import com.android.tools.game.protos.GameToolsServiceGrpc
import com.android.tools.game.protos.GetProjectRequest
import com.android.tools.game.protos.StartProfilingRequest
import com.android.tools.idea.io.grpc.Status
import com.android.tools.idea.io.grpc.StatusRuntimeException
import com.android.tools.idea.io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder
import com.android.tools.idea.profilers.AndroidProfilerToolWindow
import com.android.tools.idea.sdk.IdeSdks
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ex.ProjectManagerEx
import device.Device
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import javax.swing.JLabel
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.pathString
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class GameToolsTest {
  /**
   * An empty SDK directory, so it has no platform-tools/adb.
   */
  private val sdk = createTempDirectory("sdk")

  @Test
  fun `SERVER mode answers gRPC requests on its port`() {
    val port = ServerSocket(0).use { it.localPort }
    GameToolsStarter().main(listOf("--mode", "SERVER", "--port", "$port", "--sdk-path", sdk.pathString))

    // shutdownNow in finally releases the channel even when an assertion fails.
    val channel = NettyChannelBuilder.forAddress("127.0.0.1", port).usePlaintext().build()
    try {
      val stub = GameToolsServiceGrpc.newBlockingStub(channel)
      assertEquals("default", stub.getProject(GetProjectRequest.getDefaultInstance()).name)
      // Without adb in the SDK the profiler cannot start, and the status says why.
      val e = assertFailsWith<StatusRuntimeException> {
        stub.startProfiling(StartProfilingRequest.newBuilder().setWindowId("none").build())
      }
      assertEquals(Status.Code.UNKNOWN, e.status.code)
      assertTrue("platform-tools/adb" in e.status.description!!)
    }
    finally {
      channel.shutdownNow()
    }
  }

  @Test
  fun `StartProfiling profiles the app's process started after the bound on a device that adb lists`() {
    val root = createTempDirectory("game-device")
    root.resolve("system").createDirectories().resolve("build.prop").writeText("ro.product.manufacturer=Acme\nro.product.model=Pad\n")
    root.resolve("data/system").createDirectories().resolve("packages.list").writeText("com.example.game 10100 1 /data/user/0/com.example.game\n")
    // A process is a proc/<pid>/cmdline file holding the package name and a NUL. Its modification
    // time is set to startMs, which the request's startLaterThanMs bound is compared with.
    fun startProcess(pid: Int, startMs: Long) = root.resolve("proc/$pid").createDirectories().resolve("cmdline")
      .apply { writeText("com.example.game\u0000") }.let { Files.setLastModifiedTime(it, FileTime.fromMillis(startMs)) }
    val now = System.currentTimeMillis()
    // pid 4100 starts an hour earlier (3,600,000 ms), which is before the bound of now - 60,000,
    // so it must not be chosen.
    startProcess(4100, now - 3_600_000)
    val port = ServerSocket(0).use { it.localPort }
    // Limits adb to the single port that the Device below listens on.
    System.setProperty("adb.ports", "$port-$port")
    // An empty file marked executable, so the SDK has a platform-tools/adb file.
    root.resolve("sdk/platform-tools").createDirectories().resolve("adb").apply { writeText("") }.toFile().setExecutable(true)
    // The SDK path is changed inside a write action.
    ApplicationManager.getApplication().runWriteAction { IdeSdks.getInstance().setAndroidSdkPath(root.resolve("sdk").toFile()) }
    Device(root, port).use { device ->
      // The window as createWindow registers it, without the frame that a headless test cannot open.
      val project = ProjectManagerEx.getInstanceEx().defaultProject
      val window = AndroidProfilerToolWindow(NoopToolWindowWrapper(), project)
      val service = ProfilerServiceImpl()
      @Suppress("UNCHECKED_CAST")
      fun registry(name: String) = ProfilerServiceImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service) as MutableMap<Any, Any>
      registry("windows")[project] = window
      // Window id "w" leads to the default project, and the project leads to the window registered
      // above.
      registry("windowIdToProject")["w"] = project
      fun profile(serial: String) = service.startProfiler(StartProfilingRequest.newBuilder().setWindowId("w").setSerialNumber(serial)
        .setApplicationId("com.example.game").setStartLaterThanMs(now - 60_000).build())
      // The profiler writes its status into the first component of the profilers panel.
      val label = window.profilersPanel.getComponent(0) as JLabel

      profile(device.serialNumber)
      // Only pid 4100 exists, and it is older than the bound, so no process qualifies.
      assertEquals("Profiler: com.example.game on Acme Pad: no process has started yet", label.text)
      startProcess(4200, now)
      // pid 4200 started at now, after the bound, so it is the one profiled.
      profile(device.serialNumber)
      assertEquals("Profiler: com.example.game (pid 4200) on Acme Pad", label.text)
      // A serial that adb does not list fails with a description naming the serial.
      val e = assertFailsWith<StatusRuntimeException> { profile("127.0.0.1:1") }
      assertEquals("Device 127.0.0.1:1 cannot be found.", e.status.description)
    }
  }

  @Test
  fun `an unknown mode ends the program with status 1`() {
    val java = "${System.getProperty("java.home")}/bin/java"
    // Starts a child JVM from the running JVM's java.home and class path, headless, so the exit
    // status can be observed.
    val process = ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                                 "com.intellij.idea.Main", "game-tools", "--mode", "FOO", "--sdk-path", sdk.pathString)
      .redirectErrorStream(true).start()
    // All output is read before waitFor, so the child cannot block on a full pipe; stderr is
    // merged into it.
    val output = process.inputStream.bufferedReader().readText()
    assertEquals(1, process.waitFor())
    // "No enum constant" is the message of an enum valueOf call on an unknown name, here FOO.
    assertTrue("GameToolsServer crashed!" in output && "No enum constant" in output, output)
  }

  @Test
  fun `arguments are read in both forms and an unknown or incomplete option is refused`() {
    val parser = ArgumentParser()
    // Takes both "--mode APP" and "--app-window=LOGCAT". The port stays the string "7", and the
    // absent sdk path is null.
    parser.parse(arrayOf("--mode", "APP", "--app-window=LOGCAT", "--port", "7"))
    assertEquals(listOf("APP", "LOGCAT", "7", null), listOf(parser.mode, parser.appWindow, parser.port, parser.sdkPath))
    assertFailsWith<IllegalArgumentException> { ArgumentParser().parse(arrayOf("--colour", "red")) }
    // An option given without its value is refused as well.
    assertFailsWith<IllegalArgumentException> { ArgumentParser().parse(arrayOf("--mode")) }
  }
}
