/*
 * Handles debug launches of Soong test configurations whose module uses the atest attach strategy.
 * It starts the tests with the plain run executor and, in parallel, watches on an IO coroutine for
 * the target process and attaches a Java debugger once it appears. The watcher and the run's
 * process listener share one coroutine scope, and whichever ends first cancels it. The debug
 * launch's promise settles only when attaching succeeds or fails.
 */
package com.android.tools.asfp.run.runners

import androidx.compose.runtime.internal.StabilityInferred
import com.android.altlang.soong.run.RunDebugInfo
import com.android.tools.altlang.attach.AttachDebuggerProvider
import com.android.tools.altlang.attach.AttachProcessService
import com.android.tools.asfp.run.configs.SoongTestRunConfiguration
import com.intellij.execution.ExecutionManager
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.runners.executeState
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.diagnostic.logger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.jetbrains.concurrency.Promises
import org.jetbrains.concurrency.asPromise

@StabilityInferred(parameters = 1)
class JavaDebuggerAttachingProgramRunner : ProgramRunner<RunnerSettings> {

  override fun getRunnerId(): String = "SoongDebuggerAttachingProgramRunner"

  /**
   * True only for the debug executor, a SoongTestRunConfiguration and a non-null module whose
   * debug info is AtestAttachStrategy; a null module name makes let yield null, which fails the ==
   * true test.
   */
  override fun canRun(executorId: String, profile: RunProfile): Boolean {
    return DefaultDebugExecutor.EXECUTOR_ID == executorId &&
      profile is SoongTestRunConfiguration &&
      profile.moduleName?.let {
        RunDebugInfo.getRunDebugInfo(profile.project, it) is RunDebugInfo.AtestAttachStrategy
      } == true
  }

  override fun execute(environment: ExecutionEnvironment) {
    // Without a run state nothing can execute, so no profile is started.
    val state = environment.state ?: return

    ExecutionManager.getInstance(environment.project).startRunProfile(environment) {
      // If the profile is not a Soong test, has no module, or no longer reports the atest attach
      // strategy, the launch resolves with no descriptor and nothing runs.
      val configuration =
        environment.runProfile as? SoongTestRunConfiguration
          ?: return@startRunProfile Promises.resolvedPromise()

      val moduleName =
        configuration.moduleName ?: return@startRunProfile Promises.resolvedPromise()
      val attachStrategy =
        when (
          val debugInfo = RunDebugInfo.getRunDebugInfo(environment.project, moduleName)
        ) {
          is RunDebugInfo.AtestAttachStrategy -> debugInfo
          else -> return@startRunProfile Promises.resolvedPromise()
        }
      val packageName = attachStrategy.processName

      // Completed once the debugger has attached, or exceptionally if attaching failed.
      val completableDeferred = CompletableDeferred<RunContentDescriptor?>()

      val attachService = AttachProcessService.getInstance(environment.project)
      // The scope is cancelled in the watcher's finally block or when the test process terminates.
      val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
      scope.launch {
        try {
          // Suspends until a process with this name is found, then forces the language to Java so
          // the provider attaches a Java debugger.
          val foundInfo = attachService.watchForProcess(packageName)
          val attachInfo = foundInfo.copy(language = "Java")
          val debugger = AttachDebuggerProvider.getProvider(environment.project)
          if (debugger != null) {
            debugger.attachToProcess(attachInfo)
          } else {
            logger<CoroutineScope>().warn("No AttachDebuggerProvider found")
          }
          // Completes with null even when no provider exists, so the debug launch opens no content
          // of its own.
          completableDeferred.complete(null)
        } catch (e: Exception) {
          // Cancelling the scope while waiting throws CancellationException, which is caught here
          // and fails the debug launch's promise.
          completableDeferred.completeExceptionally(e)
        } finally {
          scope.cancel()
        }
      }

      // Additionally, start running the tests using the standard run executor too.
      val executionManager = ExecutionManager.getInstance(environment.project)
      val executor: Executor = DefaultRunExecutor.getRunExecutorInstance()
      // Reuses the debug environment's content, data context and target, so the test output lands
      // where the debug launch would have shown it.
      val runEnvironment =
        ExecutionEnvironmentBuilder.create(executor, configuration)
          .contentToReuse(environment.contentToReuse)
          .dataContext(environment.dataContext)
          .target(environment.executionTarget)
          .build()

      executionManager.startRunProfile(runEnvironment) {
        // Runs the state taken from the debug environment under the run environment.
        val runContentDescriptor = executeState(state, runEnvironment, this)
        runContentDescriptor
          ?.processHandler
          ?.addProcessListener(
            object : ProcessListener {
              override fun processTerminated(event: ProcessEvent) {
                // Ends a watcher still waiting when the tests finish before the process is found.
                scope.cancel()
              }
            }
          )
        Promises.resolvedPromise(runContentDescriptor)
      }
      completableDeferred.asPromise()
    }
  }
}
