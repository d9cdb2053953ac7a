// Stand-in for the IDE's com.android.tools.idea.execution.common.debug.DebugSessionStarter: starts a debugger on an
// app process and shows its Debug tab. Only the Java debugger is asked for here, and this IDE has none (see
// startAndroidJavaDebuggerSession), so the attach fails with the reason.
package com.android.tools.idea.execution.common.debug

import com.android.ddmlib.Client
import com.android.tools.idea.execution.common.debug.impl.java.AndroidJavaDebugger
import com.intellij.execution.ExecutionException
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession

object DebugSessionStarter {
  suspend fun attachDebuggerToClientAndShowTab(
    project: Project,
    client: Client,
    debugger: AndroidJavaDebugger,
    state: AndroidDebuggerState,
  ): XDebugSession = throw ExecutionException("This IDE has no Java debugger to attach to process ${client.clientData.pid}")
}
