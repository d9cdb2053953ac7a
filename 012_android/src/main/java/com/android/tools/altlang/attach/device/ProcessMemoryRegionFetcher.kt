/*
 * Lists a process's memory mappings on a device by running cat on /proc/<pid>/maps through a shell
 * executor and parsing its stdout into MemoryRegion values. Because parseProcMaps is a top-level
 * function, any captured maps text can be parsed without a device.
 */
package com.android.tools.altlang.attach.device

import com.android.adblib.AdbSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import kotlin.text.toULong

interface ProcessMemoryRegionFetcher {
    suspend fun processMemoryRegions(serialNumber: String, pid: Int): List<MemoryRegion>

    companion object {
        fun create(adbSession: AdbSession, log: Logger = logger<ProcessMemoryRegionFetcher>()): ProcessMemoryRegionFetcher = object : ProcessMemoryRegionFetcher {
            private val shellExecutor = ShellExecutor.create(adbSession)
            override suspend fun processMemoryRegions(serialNumber: String, pid: Int): List<MemoryRegion> {
                return parseProcMaps(shellExecutor.exec(serialNumber, "cat /proc/$pid/maps").stdout)
            }
        }
    }
}

fun parseProcMaps(mapsOutput: String): List<MemoryRegion> {
    // Regex to parse each line, accounting for one or more spaces between fields
    val regex = Regex("""^([0-9a-f]+)-([0-9a-f]+)\s+([rwxsp\-]{4})\s+([0-9a-f]+)\s+([0-9a-f]{2,}:[0-9a-f]{2,})\s+(\d+)\s*(.*)$""")

    return mapsOutput.lines()
        .mapNotNull { line ->
            regex.matchEntire(line)?.destructured?.let { (start, end, perms, offset, dev, inode, path) ->
                MemoryRegion(
                    startAddress = start.toULong(16),
                    endAddress = end.toULong(16),
                    permissions = perms,
                    offset = offset.toULong(16),
                    device = dev,
                    inode = inode.toLong(),
                    pathname = path
                )
            }
        }
        .distinct()
}
