package com.android.tools.asfp.process.impl

import com.android.ddmlib.Client
import com.android.ddmlib.ClientData
import com.android.ddmlib.DebugViewDumpHandler
import com.android.ddmlib.IDevice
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
   * Only the pid and package name hold real values, and the ClientData is tied to this client.
   */
  override val clientData = object : ClientData(this, pid) {
    override fun getPackageName(): String = packageName
  }
  /**
   * Returning Nothing lets this one helper satisfy every override, whatever its return type.
   */
  private fun notImplemented(): Nothing {
    error("Not implemented")
  }
  /**
   * Each of these overrides throws IllegalStateException through error() when called.
   */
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
