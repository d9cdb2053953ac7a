/*
 * Builds a device tree on disk (proc entries, a maps file, packages.list, later build.prop), which
 * Device serves on device.port, and drives the attach code through an AdbSession on that one port.
 * The first test runs in order: the process poll, rooting, the memory region fetch, then the
 * Attach tab models fed by AttachProcessService, covering filtering, selection, build id reading
 * and a process added while monitoring runs. State shared across these steps is the IO
 * CoroutineScope, cancelled in finally, and the adb.ports property naming the same port. The
 * second test checks parseProcMaps on its own.
 */
package com.android.tools.altlang.attach

import com.android.adblib.AdbSession
import com.android.tools.altlang.attach.device.ProcessMemoryReader
import com.android.tools.altlang.attach.device.ProcessMemoryRegionFetcher
import com.android.tools.altlang.attach.device.PropertyFetcher
import com.android.tools.altlang.attach.device.Rooter
import com.android.tools.altlang.attach.device.ShellExecutor
import com.android.tools.altlang.attach.device.parseProcMaps
import com.android.tools.altlang.attach.process.ProcessInfo
import com.android.tools.altlang.attach.process.impl.applicationPath
import com.android.tools.altlang.attach.process.impl.name
import com.android.tools.altlang.attach.process.impl.pid
import com.android.tools.altlang.attach.process.impl.trackDeviceProcesses
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import device.Device
import kotlinx.coroutines.cancel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path
import java.util.HexFormat
import kotlin.io.path.writeBytes
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals

/** What the Attach tab shows and does: the device's processes, the memory regions of the one selected, root. */
class DeviceProcessesTest {
  @TempDir lateinit var root: Path

  /** A 64-bit ELF shared library header with one note segment: the GNU build id [expectedBuildId]. */
  private val expectedBuildId = "0123456789abcdef0123456789abcdef01234567"
  /**
   * Absolute puts leave the position where the first relative put left it; array() returns the
   * whole 156-byte backing array, with unwritten bytes left zero.
   */
  private val elf = ByteBuffer.allocate(156).order(ByteOrder.LITTLE_ENDIAN).apply {
    put(byteArrayOf(0x7f, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte(), 2, 1, 1))
    putShort(16, 3).putShort(18, 0xb7).putInt(20, 1).putLong(0x20, 64).putShort(0x34, 64).putShort(0x36, 56).putShort(0x38, 1)
    putInt(64, 4).putLong(64 + 8, 120).putLong(64 + 32, 36)
    putInt(120, 4).putInt(124, 20).putInt(128, 3).put(132, "GNU".toByteArray()).put(136, HexFormat.of().parseHex(expectedBuildId))
  }.array()

  @Test
  fun `lists the device's processes and a process's memory regions`() = runBlocking {
    // Each process gets a proc/<pid> directory with cmdline and a tab-separated status file; ppid
    // 300 is what makes zygote64 the launcher asserted for the app.
    fun process(pid: Int, name: String, ppid: Int, uid: Int) = root.resolve("proc/$pid").createDirectories().run {
      resolve("cmdline").writeText(name)
      resolve("status").writeText("Name:\t$name\nPPid:\t$ppid\nUid:\t$uid\n")
    }
    process(1, "init", 0, 0)
    process(300, "zygote64", 1, 0)
    process(4321, "com.example.hello", 300, 10123)
    // Four mappings; the library's r-xp line runs from 0x7a10000000 to 0x7a10021000, which gives
    // the size 0x21000 asserted later. The trailing newline ends the last line.
    root.resolve("proc/4321/maps").writeText(
      """
      5f3a2000-5f3a4000 r-xp 00000000 fd:05 1201 /system/bin/app_process64
      7a10000000-7a10021000 r-xp 00000000 fd:05 3302 /data/app/com.example.hello/lib/arm64/libhello.so
      7a10021000-7a10022000 rw-p 00021000 fd:05 3302 /data/app/com.example.hello/lib/arm64/libhello.so
      7ffd0000-7ffd1000 rw-p 00000000 00:00 0 [stack]
      """.trimIndent() + "\n"
    )
    // The app's uid here, 10123, is the uid the status file gives pid 4321.
    root.resolve("data/system").createDirectories().resolve("packages.list").writeText("com.example.hello 10123 1 /data/user/0/com.example.hello\n")
    val scope = CoroutineScope(Dispatchers.IO)
    Device(root).use { device ->
      val session = AdbSession(scope, "127.0.0.1", device.port..device.port)
      try {
        // The tab collects the polls until it closes; the first poll lists every process.
        val firstPoll = CompletableDeferred<List<ProcessInfo>>()
        // Only the first emission matters: complete has no effect once the deferred is done, and
        // cancel after await ends the collection.
        val polling = scope.launch {
          trackDeviceProcesses(device.serialNumber, Logger.getInstance("attach"), ShellExecutor.create(session), ProcessInfo.Field.entries)
            .collect { firstPoll.complete(it) }
        }
        val processes = firstPoll.await()
        polling.cancel()
        val app = processes.single { it.pid == 4321 }
        assertEquals("com.example.hello", app.name)
        assertEquals("zygote64", app.launcher)
        assertEquals("/data/app/com.example.hello/base.apk", app.applicationPath)
        // Sorting keeps the check independent of the order the poll lists processes in.
        assertEquals(listOf(1, 300, 4321), processes.map { it.pid }.sorted())

        // Attaching the native debugger to another app's process needs root, which a debuggable build grants.
        device.devicePath("/system/build.prop").writeText("ro.debuggable=1\n")
        // Rooting runs only after build.prop marks the build debuggable; getprop then reports
        // service.adb.root as "1".
        Rooter.create(session).root(device.serialNumber)
        assertEquals("1", PropertyFetcher.create(session).getprop(device.serialNumber)["service.adb.root"])

        val regions = ProcessMemoryRegionFetcher.create(session).processMemoryRegions(device.serialNumber, 4321)
        // One region per maps line, the anonymous [stack] mapping included, so regions[1] is the
        // library's r-xp line.
        assertEquals(4, regions.size)
        val library = regions[1]
        assertEquals(0x7a10000000uL, library.startAddress)
        assertEquals(0x21000uL, library.size)
        assertEquals("/data/app/com.example.hello/lib/arm64/libhello.so", library.pathname)
        assertEquals(true, library.isExecutable())

        // The Attach tab's models, as the tab joins them, fed by the project's AttachProcessService from adb's
        // devices: system processes shown, then narrowed by the filter text; the selected process's ELF mappings
        // (the library's header read from the device's file) become the memory region rows.
        device.devicePath("/data/app/com.example.hello/lib/arm64/libhello.so").apply { parent.createDirectories() }
          .writeBytes(elf)
        // adb.ports is set to the single fake device port before the project opens.
        System.setProperty("adb.ports", "${device.port}-${device.port}")
        val project = ProjectManager.getInstance().loadAndOpenProject(root.resolve("project").createDirectories().toString())!!
        val models = AttachTabModels(Logger.getInstance("attach"), scope, project, ProcessMemoryRegionFetcher.create(session),
          ProcessMemoryReader.create(session))
        val processModel = models.processModel
        processModel.showSystemProcesses.set(true)
        // This disposable stands for the open tab: the monitoring started with it runs until it is
        // disposed.
        val tab = Disposer.newDisposable()
        AttachProcessService.getInstance(project).startMonitoring(models.deviceModel, processModel, tab, scope)
        // Three rows means all three processes are listed with system processes shown; the loop
        // also waits for the device to be seen as rooted.
        withTimeout(30_000) { while (processModel.rowCount < 3 || !models.deviceModel.isDeviceRooted.get()) delay(100) }
        assertEquals(device.serialNumber, models.deviceModel.selectedDevice.get())
        models.filterModel.filterText.set("hello")
        // The column is found by its header, so the check does not depend on column order.
        val nameColumn = (0 until processModel.columnCount).single { processModel.getColumnName(it) == "Process" }
        assertEquals(listOf("com.example.hello"), (0 until processModel.rowCount).map { processModel.getValueAt(it, nameColumn) })
        processModel.selectedProcess.set(processModel.filteredProcesses.get().single())
        val rows = models.memoryRegionModel
        // Waits until some region's buildIdDisposition stops starting with "Reading.", that is,
        // until reading a header from the device has finished.
        withTimeout(30_000) { while (rows.regions.get().none { !it.buildIdDisposition.startsWith("Reading.") }) delay(100) }
        // Two maps lines name libhello.so, yet exactly one row results.
        assertEquals(listOf("/data/app/com.example.hello/lib/arm64/libhello.so"), rows.regions.get().map { it.pathname })
        // The disposition shows the first 8 hex digits of the build id written into the header.
        assertEquals(expectedBuildId.take(8), rows.regions.get().single().buildIdDisposition)

        // An app process started while the tab is open is listed as an app, with system processes hidden.
        processModel.showSystemProcesses.set(false)
        models.filterModel.filterText.set("")
        // Pid 4400 shares uid 10123 and parent 300 with the app; writing its proc entry is all it
        // takes for a later poll to list it.
        process(4400, "com.example.hello:remote", 300, 10123)
        withTimeout(30_000) { while (processModel.filteredProcesses.get().none { it.pid == 4400 }) delay(100) }
        // Disposing the tab ends the monitoring started with it.
        Disposer.dispose(tab)

      } finally {
        // Cancelling the scope also stops whatever the tab models and the monitoring launched in
        // it.
        scope.cancel()
      }
    }
  }

  /**
   * The device numbers here are 103:1a, three hex digits before the colon; the line must still
   * parse and keep its pathname.
   */
  @Test
  fun `a mapping whose device numbers have three hex digits is listed`() {
    assertEquals(listOf("/vendor/lib64/libfoo.so"), parseProcMaps("7f00-7f10 r-xp 00001000 103:1a 1234 /vendor/lib64/libfoo.so\n").map { it.pathname })
  }
}
