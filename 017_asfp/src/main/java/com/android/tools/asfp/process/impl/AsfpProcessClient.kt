/*
 * Resolves a device process into a ddmlib Client. An existing client with the same pid is reused.
 * Otherwise a minimal AsfpProcessClient is built, holding the device, a ClientData for the pid
 * whose package name is the process name, and a 32-bit or 64-bit ABI label. Every other Client
 * member throws IllegalStateException through notImplemented, so callers may only read device and
 * clientData on such a client.
 */
package com.android.tools.asfp.process.impl

import com.android.ddmlib.Client
import com.android.ddmlib.ClientData
import com.android.ddmlib.DebugViewDumpHandler
import com.android.ddmlib.IDevice
import com.android.tools.asfp.process.ProcessInfo
import java.util.concurrent.TimeUnit

/**
 * Partial implementation of [Client] that only provides the device and the client data. All other
 * methods call "notImplemented()", assuming the consumer would never call them.
 */
class AsfpProcessClient(
  override val device: IDevice,
  private val pid: Int,
  private val packageName: String
) : Client {
  /**
   * The package name comes from the constructor argument, which getProcessClientFromProcessInfo
   * fills with the process name.
   */
  override val clientData = object : ClientData(this, pid) {
    override fun getPackageName(): String = packageName
  }
  /**
   * The Nothing return type lets each override satisfy any declared return type while always
   * throwing.
   */
  private fun notImplemented(): Nothing {
    error("Not implemented")
  }
  override fun isDdmAware() = notImplemented()
  override fun kill() = notImplemented()
  override fun isValid() = notImplemented()
  override val debuggerListenPort: Int get() = notImplemented()
  override fun isDebuggerAttached() = notImplemented()
  override fun executeGarbageCollector() = notImplemented()
  override fun startMethodTracer() = notImplemented()
  override fun stopMethodTracer() = notImplemented()
  override fun startSamplingProfiler(samplingInterval: Int, timeUnit: TimeUnit?) =
    notImplemented()
  override fun stopSamplingProfiler() = notImplemented()
  override fun requestAllocationDetails() = notImplemented()
  override fun enableAllocationTracker(enabled: Boolean) = notImplemented()
  override fun notifyVmMirrorExited() = notImplemented()
  override fun listViewRoots(replyHandler: DebugViewDumpHandler?) = notImplemented()
  override fun captureView(viewRoot: String, view: String, handler: DebugViewDumpHandler) =
    notImplemented()
  override fun dumpViewHierarchy(
    viewRoot: String,
    skipChildren: Boolean,
    includeProperties: Boolean,
    useV2: Boolean,
    handler: DebugViewDumpHandler) = notImplemented()
  override fun dumpDisplayList(viewRoot: String, view: String) = notImplemented()
}

/**
 * Converts [ProcessInfo] to [Client] for the ASFP use case
 */
internal fun getProcessClientFromProcessInfo(device: IDevice, processInfo: ProcessInfo): Client {
    // singleOrNull returns null both when no client matches and when several do, so duplicate pids
    // also lead to a new client.
    val client = device.clients.singleOrNull { it.clientData.pid == processInfo.pid }
    if (client != null) return client

    // No single matching client on the device: create a new Client instance to represent the process.
    val newClient = AsfpProcessClient(
        device = device,
        pid = processInfo.pid,
        packageName = processInfo.name
    )
    // A device without this property fails here with IllegalStateException rather than getting an
    // unlabeled client.
    val deviceAbi = device.getProperty(IDevice.PROP_DEVICE_CPU_ABI)
        ?: error("Should have PROP_DEVICE_CPU_ABI")
    newClient.clientData.abi = when {
        // Only these three ABIs count as 32-bit; for example "x86" gives "32-bit (x86)" and
        // "arm64-v8a" gives "64-bit (arm64-v8a)".
        deviceAbi == "armeabi" || deviceAbi == "x86" || deviceAbi == "armeabi-v7a" -> "32-bit ($deviceAbi)"
        else -> "64-bit ($deviceAbi)"
    }
    return newClient
}
