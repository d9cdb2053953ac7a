// Part of the ddmlib stand-in: a debuggable app process of a BridgeDevice (adb's JDWP list), named by its command line.
package com.android.ddmlib

internal class BridgeClient(override val device: BridgeDevice, pid: Int, packageName: String?) : Client {
  override val clientData: ClientData = ClientData(this, pid, packageName, packageName, null)

  /** This host forwards no JDWP port. */
  override val debuggerListenPort: Int
    get() = -1

  override fun kill() {
    device.shell("kill ${clientData.pid}")
  }
}
