package com.android.tools.asfp.soong.render

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Runs external tools with a hard timeout, merged stdout+stderr to a temp
 * log _file_ (never the heap), and truncates the returned output to a tail; cancellation
 * destroys the whole descendant tree instead of leaking processes.
 */
internal object ProcessRunner {
    private const val POLL_MS = 200L

    /** Default time a single external build command may run before being killed. */
    const val DEFAULT_TIMEOUT_MS = 120_000L

    /** Keep only the last ~1 MB of combined output so verbose runs can't exhaust the heap, and failures keep their diagnostics. */
    const val MAX_OUTPUT_CHARS = 1 shl 20

    fun run(
        command: List<String>,
        workDir: Path? = null,
        env: Map<String, String> = emptyMap(),
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        cancelled: () -> Boolean = { false },
        maxOutputChars: Int = MAX_OUTPUT_CHARS,
    ): ProcessResult {
        val log = Files.createTempFile("asfp-proc", ".log")
        return try {
            val pb =
                ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(log.toFile())
            if (workDir != null) pb.directory(workDir.toFile())
            if (env.isNotEmpty()) pb.environment().putAll(env)
            val process: Process =
                try {
                    pb.start()
                } catch (e: Exception) {
                    // A start failure is reported as exit code 1, not thrown; the finally block
                    // still deletes the log.
                    return ProcessResult(1, "Failed to start ${command.first()}: ${e.message}", false)
                }

            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
            try {
                while (true) {
                    if (process.waitFor(POLL_MS, TimeUnit.MILLISECONDS)) break
                    // Interrupt is the cross-thread cancellation signal received while polling.
                    if (Thread.currentThread().isInterrupted) throw InterruptedException()
                    if (cancelled()) {
                        destroyTree(process)
                        throw CancellationException("${command.first()} cancelled")
                    }
                    // Compare by subtraction so the check stays correct even if nanoTime values
                    // wrap past Long.MAX_VALUE.
                    if (System.nanoTime() - deadline >= 0) {
                        destroyTree(process)
                        return ProcessResult(-1, readTail(log, maxOutputChars), true)
                    }
                }
            } catch (e: InterruptedException) {
                destroyTree(process)
                Thread.currentThread().interrupt() // preserve the flag for the caller
                throw CancellationException("${command.first()} interrupted")
            }

            ProcessResult(process.exitValue(), readTail(log, maxOutputChars), false)
        } finally {
            // Always reap the temp log, success, failure, timeout, cancellation
            runCatching { Files.deleteIfExists(log) }
        }
    }

    /** Best-effort: kill the process together with all of its descendants. */
    private fun destroyTree(process: Process) {
        runCatching {
            // Kill descendants first: once the parent dies its children are reparented and
            // descendants() no longer reaches them.
            process.descendants().forEach { runCatching { it.destroyForcibly() } }
        }
        runCatching { process.destroyForcibly() }
        // Bounded wait so a process that ignores the kill cannot block the caller indefinitely.
        runCatching { process.waitFor(1, TimeUnit.SECONDS) }
    }

    /**
     * Reads the last [maxChars] characters of the log by seeking near the end,
     * so a runaway log can never be fully materialized in the JVM heap. Returns
     * a clean tail (starts at a character boundary, not a torn UTF-8 sequence).
     */
    internal fun readTail(
        log: Path,
        maxChars: Int,
    ): String {
        if (maxChars <= 0) return ""
        return runCatching {
            FileChannel
                .open(log, StandardOpenOption.READ)
                .use { ch ->
                    val size = ch.size()
                    if (size <= 0) return@use ""
                    // Up to 4 bytes per char, plus 3 to cover a torn leading UTF-8 sequence
                    val want = minOf(size, maxChars.toLong() * 4 + 3, Int.MAX_VALUE - 8L).toInt()
                    val start = size - want
                    ch.position(start)
                    val bytes = ByteArray(want)
                    val buf = ByteBuffer.wrap(bytes)
                    // One read may fill only part of the buffer; loop until full or end of file.
                    while (buf.hasRemaining() && ch.read(buf) >= 0) Unit
                    val read = buf.position()

                    // Don't decode starting in the middle of a multi-byte sequence
                    var from = 0
                    // Skip only 10xxxxxx continuation bytes, and only when reading began mid-file;
                    // offset 0 is always a boundary.
                    if (start > 0) while (from < read && (bytes[from].toInt() and 0xC0) == 0x80) from++
                    val text = String(bytes, from, read - from, StandardCharsets.UTF_8)
                    // Decoded text can still exceed maxChars when most chars are single-byte, so
                    // trim to the tail.
                    if (text.length <= maxChars) text else text.takeLast(maxChars)
                }
        }.getOrDefault("")
    }
}
