// Stand-in for the IDE's com.android.tools.idea.execution.common.processhandler.AndroidProcessHandler: the process of
// a run of [applicationId] on its devices; stopping it stops the app there ([killProcess]).
package com.android.tools.idea.execution.common.processhandler

import com.android.ddmlib.IDevice
import com.intellij.execution.process.ProcessHandler
import java.util.concurrent.CopyOnWriteArrayList

class AndroidProcessHandler(val applicationId: String, private val killProcess: (IDevice) -> Unit) : ProcessHandler() {
  val devices = CopyOnWriteArrayList<IDevice>()

  fun addTargetDevice(device: IDevice) {
    devices += device
  }

  override fun destroyProcessImpl() {
    devices.forEach { runCatching { killProcess(it) } }
    notifyProcessTerminated(0)
  }
}
