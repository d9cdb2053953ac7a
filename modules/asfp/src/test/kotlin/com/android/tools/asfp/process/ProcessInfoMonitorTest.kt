/*
 * Lays out a fake device as a folder holding build.prop and proc entries, serves it as a device,
 * and lets the bridge find it. A ProcessInfoMonitor polling that device pushes every reported
 * process list into a queue as "pid name" strings. The test then adds and removes a proc entry and
 * waits for lists that show the process come and go. A second test checks that empty ps output
 * parses to no processes.
 */
package com.android.tools.asfp.process

import com.android.ddmlib.AndroidDebugBridge
import com.android.tools.asfp.process.impl.name
import com.android.tools.asfp.process.impl.parsePsStdout
import com.android.tools.asfp.process.impl.pid
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import device.Device
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.deleteRecursively
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.fail
import org.junit.jupiter.api.Test

/** The process monitor polls the device's `ps`: a process started on the device shows in its list, one ended leaves it. */
class ProcessInfoMonitorTest {
  @OptIn(kotlin.io.path.ExperimentalPathApi::class)
  @Test
  fun `a process started on the device is listed and leaves the list when it ends`() {
    val deviceRoot = createTempDirectory("device")
    // build.prop gives the device a model and SDK level; proc/1 holds init as its only process.
    deviceRoot.resolve("system").createDirectories().resolve("build.prop").writeText("ro.product.model=Monitor\nro.build.version.sdk=34\n")
    deviceRoot.resolve("proc/1").createDirectories().resolve("cmdline").writeText("init")
    Device(deviceRoot).use { device ->
      System.setProperty("adb.ports", "${device.port}-${device.port}")
      val project = ProjectManager.getInstance().loadAndOpenProject(createTempDirectory("project").toString())!!
      val bridge = AndroidDebugBridge.getBridge()!!
      val deadline = System.currentTimeMillis() + 30_000
      // Waits up to 30 seconds for the bridge to list the device before monitoring starts.
      while (bridge.devices.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
      val lists = LinkedBlockingQueue<List<String>>()
      val disposable = Disposer.newDisposable()
      try {
        // Polls with pollFrequency 200. Only ProcessesChanged events are queued, each turned into
        // "pid name" strings.
        ProcessInfoMonitor.create(disposable, bridge, project, pollFrequency = 200) { change ->
          if (change is ProcessInfoMonitor.ProcessChange.ProcessesChanged) lists += change.processes.map { "${it.pid} ${it.name}" }
        }
        // Takes lists in the order reported and skips those that don't match. It fails if 30
        // seconds pass with no new list.
        fun awaitList(predicate: (List<String>) -> Boolean): List<String> {
          while (true) {
            val list = lists.poll(30, TimeUnit.SECONDS) ?: fail("no process list that fits")
            if (predicate(list)) return list
          }
        }
        // The first non-empty list must hold init alone.
        assertEquals(listOf("1 init"), awaitList { it.isNotEmpty() })
        // A command line holds its arguments NUL-separated; the process is named by the first.
        deviceRoot.resolve("proc/4242").createDirectories().resolve("cmdline").writeText("surfaceflinger\u0000--start\u0000")
        // The process is named surfaceflinger, the first NUL-separated argument, without --start.
        awaitList { "4242 surfaceflinger" in it }
        // Deleting the proc entry ends the process as the device reports it.
        deviceRoot.resolve("proc/4242").deleteRecursively()
        assertEquals(listOf("1 init"), awaitList { "4242 surfaceflinger" !in it })
      } finally {
        // The monitor is disposed before the project is closed.
        Disposer.dispose(disposable)
        ProjectManager.getInstance().closeProject(project)
      }
    }
  }

  @Test
  fun `an empty ps output lists no process`() {
    // Empty ps output gives an empty list rather than an error.
    assertEquals(emptyList(), parsePsStdout(""))
  }
}
