// Stand-in for the IntelliJ Platform's com.intellij.util.io.awaitExit: waits for a process without blocking a thread.
package com.intellij.util.io

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The process's exit code, once it has ended. */
suspend fun Process.awaitExit(): Int = withContext(Dispatchers.IO) { waitFor() }
