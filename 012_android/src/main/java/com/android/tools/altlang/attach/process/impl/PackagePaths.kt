/*
 * Caches the result of parsePackagePaths, re-reading only when a process passing isZygoteChild has
 * a pid not seen by the previous call.
 */
package com.android.tools.altlang.attach.process.impl

import com.android.tools.altlang.attach.process.ProcessInfo

class PackagePaths(private val readPackagePaths: suspend () -> String) {
  private var pathsByPackage = mapOf<String, String>()
  private var seenAppPids = setOf<Int>()

  suspend fun current(processes: List<ProcessInfo>): Map<String, String> {
    val appPids = processes.filter { it.isZygoteChild() }.map { it.pid }.toSet()
    if (!seenAppPids.containsAll(appPids)) {
      pathsByPackage = parsePackagePaths(readPackagePaths())
    }
    // Replacing the set forgets pids that are gone, so a reused pid triggers a re-read.
    seenAppPids = appPids

    return pathsByPackage
  }
}
