package com.android.altlang.clangd

import com.intellij.openapi.diagnostic.thisLogger
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Reads and caches the major version (the `X` in `clangd version X.Y.Z`) of a clangd binary. The
 * probe is cached keyed on the binary's path and modification time, so a clangd update invalidates
 * the entry automatically.
 */
object ClangdVersion {
  private const val VERSION_TIMEOUT_SECONDS = 10L
  /**
   * The dot after the digits is required, so "clangd version 22.0.0" gives 22, but a bare "clangd
   * version 22" matches nothing.
   */
  private val VERSION_REGEX = Regex("clangd version (\\d+)\\.")

  private val cache = ConcurrentHashMap<CacheKey, CachedMajor>()

  /**
   * Returns the major version of [clangd], or null if it could not be determined (the binary is
   * missing, of an unexpected format, or did not respond in time). Every probe result, including
   * null, is cached unless the probing thread was interrupted.
   */
  fun majorVersion(clangd: Path): Int? {
    // Normalizing makes different spellings of the same binary share one cache entry.
    val normalized = clangd.toAbsolutePath().normalize()
    val lastModified =
        try {
          Files.getLastModifiedTime(normalized).toMillis()
        } catch (e: IOException) {
          return null
        }
    val key = CacheKey(normalized, lastModified)
    cache[key]?.let {
      return it.major
    }

    val major = readMajorVersion(normalized)
    // An interrupted probe returns null without a real answer, so caching it would pin null until
    // the binary's timestamp changes.
    if (!Thread.currentThread().isInterrupted) {
      // Concurrent first calls may both probe; the first stored result wins and later ones are
      // dropped.
      cache.putIfAbsent(key, CachedMajor(major))
    }
    return major
  }

  /**
   * Extracts the major version from the output of `clangd --version`, which contains a line like
   * `clangd version 22.0.0`.
   */
  fun parseMajorVersion(versionOutput: String): Int? =
      VERSION_REGEX.find(versionOutput)?.groupValues?.get(1)?.toIntOrNull()

  private fun readMajorVersion(clangd: Path): Int? {
    var process: Process? = null
    try {
      process =
          ProcessBuilder(clangd.toString(), "--version").redirectErrorStream(true).start()
      // Closing stdin gives clangd end of input at once, so it never waits for input.
      process.outputStream.close()
      if (!process.waitFor(VERSION_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        process.destroyForcibly()
        thisLogger().warn("Timed out reading the version of $clangd")
        return null
      }
      // Output is read only after exit; stderr is merged in, so its text is parsed too.
      val output = process.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
      return parseMajorVersion(output).also {
        if (it == null) {
          thisLogger().warn("Unrecognized version output from $clangd: $output")
        }
      }
    } catch (e: InterruptedException) {
      process?.destroyForcibly()
      // The interrupt flag is restored so majorVersion sees it and skips caching.
      Thread.currentThread().interrupt()
      return null
    } catch (e: IOException) {
      thisLogger().warn("Could not run $clangd --version", e)
      return null
    }
  }

  private data class CacheKey(val path: Path, val lastModifiedMillis: Long)

  // Wraps a possibly-null parse result so the cache can tell "probed, unknown" apart from
  // "not probed yet", which ConcurrentHashMap (non-null only) needs.
  private class CachedMajor(val major: Int?)
}
