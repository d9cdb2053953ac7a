package com.android.tools.altlang.attach.device.impl

import com.android.adblib.AdbSession
import com.android.adblib.DeviceSelector
import com.android.adblib.ShellCommandOutputElement
import com.android.adblib.shellCommand
import com.android.adblib.withLineCollector
import com.android.altlang.dap.adapterkit.image.ElfIdentityReader
import com.android.tools.altlang.attach.device.AsyncByteSource
import com.android.tools.altlang.attach.device.ProcessMemoryReader
import com.android.tools.altlang.attach.device.ProcessMemoryReader.Address
import com.intellij.openapi.diagnostic.Logger
import java.time.Duration
import java.util.Base64
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flattenMerge
import kotlinx.coroutines.flow.fold
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.take

/**
 * Implements [ProcessMemoryReader] by running 'dd' on /proc/<pid>/mem in a device shell.
 * Addresses are batched so that one shell command reads a whole chunk of them, and the
 * output is base64-encoded so that null bytes survive the line-based transport.
 */
internal class ProcessMemoryReaderImpl(private val adbSession: AdbSession) : ProcessMemoryReader {
  override suspend fun multiReadProcessMemory(serialNumber: String, addresses: List<Address>): Flow<Pair<Address, ByteArray>> {
    // Builds `TRIPLES="<pid> <off> <len> ..." LC_ALL=C sh -c '<loop>'`. The prefix assignment puts
    // TRIPLES into the environment of sh, where `set -- $TRIPLES` splits it into positional
    // arguments. For example, (100, 4096, 16) and (100, 8192, 8) give TRIPLES="100 4096 16 100
    // 8192 8".
    val cmd: (List<Address>) -> String = { addrs ->
      val sb = StringBuilder()
      addrs.forEach { addr ->
        sb.append(addr.pid).append(' ')
          .append(addr.offset).append(' ')
          .append(addr.len).append(' ')
      }
      """TRIPLES="${sb.toString().trim()}" ${COMMAND}""".trimIndent().trimStart()
    }
    // distinct() leaves each address once per command, so take(addrChunk.size) below stops after
    // exactly one line per address.
    return addresses
      .distinct()
      .chunked(16)
      .map { addrChunk ->
        val cmd = cmd(addrChunk)
        // take() ends collection once every address in the chunk has a parsed line, and lines that
        // fail to parse do not count toward it.
        val output = adbSession.deviceServices.shellCommand(DeviceSelector.fromSerialNumber(serialNumber), cmd).withLineCollector()
          .withCommandOutputTimeout(Duration.ofSeconds(60))
          .execute()
          .filterIsInstance<ShellCommandOutputElement.StdoutLine>()
          .mapNotNull {
            val parsed = parseDump(it.contents)
            // An empty map means the line did not match the dump format. A failed dd still
            // matches, with a nonzero code and usually empty data.
            if (parsed.isEmpty()) {
              Logger.getInstance(ProcessMemoryReaderImpl::class.java).warn("Failed to parse line: '${it.contents}'")
              null
            } else {
              // The exit code and error field are dropped, so a failed read reaches the caller as
              // an empty or short array.
              parsed.keys.first() to parsed.values.first().bytes
            }
          }.take(addrChunk.size)
        // flattenMerge interleaves chunks, so results arrive in no fixed order and must be matched
        // by Address.
        output
      }.asFlow().flattenMerge(10) // At most 10 chunks are read concurrently.
  }

  /**
   * Read multiple file headers using toybox head -v.
   *
   * @param serialNumber Device serial number
   * @param paths List of file paths to read headers from
   * @param len Maximum number of bytes to read per file
   * @return Map of file paths to their header bytes
   */
  override suspend fun readMultipleFileHeaders(
    serialNumber: String,
    paths: List<String>,
    len: Int,
  ): Map<String, ByteArray> {
    // Filter out invalid paths before processing
    val validPaths = paths.distinct().filter { path ->
      path.isNotEmpty() && !path.startsWith("/dev/") && !path.startsWith("[")
    }

    // Returns before any shell command runs when no path survives the filter.
    if (validPaths.isEmpty()) return emptyMap()

    val chunks = validPaths.chunked(256) // Maximum 256 files per command
    val device = DeviceSelector.fromSerialNumber(serialNumber)
    val result = mutableMapOf<String, ByteArray>()

    for (chunk in chunks) {
      // Build the head command with proper shell quoting
      val fileList = chunk.joinToString(" ") { "'${it.replace("'", "'\\''")}'" }
      // The output is base64-encoded so binary file contents survive the line-based transport.
      val cmd = "head -v -c $len $fileList | base64"

      val bytes = adbSession.deviceServices.shellCommand(device, cmd).withLineCollector()
        .withCommandOutputTimeout(Duration.ofSeconds(60))
        .execute()
        .filterIsInstance<ShellCommandOutputElement.StdoutLine>()
        .fold(StringBuilder()) { acc, it -> acc.append(it.contents) }
        .runCatching {
          // The basic decoder rejects characters outside the base64 alphabet, so the per-line
          // pieces are joined with no separators. Empty or undecodable output skips only this
          // chunk.
          val maybeStr = this.toString().replace("\n", "").replace("\r", "")
          if (maybeStr.isNotEmpty()) Base64.getDecoder().decode(maybeStr) else null
        }.getOrNull()
        ?: continue
      // Every chunk writes into the same map, so the result covers all chunks that decoded.
      parseHeadOutput(bytes, len, result)
    }

    return result
  }

  companion object {
    /**
     * This must match the full-width character used in LOOP, because COMMAND wraps LOOP in single
     * quotes and LOOP must therefore contain none.
     */
    private const val DOLLAR_SUB = "＄"

    // Loop body: unpack triple, read using DD if offset supported, otherwise BS=1.
    // DOLLAR_SUB stands in for '$' inside the raw string and is replaced afterwards.
    private val LOOP =
      """
        set -u
        (set -o pipefail) 2>/dev/null && set -o pipefail
        if dd if=/dev/zero of=/dev/null iflag=skip_bytes,count_bytes bs=1 skip=0 count=0 2>/dev/null; then
          dd_fast=1
        else
          dd_fast=0
        fi
        set -- ＄TRIPLES
        while [ ＄# -ge 3 ]; do
          pid=＄1; addr=＄2; len=＄3
          shift 3
          if [ "＄dd_fast" -eq 1 ]; then
            out=$(dd if="/proc/＄pid/mem" iflag=skip_bytes,count_bytes bs="＄((len > 0 ? len : 1))" skip="＄addr" count="＄len" 2>/dev/null|base64 -w0)
          else
            out=$(dd if="/proc/＄pid/mem" bs=1 skip="＄addr" count="＄len" 2>/dev/null|base64 -w0)
          fi
          code=＄?
          printf "[%s %s %s]: %s \"%s\" \"%s\"\n" "＄pid" "＄addr" "＄len" "＄code" "＄out" ""
        done
      """.trimIndent().replace(DOLLAR_SUB, "$")

    // Run the loop under the C locale
    private val COMMAND = "LC_ALL=C sh -c '${LOOP}'"

    // Parse lines like: [pid off len]: code "<base64>" "<error>"
    fun parseDump(text: String): Map<Address, Outcome> {
      val b64 = Base64.getDecoder()
      // The data field allows only the base64 alphabet, and the error field cannot contain a
      // double quote.
      val lineRe = """^\[(\d+)\s+(\d+)\s+(\d+)]:\s*(\d+)\s+"([A-Za-z0-9+/=]*)"\s+"([^"]*)"\s*$""".toRegex()

      val out = mutableMapOf<Address, Outcome>()

      for (raw in text.lineSequence()) {
        val line = raw.trim()
        if (line.isEmpty()) continue
        val m = lineRe.matchEntire(line) ?: continue
        val (pidS, offS, lenS, codeS, dataB64, err) = m.destructured

        // A pid or length with more digits than fits in an Int makes toInt() throw here.
        val addr = Address(pidS.toInt(), offS.toULong(), lenS.toInt())
        // A zero-length or failed read prints empty data, which becomes an empty array.
        val bytes = if (dataB64.isEmpty()) ByteArray(0) else b64.decode(dataB64)

        out[addr] = Outcome(
          code = codeS.toInt(),
          bytes = bytes,
          error = err
        )
      }
      return out
    }

    /**
     * ByteArray uses identity equality, so equals and hashCode compare contents instead.
     */
    data class Outcome(
      val code: Int,          // exit status of the read pipeline
      val bytes: ByteArray,   // decoded data
      val error: String       // error field of the dump line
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
     * Parse head -v output and extract file contents (toybox format support only).
     */
    internal fun parseHeadOutput(rawBytes: ByteArray, maxLen: Int, out: MutableMap<String, ByteArray>) {
      parseToyboxHeadOutput(rawBytes, maxLen, out)
    }

    /**
     * Both helpers need a power of two. For example, alignDown(5000, 2048) = 4096 and
     * alignUp(5000, 2048) = 6144.
     */
    private fun alignDown(x: Long, a: Int): Long = x and (a - 1).toLong().inv()
    private fun alignUp(x: Long, a: Int): Long = (x + (a - 1)) and (a - 1).toLong().inv()

    fun processMemoryAsyncByteSource(
      reader: ProcessMemoryReader,
      start: Long,
      size: Long,
      device: String,
      pid: Int,
      pageSize: Int = 2048,
      windowPages: Int = 16,
    ): AsyncByteSource {
      // The mask arithmetic in alignDown and alignUp is only correct for powers of two.
      require(pageSize > 0 && (pageSize and (pageSize - 1)) == 0) { "pageSize must be power-of-two" }
      require(windowPages > 0) { "windowPages must be > 0" }
      return object : AsyncByteSource {

        // ---------------------------------------------------------------------
        // Window configuration
        // ---------------------------------------------------------------------
        private var windowBuf = ByteArray(pageSize * windowPages)

        private val windowBytes: Int
          get() = windowBuf.size

        // Start of the currently cached window (absolute), or -1 if none.
        private var windowStartAbs: Long = -1
        // Number of valid bytes in the current window buffer (<= windowBytes).
        private var windowValidBytes = 0

        // Number of fetches performed
        private var reads = 0

        // Absolute end of the addressable region [start, start+size)
        private val maxAbs = start + size

        override fun size(): Long = size

        override suspend fun read(offset: Long, len: Int): ByteArray {
          require(offset >= 0) { "offset < 0" }
          require(len >= 0) { "len < 0" }
          require(offset + len <= size) { "read out of bounds: off=$offset len=$len size=$size" }

          // Fast-path: already have enough data cached
          if (covers(offset, len)) {
            val out = ByteArray(len)
            // The fetch start is page-aligned and may lie below start, so the copy offset is
            // measured from windowStartAbs.
            val srcOff = (start + offset - windowStartAbs).toInt()
            System.arraycopy(windowBuf, srcOff, out, 0, len)
            return out
          }

          // Need data that’s not fully cached: assemble across windows if needed
          val out = ByteArray(len)
          var remaining = len
          var curOff = offset
          var dst = 0

          // Each pass refills the window at curOff, so a request larger than one window is served
          // in several fetches.
          while (remaining > 0) {
            // Ensure we have a window covering curOff
            ensureWindowFor(curOff, remaining)
            val srcOff = (start + curOff - windowStartAbs).toInt()
            val available = windowValidBytes - srcOff
            val take = min(remaining, max(0, available))
            // A short fetch leaves the window with fewer valid bytes. The read then returns only
            // the bytes gathered so far.
            if (take <= 0) {
              // Past EOF or no data; return what we have (short read)
              break
            }
            System.arraycopy(windowBuf, srcOff, out, dst, take)
            curOff += take
            dst += take
            remaining -= take
          }

          return if (dst == out.size) out else out.copyOf(dst)
        }

        // ---------------------------------------------------------------------
        // Helpers
        // ---------------------------------------------------------------------

        private fun covers(offset: Long, len: Int): Boolean {
          if (windowStartAbs < 0) return false
          val absStart = start + offset
          val absEnd = absStart + len
          val winEnd = windowStartAbs + windowValidBytes
          return absStart >= windowStartAbs && absEnd <= winEnd
        }

        private suspend fun ensureWindowFor(offset: Long, wantLen: Int) {
          val abs = start + offset
          // Nothing to fetch if the current window already covers the start of the request.
          if (windowStartAbs >= 0 && windowStartAbs <= abs && abs < windowStartAbs + windowValidBytes) {
            return
          }

          // Pick page-aligned fetch start
          val alignedStart = alignDown(abs, pageSize)

          // Make sure the fetch covers the entire requested range
          val minFetchEnd = abs + max(wantLen, pageSize) // at least 1 page
          val alignedEnd = alignUp(minFetchEnd, pageSize)
          // When the region end is not page-aligned, the fetch stops at the region end instead of
          // the next page boundary.
          val targetEnd = min(alignedEnd, maxAbs) // align and clamp to end of region

          // The length is capped at windowBytes, so one fetch never exceeds the buffer.
          var fetchLen64 = min(windowBytes.toLong(), targetEnd - alignedStart)
          val fetchLen = fetchLen64.toInt()

          if (fetchLen > windowBuf.size) {
            windowBuf = ByteArray(fetchLen)
          }

          // Fetch
          val bytes = reader.readProcessMemory(
            device,
            pid,
            alignedStart.toULong(),
            fetchLen
          )
          // The window is updated only after the fetch returns, so an exception from the reader
          // leaves the previous window intact.
          reads++

          // Expect exactly fetchLen unless we hit EOF
          if (bytes.size == windowBuf.size) {
            System.arraycopy(bytes, 0, windowBuf, 0, bytes.size)
            windowValidBytes = bytes.size
          } else {
            // Extra bytes beyond the buffer are dropped, and fewer bytes shrink windowValidBytes.
            val actual = min(bytes.size, windowBuf.size)
            System.arraycopy(bytes, 0, windowBuf, 0, actual)
            windowValidBytes = actual
          }

          windowStartAbs = alignedStart
        }
      }
    }
  }
}

/**
 * Parses the raw output of a `toybox head` call into [out], delegating to [ElfIdentityReader].
 */
fun parseToyboxHeadOutput(rawBytes: ByteArray, maxLen: Int, out: MutableMap<String, ByteArray>) =
  ElfIdentityReader.parseToyboxHeadOutput(rawBytes, maxLen, out)
