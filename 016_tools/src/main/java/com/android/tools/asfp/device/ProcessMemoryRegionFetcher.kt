/*
 * Lists a process's memory regions by running cat on /proc/<pid>/maps through an adb shell and
 * parsing each output line into a MemoryRegion. The fetcher returned by create builds one
 * ShellExecutor from the session and reuses it for every call.
 */
package com.android.tools.asfp.device

import com.android.adblib.AdbSession
import com.android.tools.altlang.attach.device.ShellExecutor
import com.intellij.openapi.diagnostic.Logger

interface ProcessMemoryRegionFetcher {
  suspend fun processMemoryRegions(serialNumber: String, pid: Int): List<MemoryRegion>

  companion object {
    fun create(
      adbSession: AdbSession,
      log: Logger = Logger.getInstance(ProcessMemoryRegionFetcher::class.java)
    ): ProcessMemoryRegionFetcher {
      return object : ProcessMemoryRegionFetcher {
        private val shellExecutor = ShellExecutor.create(adbSession)

        override suspend fun processMemoryRegions(
          serialNumber: String,
          pid: Int
        ): List<MemoryRegion> {
          // Only stdout is passed to the parser; stderr and the exit status are not looked at
          // here.
          val maps = shellExecutor.exec(serialNumber, "cat /proc/$pid/maps")
          return parseProcMaps(maps.stdout)
        }
      }
    }
  }
}

/**
 * The pathname group may be empty, because \s*(.*) also matches anonymous mappings that end after
 * the inode.
 */
fun parseProcMaps(mapsOutput: String): List<MemoryRegion> {
  // Example:
  // 7fd3201000-7fd3d36000 rw-p 00220000 103:09 2388370 /system/framework/specs.art
  // 7fd3d36000-7fd45e2000 rw-p 009c7000 103:09 237...  /system/framework/framework.art
  // 7fd4a2d000-7fd5af0000 rw-s 00000000 00:01 9218   /memfd:jit-zygote-cache (deleted)
  val regex =
    Regex("""^([0-9a-f]+)-([0-9a-f]+)\s+([rwxsp\-]{4})\s+([0-9a-f]+)\s+([0-9a-f]+:[0-9a-f]+)\s+(\d+)\s*(.*)$""")

  // Lines that do not match the pattern, such as blank ones, are dropped, and distinct removes
  // identical regions. groupValues[0] is the whole line, so fields start at index 1. For example,
  // the first sample line gives start 0x7fd3201000, end 0x7fd3d36000 (size 0xb35000), permissions
  // rw-p, offset 0x220000 and inode 2388370.
  return mapsOutput.lines().mapNotNull { line ->
    regex.matchEntire(line)?.destructured?.match?.groupValues?.let { matched ->
      MemoryRegion(
        startAddress = matched[1].toULong(16),
        endAddress = matched[2].toULong(16),
        permissions = matched[3],
        offset = matched[4].toULong(16),
        device = matched[5],
        inode = matched[6].toLong(),
        pathname = matched[7]
      )
    }
  }.distinct()
}
