/*
 * Reads raw bytes from processes on an Android device over adb by running dd against
 * /proc/<pid>/mem and printing each result base64-encoded. multiReadProcessMemory removes
 * duplicate addresses, sends them in batches through one shell command per batch, and turns each
 * output line back into an Address and its bytes with parseDump. processMemoryAsyncByteSource
 * wraps any ProcessMemoryReader as a byte source over a fixed range. It fetches page-aligned
 * windows through readProcessMemory and serves reads from one cached window, which is mutable
 * state shared by every read on that source.
 */
package com.android.tools.asfp.device.impl

import com.android.adblib.AdbSession
import com.android.adblib.DeviceSelector
import com.android.adblib.ShellCommandOutputElement
import com.android.adblib.shellCommand
import com.android.adblib.withLineCollector
import com.android.tools.asfp.device.AsyncByteSource
import com.android.tools.asfp.device.ProcessMemoryReader
import com.android.tools.asfp.device.ProcessMemoryReader.Address
import java.time.Duration
import java.util.Base64
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flattenConcat
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take

class ProcessMemoryReaderImpl(
    private val adbSession: AdbSession,
) : ProcessMemoryReader {

    companion object {

        /**
         * Stands in for every shell dollar sign inside LOOP until the replace call swaps it back,
         * so it must not appear in the script for any other reason.
         */
        private val DOLLAR_SUB = "\uFF04"

        // for processing in shell, '$' escaped and will confuse kt rendering
        //   so here we escape it manually
        private val LOOP = """set -euo pipefail
set -- ${DOLLAR_SUB}TRIPLES
while [ ${DOLLAR_SUB}# -ge 3 ]; do
  pid=${DOLLAR_SUB}1; addr=${DOLLAR_SUB}2; len=${DOLLAR_SUB}3
  shift 3
  (
    code=0
    out=$(dd if="/proc/${DOLLAR_SUB}pid/mem" skip="${DOLLAR_SUB}addr" count="${DOLLAR_SUB}len" iflag=skip_bytes,count_bytes status=none|base64 -w0) || code=${DOLLAR_SUB}?
    printf "[%s %s %s]: %s \"%s\" \"%s\"\n" "${DOLLAR_SUB}pid" "${DOLLAR_SUB}addr" "${DOLLAR_SUB}len" "${DOLLAR_SUB}code" "${DOLLAR_SUB}out"
  ) &
done
wait"""
            .replace(DOLLAR_SUB, "$")

        /**
         * The script contains no single quotes, so it reaches sh -c as one argument, and LC_ALL=C
         * fixes the locale the shell tools run under.
         */
        private val COMMAND = "LC_ALL=C sh -c '$LOOP'"

        /**
         * Holds the result of one parsed line: the exit status captured in the subshell, the
         * decoded bytes and the text of the last quoted field.
         */
        data class Outcome(
            val code: Int,
            val bytes: ByteArray,
            val error: String,
        )

        /**
         * Lines that are blank or fail the whole-line regex are skipped silently, and a repeated
         * Address overwrites the earlier entry; e.g. [1234 4096 4]: 0 "AAECAw==" "" maps
         * Address(1234, 4096, 4) to Outcome(0, four bytes, "").
         */
        fun parseDump(text: String): Map<Address, Outcome> {
            val b64 = Base64.getDecoder()
            // [pid off len]: code "data(base64)" "error"
            //   an empty data field yields no bytes
            val lineRe =
                Regex("^\\[(\\d+)\\s+(\\d+)\\s+(\\d+)]:\\s*(\\d+)\\s+\"([A-Za-z0-9+/=]*)\"\\s+\"([^\"]*)\"\\s*$")
            val out = mutableMapOf<Address, Outcome>()
            text.lineSequence().forEach { raw ->
                val line = raw.trim()
                if (line.isEmpty()) return@forEach
                val m = lineRe.matchEntire(line) ?: return@forEach
                val (pidStr, offStr, lenStr, codeStr, b64Str, errStr) = m.destructured
                // The pid and len captures throw NumberFormatException if their digits exceed the
                // Int range, and the offset capture throws if its digits exceed the ULong range.
                val addr = Address(
                    pid = pidStr.toInt(),
                    offset = offStr.toULong(),
                    len = lenStr.toInt()
                )
                val bytes = if (b64Str.isEmpty()) ByteArray(0) else b64.decode(b64Str)
                out[addr] = Outcome(code = codeStr.toInt(), bytes = bytes, error = errStr)
            }
            return out
        }

        /**
         * Clears the low bits, so a must be a power of two; e.g. alignDown(5000, 2048) = 4096 and
         * alignUp(5000, 2048) = 7047 masked = 6144.
         */
        private fun alignDown(x: Long, a: Int): Long = x and (a - 1).toLong().inv()

        private fun alignUp(x: Long, a: Int): Long = (x + (a - 1)) and (a - 1).toLong().inv()

        /**
         * Byte source over process memory that fetches page-aligned windows and serves reads from them.
         *
         * @param reader used to fetch each window
         * @param pageSize alignment of each fetch; must be a power of two
         * @param windowPages number of pages held in one window
         */
        fun processMemoryAsyncByteSource(
            reader: ProcessMemoryReader,
            start: Long,
            size: Long,
            device: String,
            pid: Int,
            pageSize: Int = 2 * 1024,
            windowPages: Int = 16,
        ): AsyncByteSource {
            // The power-of-two check is needed because alignDown and alignUp work by bit masks.
            require(pageSize > 0 && (pageSize and (pageSize - 1)) == 0) { "pageSize must be power-of-two" }
            require(windowPages > 0) { "windowPages must be > 0" }

            return object : AsyncByteSource {
                /**
                 * This is the absolute address of windowBuf[0]; -1 means no window has been
                 * fetched yet.
                 */
                private var windowStartAbs: Long = -1L
                /**
                 * This can be less than the buffer size when a fetch was clipped at maxAbs or the
                 * reader returned fewer bytes, and only this many bytes are ever read from the
                 * buffer.
                 */
                private var windowValidBytes: Int = 0
                private var windowBuf: ByteArray = ByteArray(pageSize * windowPages)
                private val windowBytes: Int get() = windowBuf.size

                /**
                 * Fetches are never sized past this absolute end, though alignDown can start one
                 * before start.
                 */
                private val maxAbs = start + size
                private var reads = 0

                override fun size(): Long = size

                override suspend fun read(offset: Long, len: Int): ByteArray {
                    require(offset >= 0) { "offset < 0" }
                    require(len >= 0) { "len < 0" }
                    // Offsets are relative to start; the window fields hold absolute addresses.
                    require(offset + len <= size) { "read out of bounds: off=$offset len=$len size=$size" }

                    //
                    // case 1 -> hit
                    //
                    if (covers(offset, len)) {
                        // On a hit the whole request lies in valid window bytes, so it costs no
                        // fetch.
                        val out = ByteArray(len)
                        val srcOff = (start + offset - windowStartAbs).toInt()
                        System.arraycopy(windowBuf, srcOff, out, 0, len)
                        return out
                    }

                    //
                    // case 2 -> miss
                    //
                    val out = ByteArray(len)
                    var remaining = len
                    var curOff = offset
                    var dst = 0
                    // Each pass loads the window holding curOff and copies what it has, so a read
                    // spanning windows takes several fetches.
                    while (remaining > 0) {
                        ensureWindowFor(curOff, remaining)
                        val srcOff = (start + curOff - windowStartAbs).toInt()
                        val available = (windowValidBytes - srcOff).coerceAtLeast(0)
                        val take = minOf(remaining, available)
                        // A window that holds nothing at curOff, after a short fetch, ends the
                        // loop.
                        if (take <= 0) break
                        System.arraycopy(windowBuf, srcOff, out, dst, take)
                        curOff += take
                        dst += take
                        remaining -= take
                    }
                    // If the loop stopped early, only the dst bytes actually obtained are
                    // returned.
                    return if (remaining == 0) out else out.copyOf(dst)
                }

                private fun covers(offset: Long, len: Int): Boolean {
                    if (windowStartAbs < 0) return false
                    val absStart = start + offset
                    val absEnd = absStart + len
                    val winEnd = windowStartAbs + windowValidBytes
                    return absStart >= windowStartAbs && absEnd <= winEnd
                }

                /**
                 * This returns early when the first wanted byte is already in the window, even if
                 * the rest is not, because read loops for the remainder.
                 */
                private suspend fun ensureWindowFor(offset: Long, wantLen: Int) {
                    val abs = start + offset
                    if (windowStartAbs >= 0) {
                        val winEnd = windowStartAbs + windowValidBytes
                        if (abs in windowStartAbs until winEnd) return
                    }

                    val alignedStart = alignDown(abs, pageSize)

                    // With defaults (2048-byte pages, 32768-byte window), start=10000 and offset
                    // 0, len 100: alignedStart=8192, minFetchEnd=12048, targetEnd=12288,
                    // fetchLen=4096.
                    val minFetchEnd = abs + max(wantLen, pageSize)
                    val targetEnd = min(alignUp(minFetchEnd, pageSize), maxAbs)

                    val fetchLen = min(windowBytes.toLong(), targetEnd - alignedStart).toInt()
                    if (fetchLen > windowBuf.size) windowBuf = ByteArray(fetchLen)

                    val bytes = reader.readProcessMemory(device, pid, alignedStart.toULong(), fetchLen)
                    reads++

                    if (bytes.size == windowBuf.size) {
                        System.arraycopy(bytes, 0, windowBuf, 0, bytes.size)
                        windowValidBytes = bytes.size
                    } else {
                        // windowValidBytes records how much arrived, so covers and read never use
                        // stale bytes left in the buffer by an earlier window.
                        val actual = min(bytes.size, windowBuf.size)
                        System.arraycopy(bytes, 0, windowBuf, 0, actual)
                        windowValidBytes = actual
                    }
                    // The start is set after the copy, so covers checks the new range against the
                    // new contents.
                    windowStartAbs = alignedStart
                }
            }
        }

    }

    /**
     * The output holds at most one pair per distinct Address, in line-completion order within a
     * batch, and batches follow input order.
     */
    override suspend fun multiReadProcessMemory(
        serialNumber: String,
        addresses: List<Address>,
    ): Flow<Pair<Address, ByteArray>> {
        val unique = addresses.distinct()
        // Each batch of up to 20 addresses becomes one shell command that starts that many dd
        // subshells at once.
        val chunks = unique.chunked(20)

        val flows = chunks.map { chunk ->
            val triples = buildString {
                // For example, Address(1234, 4096, 16) and Address(1234, 8192, 8) give "1234 4096
                // 16 1234 8192 8" after trim, which set -- splits into groups of three.
                chunk.forEach { address ->
                    append(address.pid)
                    append(' ')
                    append(address.offset)
                    append(' ')
                    append(address.len)
                    append(' ')
                }
            }
            // The TRIPLES assignment prefixes the command, so it lands in the environment of sh
            // -c, where the script expands it.
            val dumpCmd = ("TRIPLES=\"${triples.trim()}\"" + " $COMMAND").trimIndent().trimStart()
            // The command's output is limited by a 10-second timeout.
            val response = adbSession.deviceServices
                .shellCommand(DeviceSelector.fromSerialNumber(serialNumber), dumpCmd)
                .withLineCollector()
                .withCommandOutputTimeout(Duration.ofSeconds(10))
                .execute()

            // Each address prints exactly one line, but the subshells run concurrently, so lines
            // come in completion order, not input order. The address is therefore parsed back from
            // each line. Non-stdout elements are skipped.
            response
                .filter { it is ShellCommandOutputElement.StdoutLine }
                .take(chunk.size)
                .map {
                    // single() throws when a line does not parse to exactly one entry. The exit
                    // code is dropped, so a failed read yields whatever base64 was printed,
                    // possibly nothing.
                    if (it is ShellCommandOutputElement.StdoutLine) {
                        val parsed = parseDump(it.contents)
                        val address = parsed.keys.single()
                        val data = parsed.values.single().bytes
                        address to data
                    } else {
                        Address() to ByteArray(0)
                    }
                }
        }

        // flattenConcat collects the batch flows one after another, so batches never overlap.
        return flows.asFlow().flattenConcat()
    }

}
