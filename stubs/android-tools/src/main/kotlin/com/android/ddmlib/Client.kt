// Stand-in for ddmlib's Client: a debuggable process on a device, as adb's process list reports it.
package com.android.ddmlib

interface Client {
  val device: IDevice

  val clientData: ClientData
}
