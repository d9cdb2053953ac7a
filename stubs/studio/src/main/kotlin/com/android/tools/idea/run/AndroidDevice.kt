// Stand-in for the IDE's com.android.tools.idea.run.AndroidDevice: a device a run can go to, with its ddmlib device
// once it is running.
package com.android.tools.idea.run

import com.android.ddmlib.IDevice
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class AndroidDevice(val ddmlibDevice: IDevice?) {
  /** The running device (null when it is not running). */
  fun getLaunchedDevice(): ListenableFuture<IDevice?> = Futures.immediateFuture(ddmlibDevice)

  /** [getLaunchedDevice] as the property Kotlin callers read (the platform's is a Java getter). */
  val launchedDevice: ListenableFuture<IDevice?>
    @JvmName("launchedDeviceFuture") get() = getLaunchedDevice()
}
