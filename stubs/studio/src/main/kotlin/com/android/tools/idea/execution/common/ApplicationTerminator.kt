// Stand-in for the IDE's com.android.tools.idea.execution.common.ApplicationTerminator: stops an app on a device
// and waits until none of its processes runs.
package com.android.tools.idea.execution.common

import com.android.ddmlib.CollectingOutputReceiver
import com.android.ddmlib.IDevice
import java.util.concurrent.TimeUnit

class ApplicationTerminator(private val device: IDevice, private val applicationId: String) {
  /** True once no process of the app runs (after at most ten seconds). */
  fun killApp(): Boolean {
    device.forceStop(applicationId)
    repeat(20) {
      val pids = CollectingOutputReceiver().also { device.executeShellCommand("pidof $applicationId", it, 10, TimeUnit.SECONDS) }.output
      if (pids.isBlank()) return true
      Thread.sleep(500)
    }
    return false
  }
}
