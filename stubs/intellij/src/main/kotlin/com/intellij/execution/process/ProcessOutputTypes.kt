// Stand-in for the IntelliJ Platform's com.intellij.execution.process.ProcessOutputTypes.
package com.intellij.execution.process

import com.intellij.openapi.util.Key

object ProcessOutputTypes {
  @JvmField
  val STDOUT: Key<*> = ProcessOutputType.STDOUT

  @JvmField
  val STDERR: Key<*> = ProcessOutputType.STDERR

  /** Text the platform itself writes about the process, such as its command line. */
  @JvmField
  val SYSTEM: Key<*> = ProcessOutputType("system")
}
