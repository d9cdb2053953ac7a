// Stand-in for the IntelliJ Platform's com.intellij.execution.process.OSProcessHandler: runs a command line as an OS process.
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import java.io.InputStream
import java.nio.charset.Charset
import kotlin.concurrent.thread

/** Starts [commandLine]'s process at once; [startNotify] then hands its output, and at last its exit code, to the listeners. */
open class OSProcessHandler(private val commandLine: GeneralCommandLine) : ProcessHandler() {
  val process: Process = commandLine.createProcess()

  override fun startNotify() {
    super.startNotify()
    val readers = listOf(
      read(process.inputStream, ProcessOutputType.STDOUT),
      read(process.errorStream, ProcessOutputType.STDERR),
    )
    thread(isDaemon = true, name = "Process waiter: $commandLine") {
      val exitCode = process.waitFor()
      readers.forEach { it.join() }
      notifyProcessTerminated(exitCode)
    }
  }

  private fun read(stream: InputStream, outputType: ProcessOutputType) = thread(isDaemon = true, name = "$outputType reader: $commandLine") {
    stream.reader(Charset.defaultCharset()).use { reader ->
      val buffer = CharArray(8192)
      while (true) {
        val count = reader.read(buffer)
        if (count < 0) break
        notifyTextAvailable(String(buffer, 0, count), outputType)
      }
    }
  }

  override fun destroyProcessImpl() {
    process.destroy()
  }
}
