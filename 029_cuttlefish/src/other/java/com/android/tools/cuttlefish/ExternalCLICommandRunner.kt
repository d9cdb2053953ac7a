/*
 * Runs an external command line as an OS process and collects its standard output and standard
 * error text separately through a listener. It then waits for the process to exit and returns the
 * exit code together with both captured texts.
 */
package com.android.tools.cuttlefish

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.util.Key

class ExternalCLICommandRunner : CLICommandRunner {
    override suspend fun runCommand(commandLine: GeneralCommandLine): CommandResult {
        val processHandler = OSProcessHandler(commandLine)
        val stdoutBuilder = StringBuilder()
        val stderrBuilder = StringBuilder()

        // The listener is attached before startNotify so that no early output is missed. Text of
        // any output type other than stdout or stderr is dropped.
        processHandler.addProcessListener(object : ProcessListener {
            override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
                if (outputType == ProcessOutputType.STDOUT) {
                    stdoutBuilder.append(event.text)
                } else if (outputType == ProcessOutputType.STDERR) {
                    stderrBuilder.append(event.text)
                }
            }
        })

        processHandler.startNotify()
        val exitCode = awaitExit(processHandler)

        return CommandResult(exitCode, stdoutBuilder.toString(), stderrBuilder.toString())
    }
}
