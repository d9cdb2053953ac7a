// Stand-in for the IntelliJ Platform's com.intellij.execution.RunCanceledByUserException: a start the user cancelled.
package com.intellij.execution

class RunCanceledByUserException : ExecutionException("Run cancelled by the user")
