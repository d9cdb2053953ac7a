// Stand-in for the IntelliJ Platform's com.intellij.execution.ExecutionException: a run or debug start that failed.
package com.intellij.execution

open class ExecutionException(message: String?, cause: Throwable? = null) : Exception(message, cause)
