// Stand-in for the IntelliJ Platform's com.intellij.openapi.diagnostic.ControlFlowException: marks exceptions that steer
// control flow and are not to be logged.
package com.intellij.openapi.diagnostic

interface ControlFlowException
