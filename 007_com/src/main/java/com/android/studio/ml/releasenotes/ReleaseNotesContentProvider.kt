package com.android.studio.ml.releasenotes

import java.net.URL

/**
 * Defines an interface for providing the content of release notes.
 *
 * Implementations of this interface are responsible for retrieving release notes
 * from a given URL. This abstraction allows for different methods of content
 * retrieval, such as from a local cache, the internet, or other sources.
 */
interface ReleaseNotesContentProvider {

  /**
   * Defines the possible formats of release notes content.
   */
  enum class ContentFormat {
    /**
     * ReleaseNotesContentProviderImpl always reports this format, whatever the fetched page
     * actually holds.
     */
    HTML,
    MARKDOWN,
    JSON,
    PLAINTEXT
  }

  /**
   * A data class to hold the content and format of the release notes.
   *
   * @property content The actual content of the release notes.
   * @property format The format of the content.
   */
  data class ReleaseNotesContent(val content: String, val format: ContentFormat)
  
  /**
   * Retrieves the release notes from the given URL.
   *
   * @param url The URL of the release notes.
   * @return The content of the release notes, or null if it could not be retrieved.
   */
  fun getReleaseNotes(url: URL): ReleaseNotesContent?
}
