// Stand-in for the IDE's com.android.tools.idea.execution.common.debug.AndroidDebugger: one kind of debugger that a
// run configuration's Debugger tab offers for app processes, registered on the androidDebugger extension point.
package com.android.tools.idea.execution.common.debug

import com.android.ddmlib.Client
import com.android.tools.idea.projectsystem.ApplicationProjectContext
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession

interface AndroidDebugger<S : AndroidDebuggerState> {
  val id: String
  val displayName: String

  fun createState(): S

  fun createConfigurable(runConfiguration: RunConfiguration): AndroidDebuggerConfigurable<S>

  fun supportsProject(project: Project): Boolean

  fun isNative(project: Project): Boolean = false

  fun shouldBeDefault(): Boolean

  fun getExistingDebugSession(project: Project, client: Client): XDebugSession?

  fun getDebugProcessStarterForNewProcess(
    project: Project,
    client: Client,
    applicationContext: ApplicationProjectContext,
    state: S,
    consoleViewToReuse: ConsoleView?,
  ): XDebugProcessStarter

  fun getDebugProcessStarterForExistingProcess(
    project: Project,
    client: Client,
    applicationContext: ApplicationProjectContext?,
    state: S,
  ): XDebugProcessStarter

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<AndroidDebugger<*>> = ExtensionPointName.create("com.android.tools.idea.androidDebugger")
  }
}
