// Stand-in for the IntelliJ Platform's com.intellij.execution.process.ProcessHandler.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

/** A running process as its listeners see it; [startNotify] starts the telling. */
abstract class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()

  @Volatile
  var isProcessTerminating: Boolean = false
    private set

  @Volatile
  var isProcessTerminated: Boolean = false
    private set

  fun addProcessListener(listener: ProcessListener) {
    listeners += listener
  }

  /** Adds [listener] until [parentDisposable] is disposed. */
  fun addProcessListener(listener: ProcessListener, parentDisposable: com.intellij.openapi.Disposable) {
    listeners += listener
    com.intellij.openapi.util.Disposer.register(parentDisposable) { listeners -= listener }
  }

  fun removeProcessListener(listener: ProcessListener) {
    listeners -= listener
  }

  /** Whether [startNotify] has run. */
  @Volatile
  var isStartNotified: Boolean = false
    private set

  open fun startNotify() {
    isStartNotified = true
    listeners.forEach { it.startNotified(ProcessEvent(this)) }
  }

  /** Tells the listeners that the process will be destroyed, then destroys it. */
  fun destroyProcess() {
    if (isProcessTerminated) return
    isProcessTerminating = true
    listeners.forEach { it.processWillTerminate(ProcessEvent(this), true) }
    destroyProcessImpl()
  }

  protected abstract fun destroyProcessImpl()

  /** Tells the listeners that the process will be left running, then stops watching it. */
  fun detachProcess() {
    if (isProcessTerminated) return
    isProcessTerminating = true
    listeners.forEach { it.processWillTerminate(ProcessEvent(this), false) }
    detachProcessImpl()
  }

  /** Stops watching the process; by default it counts as ended for the listeners. */
  protected open fun detachProcessImpl() = notifyProcessTerminated(0)

  fun notifyTextAvailable(text: String, outputType: Key<*>) = listeners.forEach { it.onTextAvailable(ProcessEvent(this, text), outputType) }

  /** The exit code once the process has ended, else null. */
  @Volatile
  var exitCode: Int? = null
    @JvmName("exitCodeOrNull") get
    private set

  /** [exitCode], in the call form of the platform's Java class. */
  fun getExitCode(): Int? = exitCode

  private val terminated = java.util.concurrent.CountDownLatch(1)

  /** Waits up to [timeoutInMilliseconds] for the end; true when the process has ended. */
  fun waitFor(timeoutInMilliseconds: Long): Boolean = terminated.await(timeoutInMilliseconds, java.util.concurrent.TimeUnit.MILLISECONDS)

  fun waitFor(): Boolean {
    terminated.await()
    return true
  }

  protected fun notifyProcessTerminated(exitCode: Int) {
    this.exitCode = exitCode
    terminated.countDown()
    isProcessTerminated = true
    isProcessTerminating = false
    listeners.forEach { it.processTerminated(ProcessEvent(this, "", exitCode)) }
  }
}
