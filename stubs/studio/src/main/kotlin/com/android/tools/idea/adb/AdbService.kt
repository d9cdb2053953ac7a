// Stand-in for the IDE's com.android.tools.idea.adb.AdbService: the debug bridge is ready once the adb program exists.
package com.android.tools.idea.adb

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

@Service(Service.Level.APP)
class AdbService {
  /** Completes with the adb program [adb], or fails when it is not an executable file. */
  fun getDebugBridge(adb: File): Future<File> =
    if (adb.isFile && adb.canExecute()) CompletableFuture.completedFuture(adb)
    else CompletableFuture.failedFuture(IllegalStateException("adb not found at $adb"))

  /** The debug bridge of adb's devices (the adb stand-in's). */
  fun getDebugBridge(project: com.intellij.openapi.project.Project): com.google.common.util.concurrent.ListenableFuture<com.android.ddmlib.AndroidDebugBridge> =
    com.android.ddmlib.AndroidDebugBridge.getBridge()?.let { com.google.common.util.concurrent.Futures.immediateFuture(it) }
      ?: com.google.common.util.concurrent.Futures.immediateFailedFuture(IllegalStateException("adb is not running"))

  companion object {
    @JvmStatic fun getInstance(): AdbService = service()
  }
}
