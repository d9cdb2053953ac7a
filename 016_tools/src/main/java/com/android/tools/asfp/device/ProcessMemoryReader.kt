/*
 * Reads raw bytes from a process's memory on a device, chosen by serial number and pid. Each
 * convenience method builds Address records and passes them to multiReadProcessMemory, which
 * streams each requested address paired with its bytes. create returns a ProcessMemoryReaderImpl
 * bound to an adb session.
 */
package com.android.tools.asfp.device

import com.android.adblib.AdbSession
import com.android.tools.asfp.device.impl.ProcessMemoryReaderImpl
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.single

interface ProcessMemoryReader {
  data class Address(
    val pid: Int = 0,
    val offset: ULong = 0u,
    val len: Int = 0
  )

  suspend fun multiReadProcessMemory(
    serialNumber: String,
    addresses: List<Address>
  ): Flow<Pair<Address, ByteArray>>

  /**
   * Wraps this reader as an AsyncByteSource covering size bytes from start;
   * ProcessMemoryReaderImpl builds it.
   */
  suspend fun readProcessMemoryAsync(
    serialNumber: String,
    pid: Int,
    start: Long,
    size: Long
  ): AsyncByteSource = ProcessMemoryReaderImpl.processMemoryAsyncByteSource(this, start,
                                                                            size, serialNumber,
                                                                            pid)

  suspend fun readProcessMemory(
    serialNumber: String,
    pid: Int,
    offset: ULong,
    len: Int
  ): ByteArray {
    /**
     * single() throws unless the flow emits exactly one pair, so the single request must produce
     * exactly one result.
     */
    return multiReadProcessMemory(serialNumber, listOf(Address(pid, offset, len))).single().second
  }

  suspend fun readMultipleOffsetProcessMemory(
    serialNumber: String,
    pid: Int,
    offsets: List<ULong>,
    len: Int
  ): Flow<Pair<Address, ByteArray>> {
    // Builds one Address per offset, all sharing pid and len; for example, offsets 0x1000 and
    // 0x2000 with len 8 request two 8-byte reads.
    return multiReadProcessMemory(serialNumber,
                                  offsets.map { Address(pid, it, len) })
  }

  companion object {
    fun create(adbSession: AdbSession) = ProcessMemoryReaderImpl(adbSession)
  }
}
