package com.android.tools.altlang.attach.device

import com.android.adblib.AdbSession
import com.android.tools.altlang.attach.device.impl.ProcessMemoryReaderImpl
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.single

/**
 * An interface to allow for reading memory from a process running on a particular device.
 */
interface ProcessMemoryReader {
  /**
   * Defaults give pid 0, offset 0 and length 0.
   */
  data class Address(val pid: Int = 0, val offset: ULong = 0u, val len: Int = 0)

  /**
   * Reads process memory data from multiple addresses of a process running on a certain device.
   * Returns a flow of <address, address-bytes> pairs for a given list of `Address`es.
   *
   * Implementors of this method should guarantee that the order in which the
   * `<address, address-bytes>` pairs returned is the same as the order in which
   * the `addresses` are presented.
   */
  suspend fun multiReadProcessMemory(
    serialNumber: String,
    addresses: List<Address>
  ): Flow<Pair<Address, ByteArray>>

  /**
   *  Returns a byte source for a flow of data from the process at [pid] on the device with serial
   *  number [serialNumber], starting at [start] and covering [size].
   */
  suspend fun readProcessMemoryAsync(
    serialNumber: String,
    pid: Int,
    start: Long,
    size: Long
  ): AsyncByteSource =
    ProcessMemoryReaderImpl.processMemoryAsyncByteSource(this, start, size, serialNumber, pid)

  /**
   * Reads data from "offset" to "offset"+"len"
   */
  suspend fun readProcessMemory(
    serialNumber: String,
    pid: Int,
    offset: ULong,
    len: Int
  ): ByteArray = multiReadProcessMemory(
    serialNumber,
    listOf(Address(pid, offset, len))
  ).single().second

  /**
   * Reads len bytes at each offset of one process, so offsets [16, 32] with len 4 cover bytes
   * 16-19 and 32-35. Pairs follow the order of offsets, as multiReadProcessMemory requires.
   */
  suspend fun readMultipleOffsetProcessMemory(
    serialNumber: String,
    pid: Int,
    offsets: List<ULong>,
    len: Int
  ) = multiReadProcessMemory(
    serialNumber,
    offsets.map { Address(pid, it, len) }
  )

  companion object {
    // Each call builds a new reader bound to the given session.
    fun create(adbSession: AdbSession): ProcessMemoryReader =
      ProcessMemoryReaderImpl(adbSession)
  }
}
