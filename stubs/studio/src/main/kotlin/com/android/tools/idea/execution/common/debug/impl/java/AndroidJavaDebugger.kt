// Stand-in for the IDE's com.android.tools.idea.execution.common.debug.impl.java.AndroidJavaDebugger: the Java
// debugger of app processes. The IDE's Java debugger is a host part this program does not rebuild: it finds the
// project's running Java debug sessions of a client, and starts none (see startAndroidJavaDebuggerSession).
package com.android.tools.idea.execution.common.debug.impl.java

import com.android.ddmlib.Client
import com.android.tools.idea.execution.common.debug.AndroidDebugger
import com.android.tools.idea.execution.common.debug.AndroidDebuggerConfigurable
import com.android.tools.idea.execution.common.debug.AndroidDebuggerState
import com.android.tools.idea.projectsystem.ApplicationProjectContext
import com.intellij.debugger.engine.JavaDebugProcess
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager

class AndroidJavaDebugger : AndroidDebugger<AndroidDebuggerState> {
  override val id: String = "Java"
  override val displayName: String = "Java Only"

  override fun createState() = AndroidDebuggerState()

  override fun createConfigurable(runConfiguration: RunConfiguration) = object : AndroidDebuggerConfigurable<AndroidDebuggerState>() {}

  override fun supportsProject(project: Project) = true

  override fun shouldBeDefault() = true

  /** The project's running Java debug session of [client]'s process (by its JDWP port), if any. */
  override fun getExistingDebugSession(project: Project, client: Client): XDebugSession? =
    XDebuggerManager.getInstance(project).debugSessions.firstOrNull { session ->
      !session.isStopped && (session.debugProcess as? JavaDebugProcess)?.session?.sessionName?.contains("${client.clientData.pid}") == true
    }

  override fun getDebugProcessStarterForNewProcess(
    project: Project, client: Client, applicationContext: ApplicationProjectContext, state: AndroidDebuggerState, consoleViewToReuse: ConsoleView?,
  ): XDebugProcessStarter = noJavaDebugger(client)

  override fun getDebugProcessStarterForExistingProcess(
    project: Project, client: Client, applicationContext: ApplicationProjectContext?, state: AndroidDebuggerState,
  ): XDebugProcessStarter = noJavaDebugger(client)

  private fun noJavaDebugger(client: Client) = object : XDebugProcessStarter() {
    override fun start(session: XDebugSession): XDebugProcess =
      throw ExecutionException("This IDE has no Java debugger to attach to process ${client.clientData.pid}")
  }
}
