// Stand-in for the Android tools' com.android.ide.common.repository.NetworkCache: data fetched from a base URL, kept in a
// cache folder and fetched again once older than the refresh time.
package com.android.ide.common.repository

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

abstract class NetworkCache(
  private val baseUrl: String,
  private val cacheDir: Path?,
  private val networkTimeoutMs: Int,
  private val cacheExpiryHours: Int,
  private val networkEnabled: Boolean,
) {
  /** What a fetch gave: the data (null when it failed) and whether it changed since [readUrlData]'s `lastModified`. */
  class ReadUrlDataResult(val data: ByteArray?, val modified: Boolean)

  protected abstract fun readUrlData(url: String, timeout: Int, lastModified: Long): ReadUrlDataResult

  protected abstract fun readDefaultData(relative: String): InputStream?

  protected abstract fun error(throwable: Throwable, message: String?)

  /** The data at [relative] (to the base URL): the cached copy while fresh, else fetched (unless [treatAsOffline]). */
  fun findData(relative: String, treatAsOffline: Boolean): InputStream? {
    val cached = cacheDir?.resolve(relative.replace(Regex("[^A-Za-z0-9._-]"), "_"))
    val age = cached?.takeIf { Files.isRegularFile(it) }?.let { System.currentTimeMillis() - Files.getLastModifiedTime(it).toMillis() }
    if (age != null && (treatAsOffline || !networkEnabled || age < TimeUnit.HOURS.toMillis(cacheExpiryHours.toLong()))) {
      return Files.newInputStream(cached)
    }
    if (networkEnabled && !treatAsOffline) {
      try {
        val result = readUrlData(baseUrl + relative, networkTimeoutMs, 0)
        result.data?.let { data ->
          cached?.let { Files.createDirectories(it.parent); Files.write(it, data) }
          return ByteArrayInputStream(data)
        }
      } catch (e: Exception) {
        error(e, "Could not fetch $relative")
      }
    }
    return cached?.takeIf { Files.isRegularFile(it) }?.let { Files.newInputStream(it) } ?: readDefaultData(relative)
  }
}
