/*
 * Reads bytes from a process's memory on an Android device over adb, by running a shell loop that
 * copies from /proc/<pid>/mem with dd, base64-encodes the result and prints one record line per
 * request. multiReadProcessMemory sends one shell command per distinct address, runs them one
 * after another, and turns each stdout line into an address and bytes pair through parseDump. The
 * companion holds the shell script, the Outcome record, alignment helpers and a factory for a
 * paged AsyncByteSource over a memory range.
 */
package com.android.tools.altlang.attach.device.impl

import com.android.adblib.AdbSession
import com.android.adblib.DeviceSelector
import com.android.adblib.ShellCommandOutputElement
import com.android.adblib.shellCommand
import com.android.adblib.withLineCollector
import com.android.tools.altlang.attach.device.AsyncByteSource
import com.android.tools.altlang.attach.device.ProcessMemoryReader
import com.android.tools.altlang.attach.device.ProcessMemoryReader.Address
import com.intellij.openapi.diagnostic.Logger
import java.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flattenConcat
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.takeWhile

class ProcessMemoryReaderImpl(private val adbSession: AdbSession) :
    ProcessMemoryReader {

    /**
     * Duplicates are dropped, and lines that fail to parse are skipped, so the flow can emit fewer
     * pairs than requested. The shell commands run one after another, so pairs arrive in request
     * order.
     */
    override suspend fun multiReadProcessMemory(
        serialNumber: String,
        addresses: List<ProcessMemoryReader.Address>,
    ): Flow<Pair<ProcessMemoryReader.Address, ByteArray>> {

        // drop duplicate requests and read one address per shell command
        return addresses.distinct()
            .chunked(1)
            .map { chunk ->
                val triples = buildString {
                    // Each address becomes "pid offset len ", the triple the script consumes with
                    // set -- and shift 3; pid 123, offset 4096, len 16 gives "123 4096 16 ".
                    for (address in chunk) {
                        append(address.pid)
                        append(' ')
                        append(address.offset)
                        append(' ')
                        append(address.len)
                        append(' ')
                    }
                }
                // TRIPLES is a variable assignment placed before the sh -c command, so the inner
                // script can read it as $TRIPLES. The trim drops the trailing space.
                val cmd = "TRIPLES=\"${triples.trim()}\" $COMMAND"
                    .trimIndent()
                    .trimStart()
                val device = DeviceSelector.fromSerialNumber(serialNumber)
                // take(chunk.size) stops after one line per triple, and takeWhile ends the flow at
                // the first element that is not a stdout line. The 60 second timeout applies to
                // the command's output.
                adbSession.deviceServices
                    .shellCommand(device, cmd)
                    .withLineCollector()
                    .withCommandOutputTimeout(Duration.ofSeconds(60))
                    .execute()
                    .take(chunk.size)
                    .takeWhile { it is ShellCommandOutputElement.StdoutLine }
                    .mapNotNull { line ->
                        when (line) {
                            is ShellCommandOutputElement.StdoutLine -> {
                                // An empty map means the line did not match the record format.
                                val collected = parseDump(line.contents)
                                if (collected.isEmpty()) {
                                    Logger.getInstance(ProcessMemoryReaderImpl::class.java)
                                        .warn("Failed to parse line: '${line.contents}'")
                                    null
                                } else {
                                    // A line holds one record, so only the first entry is used.
                                    // The exit status and error text are not passed on, so a
                                    // nonzero status still yields a pair, which may have empty
                                    // bytes.
                                    val address = collected.keys.first()
                                    val result = collected.values.first().bytes
                                    address to result
                                }
                            }
                            else -> null
                        }
                    }
            }
            .asFlow().flattenConcat()
    }

    companion object {

        /** sneaky escape to avoid writing $ */
        private const val DOLLAR_SUB = "\uFF04"

        /**
         * a whole lot of sneaky escapes to _insert_ $ into the output
         *
         * notably, we get base64 to handle empty reads for us
         */
        private val LOOP = """
            set -uo pipefail
            set -- ${DOLLAR_SUB}TRIPLES
            while [ ${DOLLAR_SUB}# -ge 3 ]; do
              pid=${DOLLAR_SUB}1; addr=${DOLLAR_SUB}2; len=${DOLLAR_SUB}3
              shift 3
              out=${'$'}(timeout 1 dd if="/proc/${DOLLAR_SUB}pid/mem" bs=1 skip="${DOLLAR_SUB}addr" count="${DOLLAR_SUB}len" status=none|base64 -w0)
              code=${DOLLAR_SUB}?
              printf "[%s %s %s]: %s \"%s\" \"%s\"\n" "${DOLLAR_SUB}pid" "${DOLLAR_SUB}addr" "${DOLLAR_SUB}len" "${DOLLAR_SUB}code" "${DOLLAR_SUB}out"
            done
            """.trimIndent().replace(DOLLAR_SUB, "$")

        /**
         * The single quotes stop the outer shell from expanding the script's $ references. LOOP
         * contains no single quote, so the quoting holds. LC_ALL=C sets the C locale for the
         * command.
         */
        private val COMMAND =
            "LC_ALL=C sh -c '$LOOP'"

        /**
         * equals and hashCode are overridden because a data class would otherwise compare the
         * ByteArray by reference.
         */
        data class Outcome(
            val code: Int,
            val bytes: ByteArray,
            val error: String,
        ) {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is Outcome) return false
                if (code != other.code) return false
                if (!bytes.contentEquals(other.bytes)) return false
                if (error != other.error) return false
                return true
            }

            override fun hashCode(): Int {
                var result = code
                result = 31 * result + bytes.contentHashCode()
                result = 31 * result + error.hashCode()
                return result
            }
        }

        /**
         * Lines that do not match are skipped, and a repeated address overwrites the earlier
         * entry. The LinkedHashMap keeps input order. `[123 4096 4]: 0 "AAECAw==" ""` becomes
         * Address(123, 4096u, 4) mapped to Outcome(0, bytes 0..3, ""). An empty base64 field
         * becomes an empty array.
         */
        fun parseDump(text: String): Map<Address, Outcome> {
            val b64 = java.util.Base64.getDecoder()
            // [PID OFF LEN]: CODE "B64" "ERR"
            val lineRe = Regex(
                """^\[(\d+)\s+(\d+)\s+(\d+)]:\s*(\d+)\s+"([A-Za-z0-9+/=]*)"\s+"([^"]*)"\s*$"""
            )

            val out = LinkedHashMap<Address, Outcome>()
            for (raw in text.lineSequence()) {
                val line = raw.trim()
                if (line.isEmpty()) continue
                val m = lineRe.matchEntire(line) ?: continue

                val (pidStr, offStr, lenStr, codeStr, b64Str, errStr) = m.destructured
                val addr = Address(pidStr.toInt(), offStr.toULong(), lenStr.toInt())
                val bytes = if (b64Str.isEmpty()) ByteArray(0) else b64.decode(b64Str)
                out[addr] = Outcome(codeStr.toInt(), bytes, errStr)
            }
            return out
        }
        /**
         * Clears the low bits, which is correct only when a is a power of two; with a = 2048, x =
         * 5000 gives 4096.
         */
        private fun alignDown(x: Long, a: Int): Long {
            val m = (a - 1).inv().toLong()
            return x and m
        }

        /**
         * Adds a - 1 and then clears the low bits, so with a = 2048, 5000 gives 6144, while 4096
         * stays 4096.
         */
        private fun alignUp(x: Long, a: Int): Long {
            val lowMask = (a - 1).toLong()
            return (x + lowMask) and (a - 1).inv().toLong()
        }

        /**
         * Byte-addressable AsyncByteSource backed by a remote process' memory.
         */
        fun processMemoryAsyncByteSource(
            reader: ProcessMemoryReader,
            start: Long,
            size: Long,
            device: String,
            pid: Int,
            pageSize: Int = 2048,
            windowPages: Int = 16,
        ): AsyncByteSource {
            // A power of two has one bit set, so x and (x - 1) is zero. 2048 passes and 3000
            // fails.
            require(pageSize > 0 && (pageSize and (pageSize - 1)) == 0) {
                "pageSize must be power-of-two"
            }
            require(windowPages > 0) { "windowPages must be > 0" }
            return ProcessMemoryAsyncByteSource(
                pageSize,
                windowPages,
                start,
                size,
                reader,
                device,
                pid
            )
        }
    }
}
