// Stand-in for the IDE's com.android.tools.idea.execution.common.AndroidSessionInfo: what a running Android session
// is (its app and devices), kept on its process handler.
package com.android.tools.idea.execution.common

import com.android.ddmlib.IDevice
import com.intellij.execution.process.ProcessHandler

class AndroidSessionInfo private constructor(val applicationId: String, val devices: List<IDevice>) {
  companion object {
    private val sessions = java.util.Collections.synchronizedMap(java.util.WeakHashMap<ProcessHandler, AndroidSessionInfo>())

    @JvmStatic
    fun create(processHandler: ProcessHandler, devices: List<IDevice>, applicationId: String): AndroidSessionInfo =
      AndroidSessionInfo(applicationId, devices).also { sessions[processHandler] = it }

    /** The session that [processHandler] runs, when it runs one. */
    @JvmStatic
    fun from(processHandler: ProcessHandler): AndroidSessionInfo? = sessions[processHandler]
  }
}
