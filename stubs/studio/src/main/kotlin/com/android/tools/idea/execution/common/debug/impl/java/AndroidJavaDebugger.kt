// Stand-in for the IDE's com.android.tools.idea.execution.common.debug.impl.java.AndroidJavaDebugger: the Java
// debugger of app processes. The IDE's Java debugger is a host part this program does not rebuild: it finds the
// project's running Java debug sessions of a client, and starts none (see startAndroidJavaDebuggerSession).
package com.android.tools.idea.execution.common.debug.impl.java

import com.android.ddmlib.Client
import com.intellij.debugger.engine.JavaDebugProcess
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager

class AndroidJavaDebugger {
  /** The project's running Java debug session of [client]'s process (by its JDWP port), if any. */
  fun getExistingDebugSession(project: Project, client: Client): XDebugSession? =
    XDebuggerManager.getInstance(project).debugSessions.firstOrNull { session ->
      !session.isStopped && (session.debugProcess as? JavaDebugProcess)?.session?.sessionName?.contains("${client.clientData.pid}") == true
    }
}
