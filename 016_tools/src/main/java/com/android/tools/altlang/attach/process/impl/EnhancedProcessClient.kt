/*
 * Adapts a known device, process id and package name to ddmlib's Client interface. It answers only
 * getDevice, getClientData and getDebuggerListenPort. Every other operation throws
 * IllegalStateException through notImplemented.
 */
package com.android.tools.altlang.attach.process.impl

import com.android.ddmlib.Client
import com.android.ddmlib.ClientData
import com.android.ddmlib.DebugViewDumpHandler
import com.android.ddmlib.IDevice
import java.util.concurrent.TimeUnit

class EnhancedProcessClient(private val device: IDevice, private val pid: Int, private val packageName: String) : Client {

  /**
   * Built with this client and the given pid, with getPackageName overridden to return the
   * constructor's packageName.
   */
  private val clientData = object : ClientData(this, pid) {
    override fun getPackageName(): String = this@EnhancedProcessClient.packageName
  }

  override fun getDevice(): IDevice = device

  override fun getClientData(): ClientData = clientData

  override fun isDdmAware() = notImplemented()

  override fun kill() = notImplemented()

  override fun isValid() = notImplemented()

  /**
   * Returns -1 instead of throwing, unlike the other unsupported calls, so callers that ask for
   * the port get a value.
   */
  override fun getDebuggerListenPort() = -1

  override fun isDebuggerAttached() = notImplemented()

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

  override fun dumpViewHierarchy(viewRoot: String, skipChildren: Boolean, includeProperties: Boolean, useV2: Boolean,
                                 handler: DebugViewDumpHandler) = notImplemented()

  override fun dumpDisplayList(viewRoot: String, view: String) = notImplemented()

  /**
   * Its Nothing return type lets every override use it as an expression body, whether the declared
   * result is Boolean, like isValid, or Unit, like kill.
   */
  private fun notImplemented(): Nothing =
    throw IllegalStateException("Not implemented")
}
