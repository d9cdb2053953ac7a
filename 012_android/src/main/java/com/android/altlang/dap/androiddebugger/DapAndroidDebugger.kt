package com.android.altlang.dap.androiddebugger

import com.android.altlang.dap.targets.DapTargets
import com.android.ddmlib.Client
import com.android.tools.idea.execution.common.debug.AndroidDebugger
import com.android.tools.idea.execution.common.debug.AndroidDebuggerConfigurable
import com.android.tools.idea.execution.common.debug.impl.java.AndroidJavaDebugger
import com.android.tools.idea.projectsystem.ApplicationProjectContext
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import com.intellij.platform.util.progress.reportSequentialProgress
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import org.jetbrains.annotations.VisibleForTesting

/**
 * Android debugger that debugs processes through DAP, in the mode given by [kind].
 */
abstract class DapAndroidDebugger(val kind: DapDebuggerKind) :
    AndroidDebugger<DapNativeDebuggerState> {

  final override val id: String
    get() = kind.id

  final override val displayName: String
    get() = kind.displayName

  final override fun createState(): DapNativeDebuggerState = DapNativeDebuggerState()

  final override fun createConfigurable(
    runConfiguration: RunConfiguration
  ): AndroidDebuggerConfigurable<DapNativeDebuggerState> = DapNativeDebuggerConfigurable()

  /**
   * Any project may offer this debugger; whether native debugging applies is decided per process
   * by the kind's plan.
   */
  final override fun supportsProject(project: Project): Boolean = true

  // This entry exists solely for native processes.
  final override fun isNative(project: Project): Boolean = true

  // Never automatically selected — the user explicitly chooses an alias.
  final override fun shouldBeDefault(): Boolean = false

  /**
   * Finds a debug session already attached to [client] by this alias, if any.
   */
  final override fun getExistingDebugSession(project: Project, client: Client): XDebugSession? {
    // A new orchestrator is built per lookup, so no session lookup state carries over between
    // calls.
    val orchestrator = AndroidDapAttachOrchestrator(project)
    return when (kind) {
      DapDebuggerKind.NATIVE -> orchestrator.findExistingNativeSession(client)
      DapDebuggerKind.DUAL -> orchestrator.findExistingDualOrDetachPartialSession(client)
      DapDebuggerKind.AUTO ->
        // AUTO reuses whatever debugger(s) the process type qualifies for, so its
        // session is the one the plan would attach to: a java-only process keeps
        // its Java session, a native process behaves like DUAL.
        when (runBlockingMaybeCancellable {
          // The plan is computed as for an already running process, with no application context,
          // and blocks the calling thread until it returns; it can be cancelled.
          kind.plan(project, identifyProcess(DapTargets.getInstance(project), client, null), false)
        }) {
          LaunchPlan.JavaOnly -> orchestrator.findExistingJavaSession(client)
          is LaunchPlan.Native -> orchestrator.findExistingDualOrDetachPartialSession(client)
        }
    }
  }

  final override fun getDebugProcessStarterForNewProcess(
    project: Project,
    client: Client,
    applicationContext: ApplicationProjectContext,
    state: DapNativeDebuggerState,
    consoleViewToReuse: ConsoleView?,
  ): XDebugProcessStarter =
    starter(project, client, applicationContext, state, consoleViewToReuse, isNewProcess = true) {
      // The Java debugger gets its own fresh state; the DAP state, including its launch template,
      // is not passed on.
      it.getDebugProcessStarterForNewProcess(
        project,
        client,
        applicationContext,
        it.createState(),
        consoleViewToReuse,
      )
    }

  final override fun getDebugProcessStarterForExistingProcess(
    project: Project,
    client: Client,
    applicationContext: ApplicationProjectContext?,
    state: DapNativeDebuggerState,
  ): XDebugProcessStarter =
    starter(project, client, applicationContext, state, consoleViewToReuse = null,
        isNewProcess = false) {
      // Same fallback as for new processes, but without a console to reuse.
      it.getDebugProcessStarterForExistingProcess(
        project,
        client,
        applicationContext,
        it.createState(),
      )
    }

  /**
   * Shared flow of both starter entry points: identify the process, let the kind's plan
   * decide whether to do a native launch (plus which Java session to join) or fall back to Java
   * only, and run the launcher accordingly. The two entry points differ only in the fallback
   * [javaStarter] and whether the [consoleViewToReuse] applies (launches only).
   */
  private fun starter(
    project: Project,
    client: Client,
    applicationContext: ApplicationProjectContext?,
    state: DapNativeDebuggerState,
    consoleViewToReuse: ConsoleView?,
    isNewProcess: Boolean,
    javaStarter: (AndroidJavaDebugger) -> XDebugProcessStarter,
  ): XDebugProcessStarter {
    // The indicator is read on the calling thread, before entering the blocking coroutine, so
    // phase text still reaches the indicator that the caller's progress reporting uses.
    val indicator = ProgressManager.getInstance().progressIndicator
    val launcher = NativeDebugLauncher(project, client)
    val prepared = runBlockingMaybeCancellable {
      // The 100 units are shared by the indeterminate phases that NativeLaunchProgress reports in
      // order.
      reportSequentialProgress(100) { phases ->
        val progress =
          NativeLaunchProgress(indicator) { phases.indeterminateStep(it) }
        progress.phase("Identifying ${client.processName}")
        val identity = identifyProcess(DapTargets.getInstance(project), client, applicationContext)
        when (val plan = kind.plan(project, identity, isNewProcess)) {
          // Only a JavaOnly plan yields null, which selects the Java fallback below.
          LaunchPlan.JavaOnly -> null
          is LaunchPlan.Native ->
            prepareNativeLaunch(launcher, plan.identity, state.launchTemplateJson, progress) to
              plan.javaSession
        }
      }
    }
    // Without a native starter, fall back to plain Java debugging.
    return prepared?.let {
      // A Native plan always reaches this launcher, because the pair itself is non-null. The second
      // value is the Java session the plan chose to join.
      launcher.starter(it.first, consoleViewToReuse, it.second, isNewProcess)
    } ?: javaStarter(AndroidJavaDebugger())
  }

  /**
   * Native pre-launch preparation, overridable in tests.
   */
  @VisibleForTesting
  internal open suspend fun prepareNativeLaunch(
    launcher: NativeDebugLauncher,
    identity: ProcessIdentity?,
    templateJson: String?,
    progress: NativeLaunchProgress,
  ): AndroidDapAttachOrchestrator.Prepared =
    launcher.prepare(identity, templateJson, true, progress)
}
