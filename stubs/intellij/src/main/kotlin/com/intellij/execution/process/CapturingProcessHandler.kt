// Stand-in for the IntelliJ Platform's com.intellij.execution.process.CapturingProcessHandler: runs a command line to its
// end and collects its output, telling the listeners of the text as it comes.
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Key
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

open class CapturingProcessHandler(commandLine: GeneralCommandLine) : ProcessHandler() {
  private val handler = OSProcessHandler(commandLine)

  fun runProcess(): ProcessOutput = run(null)

  /** As [runProcess], destroying the process once [timeoutInMilliseconds] have passed (the output is marked timed out). */
  fun runProcess(timeoutInMilliseconds: Int): ProcessOutput = run(null, timeoutInMilliseconds)

  /** As below; with no [indicator], as runProcess(timeout). This stand-in always destroys a process that times out. */
  fun runProcessWithProgressIndicator(indicator: ProgressIndicator?, timeoutInMilliseconds: Int, destroyOnTimeout: Boolean): ProcessOutput =
    run(indicator, timeoutInMilliseconds)

  /** As [runProcessWithProgressIndicator], with a time limit as in runProcess(timeout). */
  fun runProcessWithProgressIndicator(indicator: ProgressIndicator, timeoutInMilliseconds: Int): ProcessOutput =
    run(indicator, timeoutInMilliseconds)

  /** As [runProcess]; when [indicator] is cancelled, the process is destroyed and the output marked cancelled. */
  fun runProcessWithProgressIndicator(indicator: ProgressIndicator): ProcessOutput = run(indicator)

  private fun run(indicator: ProgressIndicator?, timeoutInMilliseconds: Int = -1): ProcessOutput {
    val deadline = if (timeoutInMilliseconds > 0) System.currentTimeMillis() + timeoutInMilliseconds else Long.MAX_VALUE
    val output = ProcessOutput()
    val done = CountDownLatch(1)
    handler.addProcessListener(object : ProcessListener {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        val text = event.text ?: return
        if (outputType == ProcessOutputType.STDERR) output.appendStderr(text) else output.appendStdout(text)
        notifyTextAvailable(text, outputType)
      }

      override fun processTerminated(event: ProcessEvent) {
        output.exitCode = event.exitCode
        done.countDown()
      }
    })
    handler.startNotify()
    while (!done.await(100, TimeUnit.MILLISECONDS)) {
      if (indicator?.isCanceled == true) {
        output.isCancelled = true
        handler.destroyProcess()
        break
      }
      if (System.currentTimeMillis() > deadline) {
        output.isTimeout = true
        handler.destroyProcess()
        break
      }
    }
    return output
  }

  override fun destroyProcessImpl() = handler.destroyProcess()
}
