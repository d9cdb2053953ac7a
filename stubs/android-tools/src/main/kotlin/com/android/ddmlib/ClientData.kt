// Stand-in for ddmlib's ClientData: what is known of a device process (pid, package, description, ABI).
package com.android.ddmlib

class ClientData(
  val pid: Int,
  val packageName: String? = null,
  val clientDescription: String? = null,
  val abi: String? = null,
  val processName: String? = null,
) {
  /** Whether a debugger is attached to the process (none attaches to this host's devices). */
  val debuggerConnectionStatus: DebuggerStatus
    get() = DebuggerStatus.DEFAULT

  enum class DebuggerStatus { DEFAULT, WAITING, ATTACHED, ERROR }
}
