// Stand-in for the IDE's com.android.tools.idea.execution.common.debug.DebugSessionStarter: starts a debugger on an
// app process and shows its Debug tab. Only the Java debugger is asked for here, and this IDE has none (see
// startAndroidJavaDebuggerSession), so the attach fails with the reason; a chosen debugger kind attaches to a process
// that was started waiting for it.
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

  /**
   * Attaches [debugger] to the process of [applicationContext]'s app on [device], waiting up to [timeoutSeconds] for it
   * to appear; when it does not, [destroyRunningProcess] stops the app and the attach fails.
   */
  suspend fun attachDebuggerToStartedProcess(
    device: com.android.ddmlib.IDevice,
    applicationContext: com.android.tools.idea.projectsystem.ApplicationProjectContext,
    environment: com.intellij.execution.runners.ExecutionEnvironment,
    debugger: AndroidDebugger<AndroidDebuggerState>,
    debuggerState: AndroidDebuggerState,
    destroyRunningProcess: (com.android.ddmlib.IDevice) -> Unit,
    indicator: com.intellij.openapi.progress.ProgressIndicator,
    consoleView: com.intellij.execution.ui.ConsoleView? = null,
    timeoutSeconds: Long = 15,
    waitingProcessState: com.android.ddmlib.ClientData.DebuggerStatus = com.android.ddmlib.ClientData.DebuggerStatus.WAITING,
  ): com.intellij.xdebugger.XDebugSessionStartedResult {
    val applicationId = applicationContext.applicationId
    indicator.text = "Waiting for $applicationId to start"
    val deadline = System.currentTimeMillis() + timeoutSeconds * 1000
    var client = device.clients.firstOrNull { it.clientData.packageName == applicationId }
    while (client == null && System.currentTimeMillis() < deadline) {
      kotlinx.coroutines.delay(250)
      client = device.clients.firstOrNull { it.clientData.packageName == applicationId }
    }
    if (client == null) {
      destroyRunningProcess(device)
      throw ExecutionException("Process $applicationId is not found on ${device.serialNumber}")
    }
    val starter = debugger.getDebugProcessStarterForNewProcess(environment.project, client, applicationContext, debuggerState, consoleView)
    return com.intellij.xdebugger.XDebuggerManager.getInstance(environment.project).newSessionBuilder(starter)
      .sessionName("${debugger.displayName}: $applicationId").startSession()
  }
}
