package com.android.tools.altlang.attach.process.impl

import com.android.ddmlib.Client
import com.android.ddmlib.ClientData
import com.android.ddmlib.DebugViewDumpHandler
import com.android.ddmlib.IDevice
import com.android.tools.altlang.attach.process.ProcessInfo
import java.util.concurrent.TimeUnit

/**
 * A synthesized ddmlib [Client] for a process on an Android device.
 * It only provides the device and the client data; all other operations are not implemented.
 */
internal class EnhancedProcessClient(override val device: IDevice, pid: Int, private val packageName: String): Client {
  /**
   * Subclasses ClientData so the package name comes from the constructor, not from anything the
   * device reports.
   */
  override val clientData: ClientData = object : ClientData(this, pid) {
    override fun getPackageName(): String {
      return this@EnhancedProcessClient.packageName
    }
  }
  /**
   * Always -1, since no debugger port is set up for this client.
   */
  override val debuggerListenPort: Int
    get() = -1

  override fun isDdmAware(): Boolean = notImplemented()
  override fun kill() = notImplemented()
  override fun isValid(): Boolean = notImplemented()
  override fun isDebuggerAttached(): Boolean = notImplemented()
  override fun executeGarbageCollector() = notImplemented()
  override fun startMethodTracer() = notImplemented()
  override fun stopMethodTracer() = notImplemented()
  override fun startSamplingProfiler(samplingInterval: Int, timeUnit: TimeUnit?) = notImplemented()
  override fun stopSamplingProfiler() = notImplemented()
  override fun requestAllocationDetails() = notImplemented()
  override fun enableAllocationTracker(enabled: Boolean) = notImplemented()
  override fun notifyVmMirrorExited() = notImplemented()
  override fun listViewRoots(replyHandler: DebugViewDumpHandler?) = notImplemented()
  override fun captureView(viewRoot: String, view: String, handler: DebugViewDumpHandler) = notImplemented()
  override fun dumpViewHierarchy(
    viewRoot: String,
    skipChildren: Boolean,
    includeProperties: Boolean,
    useV2: Boolean,
    handler: DebugViewDumpHandler
  ) = notImplemented()
  override fun dumpDisplayList(viewRoot: String, view: String) = notImplemented()

  /**
   * Every unsupported call throws IllegalStateException, so callers may rely only on device and
   * clientData.
   */
  private fun notImplemented(): Nothing = error("Not implemented")
}

/**
 * getProcessClientFromProcessInfo is used to synthesize a ddmlib Client that represents the given process.
 * This Client comes from device.getClients if one exists with a matching pid. Otherwise a new
 * Client instance is created.
 */
fun getProcessClientFromProcessInfo(device: IDevice, processInfo: ProcessInfo): Client {
  // If there is already an existing process client with this info, then return that element instead
  // of creating a new one.
  val existingClient = device.clients.singleOrNull { it.clientData.pid == processInfo.pid }
  // singleOrNull also yields null when several clients share the pid, so a client is synthesized
  // then too.
  if (existingClient != null) {
    return existingClient
  }

  // There is no process client with a matching pid so we need to synthesize one.
  val client = EnhancedProcessClient(device, processInfo.pid, processInfo.name)
  // Throws IllegalStateException if the device reports no CPU ABI.
  val deviceAbi = device.getProperty(IDevice.PROP_DEVICE_CPU_ABI) ?: error("Should have PROP_DEVICE_CPU_ABI")
  // Only these ABIs count as 32-bit, so "arm64-v8a" becomes "64-bit (arm64-v8a)".
  client.clientData.abi = when (deviceAbi) {
    "armeabi", "x86", "armeabi-v7a" -> "32-bit ($deviceAbi)"
    else -> "64-bit ($deviceAbi)"
  }
  return client
}
