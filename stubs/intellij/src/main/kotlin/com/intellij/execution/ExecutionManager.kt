// Stand-in for the IntelliJ Platform's com.intellij.execution.ExecutionManager: starts run profiles and tells
// EXECUTION_TOPIC's listeners when their processes start and end.
package com.intellij.execution

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import org.jetbrains.concurrency.Promise

@Service(Service.Level.PROJECT)
class ExecutionManager(private val project: Project) {
  /** Runs [starter] for [environment]; its content, once there, is the run's. */
  fun startRunProfile(environment: ExecutionEnvironment, starter: () -> Promise<RunContentDescriptor?>) {
    starter().onError { reportFailure(environment, it) }
  }

  companion object {
    private val LOG = Logger.getInstance(ExecutionManager::class.java)

    @JvmField
    val EXECUTION_TOPIC: Topic<ExecutionListener> = Topic.create("execution", ExecutionListener::class.java)

    @JvmStatic fun getInstance(project: Project): ExecutionManager = project.getService(ExecutionManager::class.java)

    /** Tells the topic's listeners that [handler], the process of [environment], started and, later, ended. */
    fun watch(environment: ExecutionEnvironment, handler: ProcessHandler) {
      val publisher = environment.project.messageBus.syncPublisher(EXECUTION_TOPIC)
      val executorId = environment.executor.id
      handler.addProcessListener(object : ProcessListener {
        override fun startNotified(event: ProcessEvent) = publisher.processStarted(executorId, environment, handler)

        override fun processTerminated(event: ProcessEvent) = publisher.processTerminated(executorId, environment, handler, event.exitCode)
      })
    }

    /** A start that failed: logged, and shown to the user when there is a screen. */
    fun reportFailure(environment: ExecutionEnvironment, error: Throwable) {
      if (error is RunCanceledByUserException) return
      LOG.warn("'${environment.runProfile.name}' did not run: ${error.message}")
      if (java.awt.GraphicsEnvironment.isHeadless()) return
      javax.swing.SwingUtilities.invokeLater {
        javax.swing.JOptionPane.showMessageDialog(null, "'${environment.runProfile.name}' did not run: ${error.message}", environment.executor.actionName, javax.swing.JOptionPane.ERROR_MESSAGE)
      }
    }
  }
}
