// Stand-in for ddmlib's Client: a debuggable process on a device, as adb's process list reports it.
package com.android.ddmlib

interface Client {
  val device: IDevice

  val clientData: ClientData

  /** The local port a debugger attaches to the process's JDWP on; negative when none is open. */
  val debuggerListenPort: Int

  /** Ends the process. */
  fun kill()
}
