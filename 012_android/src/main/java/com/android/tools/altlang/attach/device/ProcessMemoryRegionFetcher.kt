package com.android.tools.altlang.attach.device

import com.android.adblib.AdbSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger

interface ProcessMemoryRegionFetcher {
    suspend fun processMemoryRegions(serialNumber: String, pid: Int): List<MemoryRegion>

    companion object {
        fun create(adbSession: AdbSession, log: Logger = logger<ProcessMemoryRegionFetcher>()): ProcessMemoryRegionFetcher = object : ProcessMemoryRegionFetcher {
            private val shellExecutor = ShellExecutor.create(adbSession)
            override suspend fun processMemoryRegions(serialNumber: String, pid: Int): List<MemoryRegion> {
                // Only stdout is parsed, so a failed read gives no matching lines and yields an
                // empty list.
                return parseProcMaps(shellExecutor.exec(serialNumber, "cat /proc/$pid/maps").stdout)
            }
        }
    }
}
