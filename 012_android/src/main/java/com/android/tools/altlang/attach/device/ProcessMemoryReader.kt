/*
 * Reads raw memory from processes on a device chosen by serial number, and every read path goes
 * through multiReadProcessMemory, which implementations must supply. The companion factory builds
 * the AdbSession-backed implementation.
 */
package com.android.tools.altlang.attach.device

import com.android.adblib.AdbSession
import com.android.tools.altlang.attach.device.impl.ProcessMemoryReaderImpl
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.single

interface ProcessMemoryReader {
    suspend fun readProcessMemory(serialNumber: String, pid: Int, offset: ULong, len: Int): ByteArray {
        // Wraps the one address in a one-element list. single() throws unless the flow emits
        // exactly one pair, and only the bytes of that pair are returned.
        return multiReadProcessMemory(
            serialNumber, listOf(Address(pid = pid, offset = offset, len = len))
        ).single().second
    }

    /**
     * Read several sections of the process' memory.
     */
    suspend fun multiReadProcessMemory(serialNumber: String, addresses: List<Address>): Flow<Pair<Address, ByteArray>>

    suspend fun readMultipleOffsetProcessMemory(
        serialNumber: String, pid: Int, offsets: List<ULong>, len: Int
    ): Flow<Pair<Address, ByteArray>> {
        // Each offset becomes its own Address with the same pid and len, so three offsets give
        // three reads of len bytes each.
        return multiReadProcessMemory(serialNumber, offsets.map { offset ->
            Address(
                pid = pid, offset = offset, len = len
            )
        })
    }

    /**
     * @return A map of path to the file headers read.
     */
    suspend fun readMultipleFileHeaders(serialNumber: String, paths: List<String>, len: Int = 1024 * 16): Map<String, ByteArray> {
        return emptyMap()
    }

    data class Address(val pid: Int = 0, val offset: ULong = 0u, val len: Int = 0)

    companion object {
        fun create(adbSession: AdbSession): ProcessMemoryReader {
            return ProcessMemoryReaderImpl(adbSession)
        }
    }
}
