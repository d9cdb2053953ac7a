// Stand-in for the Android tools' com.android.ide.common.repository.IdeNetworkCacheUtils: an HTTP GET for NetworkCache.
package com.android.ide.common.repository

import java.net.HttpURLConnection
import java.net.URI

object IdeNetworkCacheUtils {
  /** The body at [url] (null unless it answers 200), fetched with [timeout] ms to connect and read. */
  @JvmStatic
  fun readHttpUrlData(url: String, timeout: Int, lastModified: Long): NetworkCache.ReadUrlDataResult {
    val connection = URI(url).toURL().openConnection() as HttpURLConnection
    if (timeout > 0) {
      connection.connectTimeout = timeout
      connection.readTimeout = timeout
    }
    if (lastModified > 0) connection.ifModifiedSince = lastModified
    return try {
      when (connection.responseCode) {
        HttpURLConnection.HTTP_OK -> NetworkCache.ReadUrlDataResult(connection.inputStream.use { it.readBytes() }, true)
        HttpURLConnection.HTTP_NOT_MODIFIED -> NetworkCache.ReadUrlDataResult(null, false)
        else -> NetworkCache.ReadUrlDataResult(null, true)
      }
    } finally {
      connection.disconnect()
    }
  }
}
