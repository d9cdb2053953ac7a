/*
 * Runs the system-trace and hprof heap-dump recording helpers end to end against a Device served
 * from a temporary folder and reached over adb on a local port. The tests check the pulled files,
 * the written metadata, what is left on the device and the failure reasons. Each test builds the
 * device folder through connect, drives a helper through record, then retrieveTrace, then cleanup.
 * tearDown closes the device and cancels the shared scope.
 */
package com.android.tools.profiler

import com.android.adblib.AdbSession
import com.android.sdklib.AndroidApiLevel
import com.android.tools.profiler.core.CaptureOptions
import com.android.tools.profiler.core.FailureReason
import com.android.tools.profiler.core.RecordingException
import com.android.tools.profiler.core.RecordingHelper
import com.android.tools.profiler.core.metadata.RecordingMetadata
import com.android.tools.profiler.deviceconnection.AdbDeviceConnection
import com.android.tools.profiler.tasks.heapdump.CaptureTarget
import com.android.tools.profiler.tasks.heapdump.HeapDumpCaptureOptions
import com.android.tools.profiler.tasks.heapdump.HprofHeapDumpRecordingHelper
import com.android.tools.profiler.tasks.system.PerfettoConfig
import com.android.tools.profiler.tasks.system.PerfettoRecordingHelper
import com.android.tools.profiler.tasks.system.SystemProfilerCaptureOptions
import com.android.tools.profiler.tasks.system.gpu.GpuDataProducerImpl
import com.android.tools.profiler.tasks.system.thermal.ThermalMonitorImpl
import com.google.protobuf.TextFormat
import device.Device
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.zip.ZipFile
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import perfetto.protos.TraceConfigOuterClass.TraceConfig

/** The recording jobs, through the device stand-in as adb reaches it. */
class RecordingJobsTest {
  @TempDir lateinit var tmp: Path
  /**
   * SupervisorJob keeps one failed child coroutine from cancelling the rest of the scope's work.
   * The scope is cancelled in tearDown.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private lateinit var device: Device

  @AfterEach
  fun tearDown() {
    // device is lateinit, so tearDown relies on every test having called connect, which each test
    // here does.
    device.close()
    scope.cancel()
  }

  /** A device running [app] (pid 1234), which is installed debuggable unless said otherwise. */
  private fun connect(app: String? = "com.example.app", debuggable: Boolean = true, sdk: Int = 34): AdbDeviceConnection {
    // The folder's files are what the device reports. build.prop gives the API level, ABI and
    // model. packages.list gives the package's uid and its debuggable flag (1 or 0).
    // proc/1234/cmdline makes a process named app run as pid 1234. When app is null, no process
    // runs.
    val root = tmp.resolve("device").createDirectories()
    root.resolve("system").createDirectories().resolve("build.prop")
      .writeText("ro.build.version.sdk=$sdk\nro.product.cpu.abi=arm64-v8a\nro.product.model=Pixel Test\n")
    root.resolve("data/system").createDirectories().resolve("packages.list")
      .writeText("com.example.app 10123 ${if (debuggable) 1 else 0} /data/user/0/com.example.app\n")
    app?.let { root.resolve("proc/1234").createDirectories().resolve("cmdline").writeText(it) }
    device = Device(root, 0)
    // The port range holds only the device's own port, so the session reaches this device alone.
    return AdbDeviceConnection(device.serialNumber, AdbSession(scope, "127.0.0.1", device.port..device.port))
  }

  /**
   * A 300 ms duration keeps each recording short, and GPU counters are off in the config. The
   * options are rebuilt on every call, so the comparison further down relies on equal arguments
   * giving an equal config.
   */
  private fun systemTraceOptions() = SystemProfilerCaptureOptions(
    perfettoOptions = SystemProfilerCaptureOptions.PerfettoOptions(
      PerfettoConfig.createTraceConfig(
        AndroidApiLevel(34),
        CaptureOptions.EndTrigger.AfterDuration(Duration.ofMillis(300)),
        options = PerfettoConfig.Options(gpuOptions = PerfettoConfig.Options.GpuOptions(gpuCountersEnabled = false)),
      )
    ),
    outputFilePrefix = "trace",
  )

  private fun perfettoHelper(connection: AdbDeviceConnection) =
    PerfettoRecordingHelper(connection, systemTraceOptions(), scope, GpuDataProducerImpl(scope), ThermalMonitorImpl(scope))

  /**
   * Runs a recording's steps in order: set up the device, start the app if there is one, start the
   * trace, then wait for it to end. Retrieval and cleanup are left to each test.
   */
  private suspend fun RecordingHelper.record(): Unit {
    setUpDevice()
    startActivity()
    startTrace()
    awaitTrace()
  }

  @Test
  fun `records a system trace, sent with its options' config, into the archive with its metadata`() = runBlocking {
    val connection = connect()
    val helper = perfettoHelper(connection)
    val out = tmp.resolve("out").toFile()
    helper.record()
    val archive = helper.retrieveTrace(out)
    helper.cleanup()

    // The archive's name comes from the prefix "trace" plus ".zip", and the archive is written
    // into the output folder.
    assertEquals(out.resolve("trace.zip"), archive)
    ZipFile(archive).use { zip ->
      assertEquals(listOf("system.perfetto"), zip.entries().toList().map { it.name })
      // The device stand-in's perfetto writes the config it was sent into its trace.
      val sent = TextFormat.parse(zip.getInputStream(zip.getEntry("system.perfetto")).reader().readText(), TraceConfig::class.java)
      // Parsing the text-format trace back and comparing it with the options' config shows the
      // helper sent the config unchanged.
      assertEquals(systemTraceOptions().perfettoOptions.traceConfig, sent)
    }
    val metadata = RecordingMetadata.parse(out.resolve("metadata.json").readText())
    assertEquals(RecordingMetadata.RecordingType.SYSTEM, metadata.type)
    assertEquals(connection.deviceId, metadata.deviceId)
    assertEquals("Pixel Test", metadata.deviceModel)
    // The device info comes from the ro.product.cpu.abi and ro.build.version.sdk values written by
    // connect.
    assertEquals(RecordingMetadata.DeviceInfo(cpuAbi = "arm64-v8a", androidApiLevel = "34"), metadata.deviceInfo)
    // The GPU profiler property still reads "1" on the device after cleanup has run.
    assertEquals("1", connection.getProperty("debug.graphics.gpu.profiler.perfetto"))
  }

  @Test
  fun `takes an hprof heap dump of a running app and leaves nothing on the device`() = runBlocking {
    val connection = connect()
    val destination = tmp.resolve("out/app.hprof").toFile()
    // The destination file's parent folder doubles as the retrieval folder, and retrieveTrace
    // returns that same file.
    val helper = HprofHeapDumpRecordingHelper(connection, HeapDumpCaptureOptions(CaptureTarget.Process("com.example.app"), destination))
    helper.record()
    assertEquals(destination, helper.retrieveTrace(destination.parentFile))
    helper.cleanup()

    val dump = destination.readBytes()
    // The first 18 bytes must be the HPROF header, and the dump must end with the target's process
    // name.
    assertTrue(String(dump, 0, 18) == "JAVA PROFILE 1.0.3" && String(dump).endsWith("com.example.app"))
    // After cleanup the device's /data/local/tmp must hold no files, so nothing from the dump
    // stays behind.
    assertEquals(emptyList(), connection.listFiles("/data/local/tmp"))
  }

  @Test
  fun `a heap dump fails with the reason the device gives`() = runBlocking {
    // Each call builds a fresh device from the given app, debuggable flag and API level, records,
    // and returns the RecordingException's reason. The finally block closes that device and
    // deletes its folder, so the next call's connect starts from an empty folder.
    suspend fun failure(target: CaptureTarget, app: String? = "com.example.app", debuggable: Boolean = true, sdk: Int = 34) =
      assertFailsWith<RecordingException> {
        val connection = connect(app, debuggable, sdk)
        try {
          HprofHeapDumpRecordingHelper(connection, HeapDumpCaptureOptions(target, tmp.resolve("d.hprof").toFile())).record()
        } finally {
          device.close()
          tmp.resolve("device").toFile().deleteRecursively()
        }
      }.reason

    // The cases, in order: a package that is not debuggable; a package that is installed but not
    // running; a package missing from packages.list; a pid with no process; and an API 28 device,
    // where the dump fails.
    assertEquals(FailureReason.NON_DEBUGGABLE_PROCESS, failure(CaptureTarget.Process("com.example.app"), debuggable = false))
    assertEquals(FailureReason.PACKAGE_NOT_RUNNING, failure(CaptureTarget.Process("com.example.app"), app = null))
    assertEquals(FailureReason.PACKAGE_NOT_FOUND, failure(CaptureTarget.Process("com.other.app"), app = null))
    assertEquals(FailureReason.PACKAGE_NOT_RUNNING, failure(CaptureTarget.Pid(4321)))
    assertEquals(FailureReason.HEAP_DUMP_FAILED, failure(CaptureTarget.Pid(1234), sdk = 28))
  }

  @Test
  fun `a device gone offline fails the retrieval as the helpers say`() = runBlocking {
    val connection = connect()
    val perfetto = perfettoHelper(connection)
    perfetto.record()
    val destination = tmp.resolve("out/app.hprof").toFile()
    val hprof = HprofHeapDumpRecordingHelper(connection, HeapDumpCaptureOptions(CaptureTarget.Pid(1234), destination))
    // Both helpers finish recording before the device is closed, so only retrieval runs into the
    // missing device.
    hprof.record()
    device.close()

    // The Perfetto helper wraps the adb error in its own message and keeps the device-not-found
    // error as the cause.
    val traceFailure = assertFailsWith<Exception> { perfetto.retrieveTrace(tmp.resolve("out").toFile()) }
    assertEquals("Failed to pull Perfetto trace from the device", traceFailure.message)
    assertTrue(traceFailure.cause!!.message!!.contains("device '${connection.deviceId}' not found"))
    perfetto.cleanup()

    // The hprof helper reports NO_RESULT_FOUND instead and creates no local file. cleanup is still
    // called on both helpers after their failures.
    val dumpFailure = assertFailsWith<RecordingException> { hprof.retrieveTrace(destination.parentFile) }
    assertEquals(FailureReason.NO_RESULT_FOUND, dumpFailure.reason)
    assertFalse(destination.exists())
    hprof.cleanup()
  }
}
