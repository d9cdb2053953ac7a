// Stand-in for ddmlib's Client: a debuggable process on a device, as adb's process list reports it. The profiling
// and view-dump requests are not served by this host's devices: by default they fail.
package com.android.ddmlib

import java.util.concurrent.TimeUnit

interface Client {
  val device: IDevice

  val clientData: ClientData

  /** The local port a debugger attaches to the process's JDWP on; negative when none is open. */
  val debuggerListenPort: Int

  /** Ends the process. */
  fun kill()

  fun isDdmAware(): Boolean = false

  fun isValid(): Boolean = true

  fun isDebuggerAttached(): Boolean = false

  fun executeGarbageCollector(): Unit = unsupported()

  fun startMethodTracer(): Unit = unsupported()

  fun stopMethodTracer(): Unit = unsupported()

  fun startSamplingProfiler(samplingInterval: Int, timeUnit: TimeUnit?): Unit = unsupported()

  fun stopSamplingProfiler(): Unit = unsupported()

  fun requestAllocationDetails(): Unit = unsupported()

  fun enableAllocationTracker(enabled: Boolean): Unit = unsupported()

  fun notifyVmMirrorExited(): Unit = unsupported()

  fun listViewRoots(replyHandler: DebugViewDumpHandler?): Unit = unsupported()

  fun captureView(viewRoot: String, view: String, handler: DebugViewDumpHandler): Unit = unsupported()

  fun dumpViewHierarchy(viewRoot: String, skipChildren: Boolean, includeProperties: Boolean, useV2: Boolean, handler: DebugViewDumpHandler): Unit =
    unsupported()

  fun dumpDisplayList(viewRoot: String, view: String): Unit = unsupported()

  companion object {
    /** The change mask bit of a client whose debugger status changed. */
    const val CHANGE_DEBUGGER_STATUS = 0x0010
  }

  private fun unsupported(): Nothing = throw UnsupportedOperationException("This device does not serve DDM requests")
}
