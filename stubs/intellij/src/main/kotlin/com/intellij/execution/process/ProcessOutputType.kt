// Stand-in for the IntelliJ Platform's com.intellij.execution.process.ProcessOutputType: which stream a text came from.
package com.intellij.execution.process

import com.intellij.openapi.util.Key

class ProcessOutputType(name: String) : Key<Any>(name) {
  companion object {
    @JvmField
    val STDOUT = ProcessOutputType("stdout")

    @JvmField
    val STDERR = ProcessOutputType("stderr")

    /** Whether [key] is the error stream. */
    @JvmStatic
    fun isStderr(key: Key<*>): Boolean = key == STDERR
  }
}
