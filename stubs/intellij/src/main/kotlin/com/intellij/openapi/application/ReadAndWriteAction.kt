// Stand-in for the IntelliJ Platform's suspending readAndWriteAction: reads, then runs the write part it ends with
// (this host runs both at once, off the event dispatch thread, so nothing changes between them).
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun <T> readAndWriteAction(action: ReadAndWriteScope.() -> ReadResult<T>): T =
  withContext(Dispatchers.IO) { object : ReadAndWriteScope {}.action().compute() }
