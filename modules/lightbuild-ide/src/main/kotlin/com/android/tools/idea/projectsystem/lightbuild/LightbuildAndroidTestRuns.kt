/*
 * Starts Lightbuild instrumented test runs for a LightbuildAndroidTestRunConfigurationExecutor, in
 * plain or debug mode. Both modes get a test-execution context from the executor and pass it to
 * startTests. startTests wraps the test task in a process handler that feeds the context's
 * console, and returns the Run tab's descriptor. Debug mode also force-stops the test app first
 * and waits on each device, in the background, for the app to wait for a debugger, then attaches
 * one. That background work is cancelled when the test process ends.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.execution.common.debug.AndroidDebuggerState
import com.android.tools.idea.execution.common.debug.DebugSessionStarter
import com.android.tools.idea.execution.common.debug.impl.java.AndroidJavaDebugger
import com.android.tools.idea.run.configuration.execution.ExecutionUtils
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.AndroidTestSuiteView
import com.intellij.execution.ExecutionException
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.progress.ProgressIndicator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.melrator.ide.api.model.schema.AndroidPlatformInfo

/** The console of an instrumented test run: the test results view. */
internal fun prepareConsole(executor: LightbuildAndroidTestRunConfigurationExecutor): AndroidTestSuiteView =
  AndroidTestSuiteView(executor.configuration.project)

/** Runs the module's test task on the selected devices; its output and results show in the returned Run tab. */
internal suspend fun runTests(executor: LightbuildAndroidTestRunConfigurationExecutor, indicator: ProgressIndicator): RunContentDescriptor =
  startTests(executor, executor.prepareTestExecutionContext(indicator))

/**
 * Like [runTests], after stopping the test app on each device; the debugger attaches to the app's process once it
 * waits for one, until the run ends.
 */
internal suspend fun debugTests(executor: LightbuildAndroidTestRunConfigurationExecutor, indicator: ProgressIndicator): RunContentDescriptor {
  val context = executor.prepareTestExecutionContext(indicator)
  // Only a test module's info carries the application id to stop and debug; any other module fails
  // here.
  val packageName = (context.moduleInfo.platform as? AndroidPlatformInfo.TestModuleInfo)?.applicationId
                    ?: throw ExecutionException("${context.module.name} is not an instrumented test module")
  context.devices.forEach { executor.forceStopPackage(it, packageName) }
  val descriptor = startTests(executor, context)
  val scope = CoroutineScope(Dispatchers.IO)
  // Cancelling the scope on termination stops the per-device waits once the run is over.
  descriptor.processHandler?.addProcessListener(object : ProcessListener {
    override fun processTerminated(event: ProcessEvent) = scope.cancel()
  })
  // Covers a process that ended before the listener was added, which would otherwise never cancel
  // the scope.
  if (descriptor.processHandler?.isProcessTerminated == true) scope.cancel()
  context.devices.forEach { device ->
    scope.launch {
      try {
        val client = executor.waitForDebuggerClient(device, packageName)
        DebugSessionStarter.attachDebuggerToClientAndShowTab(executor.configuration.project, client, AndroidJavaDebugger(), AndroidDebuggerState())
      } catch (e: ExecutionException) {
        // A failure on one device is printed to the run's console and does not stop the others.
        ExecutionUtils.printlnError(context.console, e.message ?: e.toString())
      }
    }
  }
  return descriptor
}

private fun startTests(executor: LightbuildAndroidTestRunConfigurationExecutor,
                       context: LightbuildAndroidTestRunConfigurationExecutor.TestExecutionContext): RunContentDescriptor {
  val handler = LightbuildAndroidTestProcessHandler(executor.configuration.project, context.adapters, context.testTaskToRun)
  // The console listens before startNotify, so it gets the handler's output from the start.
  context.console.attachToProcess(handler)
  handler.startNotify()
  return RunContentDescriptor(context.console, handler, context.console.component, executor.configuration.name)
}
