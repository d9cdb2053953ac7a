// Stand-in for the IntelliJ Platform's com.intellij.execution.ExecutionBundle: the run and debug texts (the ones the
// callers name).
package com.intellij.execution

object ExecutionBundle {
  private val messages = mapOf(
    "specify.environment.variables.tooltip" to "Edit environment variables",
  )

  @JvmStatic fun message(key: String, vararg params: Any?): String = messages[key] ?: key
}
