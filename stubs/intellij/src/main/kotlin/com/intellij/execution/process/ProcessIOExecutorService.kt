// Stand-in for the IntelliJ Platform's com.intellij.execution.process.ProcessIOExecutorService: a pool of daemon threads
// for reading processes' output.
package com.intellij.execution.process

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ProcessIOExecutorService {
  @JvmField
  val INSTANCE: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "process I/O").apply { isDaemon = true } }
}
