package com.android.altlang.dap.jdwp

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import kotlinx.coroutines.CancellationException

/** Runs a Java (JDWP) session beside a native one on the same process: a hybrid session. */
object JdwpHybridCoordinator {
  private val log = Logger.getInstance(JdwpHybridCoordinator::class.java)

  /**
   * Attaches the Java debugger through [connector] once the native [session] is live. The Java session is handed to
   * [registerSession]; it shows a tab of its own when [showSessionTab], else it runs headless and, when
   * [existingTabTeardown] is given, is handed there to be detached once it is no longer needed. A failed attach leaves
   * the native session running and says why in its console.
   */
  suspend fun coordinateHybridSession(
    project: Project,
    session: XDebugSession,
    connector: JdwpTargetConnector,
    showSessionTab: Boolean,
    registerSession: (XDebugSession) -> Unit,
    existingTabTeardown: ((suspend () -> Unit) -> Unit)?,
  ) {
    val lifetime = Disposer.newDisposable("Java session of ${connector.displayName}")
    val javaSession = try {
      connector.connectJavaDebugger(project, lifetime)
    } catch (e: CancellationException) {
      Disposer.dispose(lifetime)
      throw e
    } catch (e: Exception) {
      Disposer.dispose(lifetime)
      log.warn("Java debugger did not attach to ${connector.displayName}", e)
      (session.debugProcess as? com.android.altlang.dap.core.session.DapDebugProcess)?.console
        ?.print("Java debugger not attached: ${e.message}\n", ConsoleViewContentType.ERROR_OUTPUT)
      return
    }
    javaSession.xDebugSession?.let(registerSession)
    if (!showSessionTab && existingTabTeardown != null) {
      existingTabTeardown.invoke { Disposer.dispose(lifetime) }
    } else {
      // A Java session with its own tab ends with that tab; a headless one with the native session.
      (javaSession.xDebugSession?.takeIf { showSessionTab } ?: session).addSessionListener(object : XDebugSessionListener {
        override fun sessionStopped() {
          Disposer.dispose(lifetime)
        }
      })
    }
  }
}
