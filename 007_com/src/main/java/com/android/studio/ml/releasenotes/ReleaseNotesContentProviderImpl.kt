package com.android.studio.ml.releasenotes

import com.android.ide.common.repository.IdeNetworkCacheUtils
import com.android.studio.ml.releasenotes.ReleaseNotesContentProvider.ContentFormat
import com.android.studio.ml.releasenotes.ReleaseNotesContentProvider.ReleaseNotesContent
import com.android.ide.common.repository.NetworkCache
import com.intellij.openapi.application.PathManager
import java.io.InputStream
import java.net.URL
import java.nio.file.Paths
import java.util.concurrent.TimeUnit

/**
 * Implementation to retrieve release notes content from a specified URL.
 *
 * This class uses a persistent cache on disk to store release notes,
 * significantly improving performance for subsequent requests.
 */
class ReleaseNotesContentProviderImpl(private val cache: NetworkCache) : ReleaseNotesContentProvider {

  /**
   * Convenience constructor that initializes the class with a default release notes cache.
   */
  constructor() : this(ReleaseNotesCache())

  /**
   * Retrieves the content of the release notes from a given URL string, using a cache.
   * Assumes the content is in HTML format.
   *
   * @param url The URL of the release notes.
   * @return The [ReleaseNotesContent] of the release notes, or null if the content could not be fetched.
   */
  override fun getReleaseNotes(url: URL): ReleaseNotesContent? {
    // The full URL string is the cache key. With an empty base URL, it is also the whole address
    // fetched.
    val fileName = url.toString()
    val data = cache.findData(fileName, false)
    if (data != null) {
      // Bytes are always decoded as UTF-8 and labelled HTML, without checking what the server
      // declared.
      val content = data.readBytes().toString(Charsets.UTF_8)
      return ReleaseNotesContent(content, ContentFormat.HTML)
    }

    return null
  }

  /**
   * The refresh argument is one day expressed in hours, so 24. Entries are stored under the IDE
   * system path.
   */
  private class ReleaseNotesCache(baseUrl: String = "") : NetworkCache(
    baseUrl,
    Paths.get(PathManager.getSystemPath(), RELEASE_NOTES_CACHE_PATH),
    0,
    TimeUnit.DAYS.toHours(1).toInt(),
    true
  ) {
    override fun readUrlData(url: String, timeout: Int, lastModified: Long): ReadUrlDataResult {
      return IdeNetworkCacheUtils.readHttpUrlData(url, timeout, lastModified)
    }

    /**
     * There is no bundled fallback content, so a failed fetch cannot be served from defaults.
     */
    override fun readDefaultData(relative: String): InputStream? {
      return null
    }

    /**
     * Errors reported by the cache are dropped here without logging.
     */
    override fun error(throwable: Throwable, message: String?) {
    }
  }

  companion object {
    private const val RELEASE_NOTES_CACHE_PATH = "agent-rel-notes"
  }
}
