package com.android.altlang.dap.lldbbuiltin

import com.android.adblib.AdbSession
import com.android.adblib.DeviceSelector
import com.android.adblib.RemoteFileMode
import com.android.adblib.shellAsText
import com.android.adblib.syncSend
import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.intellij.execution.ExecutionException
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.xdebugger.XDebugSession
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Puts LLDB's server on a device and starts it in platform mode, for the host adapter to attach through: the NDK's
 * `lldb-server` for the process's architecture (from `lldb.server.dir/<arch>/lldb-server`, else the NDK at
 * `ANDROID_NDK_HOME`) is pushed to `/data/local/tmp`, copied into the app's data folder with `run-as` when the app is
 * debugged as itself, and started listening on an abstract socket named after the process.
 */
object LldbServerStaging {
  private const val DEVICE_DIR = "/data/local/tmp"
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /** A started server: ended by [unstageInBackground], or with the debug session it is bound to. */
  class Staged internal constructor(
    val platform: DapExecutionPlatform.Device,
    /** The server's socket, which the adapter's `platform connect` names. */
    val socketName: String,
    private val session: AdbSession,
    private val serverPid: String,
    private val runAsPrefix: String,
  ) {
    private val ended = AtomicBoolean(false)

    fun unstageInBackground() {
      if (!ended.compareAndSet(false, true)) return
      scope.launch { runCatching { session.shell(platform.deviceId, "${runAsPrefix}kill $serverPid") } }
    }

    /** From now on the server lives as long as [debugSession] (or its process, once it has one). */
    fun bindToSession(debugSession: XDebugSession) {
      debugSession.addSessionListener(object : com.intellij.xdebugger.XDebugSessionListener {
        override fun sessionStopped() = unstageInBackground()
      })
      debugSession.debugProcess?.processHandler?.addProcessListener(object : ProcessListener {
        override fun processTerminated(event: ProcessEvent) = unstageInBackground()
      })
    }
  }

  suspend fun stage(
    session: AdbSession,
    applicationSession: AdbSession,
    serialNumber: String,
    arch: String,
    pid: Int,
    processName: String,
    abi: String,
    apiLevel: Int,
    deviceAbis: List<String>,
    indicator: ProgressIndicator?,
    targetPackageName: String?,
  ): Staged {
    val server = findServer(arch)
      ?: throw ExecutionException("No lldb-server for $arch ($abi): set lldb.server.dir or ANDROID_NDK_HOME")
    indicator?.text = "Pushing lldb-server to $serialNumber"
    session.deviceServices.syncSend(DeviceSelector.fromSerialNumber(serialNumber), server, "$DEVICE_DIR/lldb-server", RemoteFileMode.DEFAULT)
    session.shell(serialNumber, "chmod 755 $DEVICE_DIR/lldb-server")
    val runAsPrefix = targetPackageName?.let { "run-as $it " } ?: ""
    val serverPath = if (targetPackageName == null) "$DEVICE_DIR/lldb-server" else {
      session.shell(serialNumber, "${runAsPrefix}cp $DEVICE_DIR/lldb-server ./lldb-server")
      "./lldb-server"
    }
    val socketName = "$DEVICE_DIR/lldb-platform-$pid.sock"
    indicator?.text = "Starting lldb-server for $processName"
    val serverPid = session.shell(
      serialNumber,
      "${runAsPrefix}sh -c '$serverPath platform --server --listen unix-abstract://$socketName </dev/null >/dev/null 2>&1 & echo \$!'",
    ).trim()
    if (serverPid.toIntOrNull() == null) throw ExecutionException("lldb-server did not start on $serialNumber: $serverPid")
    // LLDB's remote-android platform reaches the socket through an adb port forward to the device named in brackets.
    val debugServer = "unix-abstract-connect://[$serialNumber]$socketName"
    return Staged(DapExecutionPlatform.Device(serialNumber, "adb", "android", arch, debugServer), socketName, session, serverPid, runAsPrefix)
  }

  /**
   * Puts the server on the device of [platform] for a program that a debug launch starts there (named [name]): the
   * server for the device's first ABI of [deviceAbis], listening on a socket named after the program.
   */
  suspend fun stageForLaunch(
    session: AdbSession,
    applicationSession: AdbSession,
    platform: DapExecutionPlatform,
    name: String,
    apiLevel: Int,
    deviceAbis: List<String>,
    indicator: ProgressIndicator?,
  ): Staged {
    val device = platform as? DapExecutionPlatform.Device ?: throw ExecutionException("'$name' is not launched on a device")
    val abi = com.android.altlang.lldb.resolveTargetAbi(null, deviceAbis)
      ?: throw ExecutionException("No known ABI among ${deviceAbis.joinToString()} of ${device.deviceId}")
    return stage(session, applicationSession, device.deviceId, com.android.altlang.lldb.toDapArch(abi), name.hashCode() and 0x7fffffff,
      name, abi.toString(), apiLevel, deviceAbis, indicator, null)
  }

  /** [stageForLaunch] for the project's launch of [name] on [platform]; [cleanupSession] ends the server later. */
  suspend fun stage(
    project: com.intellij.openapi.project.Project,
    session: AdbSession,
    platform: DapExecutionPlatform.Device,
    deviceAbis: List<String>,
    name: String,
    cleanupSession: () -> AdbSession,
  ): Staged {
    val apiLevel = session.deviceServices.shellAsText(DeviceSelector.fromSerialNumber(platform.deviceId), "getprop ro.build.version.sdk")
      .stdout.trim().toIntOrNull() ?: 0
    return stageForLaunch(session, cleanupSession(), platform, name, apiLevel, deviceAbis, null)
  }

  private suspend fun AdbSession.shell(serialNumber: String, command: String): String =
    deviceServices.shellAsText(DeviceSelector.fromSerialNumber(serialNumber), command).stdout

  private fun findServer(arch: String): Path? {
    val ndkArch = when (arch) {
      "arm64" -> "aarch64"
      else -> arch
    }
    System.getProperty("lldb.server.dir")?.let { dir ->
      return Path.of(dir, arch, "lldb-server").takeIf(Files::isRegularFile)
    }
    val ndk = System.getenv("ANDROID_NDK_HOME")?.let { Path.of(it) } ?: return null
    val prebuilt = ndk.resolve("toolchains/llvm/prebuilt")
    if (!Files.isDirectory(prebuilt)) return null
    return Files.walk(prebuilt).use { paths ->
      paths.filter { it.fileName.toString() == "lldb-server" && it.parent.fileName.toString() == ndkArch }.findFirst().orElse(null)
    }
  }
}
