// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.constrainedReadAndWriteAction: a
// readAndWriteAction whose read part waits for the constraints first (this host has no indexing nor uncommitted PSI,
// so it runs at once).
package com.intellij.openapi.application

suspend fun <T> constrainedReadAndWriteAction(vararg constraints: ReadConstraint, action: ReadAndWriteScope.() -> ReadResult<T>): T =
  readAndWriteAction(action)
