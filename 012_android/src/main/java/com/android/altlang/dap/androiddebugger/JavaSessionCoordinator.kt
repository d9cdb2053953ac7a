package com.android.altlang.dap.androiddebugger

import com.android.altlang.dap.jdwp.JdwpHybridCoordinator
import com.android.altlang.dap.jdwp.android.AndroidClientJdwpTarget
import com.intellij.xdebugger.XDebugSession

/**
 * Attaches IntelliJ's own JDWP debugger to the co-running Java/Kotlin process and delegates all session wiring to
 * [JdwpHybridCoordinator.coordinateHybridSession] via [AndroidClientJdwpTarget]. The resulting Java session is registered on [process]; without a
 * session tab, its teardown goes through the [process]'s headless detach.
 */
internal class JavaSessionCoordinator(
  private val javaAttach: AndroidDapAttachOrchestrator.JavaAttachSpec.Coordinate,
  private val orchestrator: AndroidDapAttachOrchestrator,
  private val session: XDebugSession,
  private val process: AndroidDapDebugProcess,
) {
  suspend fun invoke() {
    val connector = AndroidClientJdwpTarget(javaAttach.client, javaAttach.detachIsDefault)
    // With a session tab no existing teardown is passed. Without one, the Java session is torn
    // down only through the process's headless detach.
    JdwpHybridCoordinator.coordinateHybridSession(
      orchestrator.project,
      session,
      connector,
      javaAttach.showSessionTab,
      registerSession = { process.javaSession = it },
      existingTabTeardown = if (javaAttach.showSessionTab) null else process::scheduleHeadlessDetach,
    )
  }
}
