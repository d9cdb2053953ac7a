// Stand-in for ddmlib's IShellOutputReceiver: receives the output of a shell command run on a device.
package com.android.ddmlib

interface IShellOutputReceiver {
  fun addOutput(data: ByteArray, offset: Int, length: Int)

  fun flush()

  val isCancelled: Boolean
}
