/*
 * Reads len bytes at addr from one device process, picked by serial number and pid, through the
 * model's memory reader.
 */
package com.android.tools.altlang.attach

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Utility class to read from memory of a debuggee.
 */
class ElfReadFunction(
  private val elfReadSemaphore: Semaphore,
  private val model: MemoryRegionModel,
  private val serialNumber: String,
  private val pid: Int
) : suspend (ULong, Int) -> ByteArray {
  override suspend fun invoke(addr: ULong, len: Int): ByteArray {
    // Each read holds a permit, so concurrent reads are capped by the semaphore's permit count.
    return elfReadSemaphore.withPermit {
      model.memoryReader.readProcessMemory(serialNumber, pid, addr, len)
    }
  }
}
