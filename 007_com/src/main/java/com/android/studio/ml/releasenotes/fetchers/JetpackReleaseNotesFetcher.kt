package com.android.studio.ml.releasenotes.fetchers

import com.android.ide.common.gradle.Version
import com.android.studio.ml.releasenotes.MavenLibrary
import com.android.studio.ml.releasenotes.ReleaseNotes
import com.android.studio.ml.releasenotes.ReleaseNotesContentProvider
import com.android.studio.ml.releasenotes.ReleaseNotesFetcher
import com.android.studio.ml.releasenotes.ReleaseNotesQuery
import com.android.studio.ml.releasenotes.ReleaseNotesUtils
import java.net.URL

/** Fetcher which pulls androidx change logs from the Jetpack DAC website. */
class JetpackReleaseNotesFetcher : ReleaseNotesFetcher {
  override fun canHandle(library: MavenLibrary): Boolean {
    return library.group.startsWith("androidx.")
  }

  override fun getReleaseNotesUrl(query: ReleaseNotesQuery): URL {
    return URL(libraryUrl(libraryKey(query.library)))
  }

  override fun fetch(
    request: ReleaseNotesQuery,
    contentProvider: ReleaseNotesContentProvider,
  ): List<ReleaseNotes>? {
    val artifact = request.library.artifact
    val newVersion = request.targetVersion
    val oldVersion = request.library.version

    var html = getReleaseNotesHtmlPage(request.library, contentProvider)
    var start = html.indexOf("<h3 id=\"$artifact-$newVersion\"")
    if (start == -1) {
      // Jetpack release docs are inconsistent about whether they include the artifact prefix in the
      // ids, so try again with just the version.
      start = html.indexOf("<h3 id=\"$newVersion\"")
      if (start == -1) {
        return null
      }
    }

    // The old version's heading is searched only after the new one's, so the slice runs from the
    // new version down to, but not including, the old version. If either heading is missing the
    // result is null.
    var end = html.indexOf("<h3 id=\"$artifact-$oldVersion\"", start)
    if (end == -1) {
      // Jetpack release docs are inconsistent about whether they include the artifact prefix in the
      // ids, so try again with just the version.
      end = html.indexOf("<h3 id=\"$oldVersion\"", start)
      if (end == -1) {
        return null
      }
    }
    html = html.substring(start, end)
    return splitDacVersions(html).map { (version, html) ->
      val cleanHtml = ReleaseNotesUtils.stripDacHtmlJunk(html)
      var text = ReleaseNotesUtils.convertToMarkdown(cleanHtml)
      text = ReleaseNotesUtils.stripMarkdownJunk(text)
      ReleaseNotes(version, text)
    }
  }

  private fun getReleaseNotesHtmlPage(library: MavenLibrary, contentProvider: ReleaseNotesContentProvider): String {
    val key = libraryKey(library)
    val url = libraryUrl(key)
    val content = contentProvider.getReleaseNotes(URL(url))
    return content?.content ?: ""
  }

  private fun libraryUrl(key: String): String {
    return "https://developer.android.com/jetpack/androidx/releases/$key/index.html"
  }

  /**
   * For group "androidx.compose.animation" the key is "compose-animation", giving
   * .../releases/compose-animation/index.html.
   */
  private fun libraryKey(library: MavenLibrary): String {
    // Look up artifact group to get key
    @Suppress("SpellCheckingInspection")
    return library.group
      .substringAfter("androidx.")
      .replace(".", "-")
  }

  /**
   * Splits a DAC release note page into individual versions. These look like this
   * ```
   *   <h2 class="dac-hidden">Release Notes</h2><h3 id="1.4.0-beta01">[1.4.0-beta01](https://developer.android.com/jetpack/androidx/releases/compose-animation#1.4.0-beta01)</h3>
   *   <p><em>11 January 2023</em></p>
   *   ...
   *   <h3 id="1.3.0-rc01">[1.3.0-rc01](https://developer.android.com/jetpack/androidx/releases/compose-animation#1.3.0-rc01)</h3>
   *   ...
   * ```
   *
   * where it starts with an `<h3>` header with an id that looks like `id="1.3.0-rc01"` or possibly
   * with the artifact prefix which we'll strip out (the content might not focus on a single
   * artifact)
   */
  private fun splitDacVersions(html: String): List<Pair<Version, String>> {
    val result = mutableListOf<Pair<Version, String>>()
    val text = StringBuilder()

    val lines = html.lines()
    var versionString: String? = null

    fun flush() {
      if (versionString != null) {
        val version = Version.parse(versionString!!)
        result.add(Pair(version, text.toString()))
        text.clear()
        versionString = null
      }
    }

    for (line in lines) {
      // Each <h3> starts a new chunk. The header line itself is appended below, so each chunk
      // begins with its heading.
      if (line.startsWith("<h3")) {
        flush()
      }
      val start = line.indexOf("id=\"")
      if (start != -1 && line.startsWith("<h3")) {
        // 4 is the length of id=".
        var end = start + 4
        end = line.indexOf("\"", end)
        if (end != -1) {
          var id = line.substring(start + 4, end)
          // Strip any non-numeric prefixes such as the artifact name
          while (id.isNotEmpty() && !id[0].isDigit()) {
            // For "compose-animation-1.3.0-rc01" each pass drops everything up to the first dash,
            // ending at "1.3.0-rc01". With no dash left, the non-numeric id is kept.
            val dash = id.indexOf('-')
            if (dash == -1) break
            id = id.substring(dash + 1)
          }
          versionString = id

          // In DAC pages, you can see lines like these:
          // <h3 id="23.1.2_2023-04-26.42183055">Billing Version 6.0.1 <a class="external-link" href="foo">Release notes</a></h3>
          if (id.contains("_")) {
            // See if we can find a version nearby. Look for "Version" keyword, since
            // otherwise we can pick up leading text like "Changes in 6.0.0" etc
            val pos = line.indexOf("Version ", start)
            if (pos != -1) {
              // 8 is the length of "Version ". For "Billing Version 6.0.1 <a" the scan stops at
              // the space and picks "6.0.1". If the line ends before such a character, the id is
              // kept.
              val s = pos + 8
              var e = s
              while (e < line.length) {
                val c = line[e]
                if (!c.isLetterOrDigit() && c != '.' && c != '-') {
                  versionString = line.substring(s, e)
                  break
                }
                e++
              }
            }
          }
        }
      }

      text.append(line)
      text.append('\n')
    }

    // Closes the last version, which has no following <h3>.
    flush()

    return result
  }
}
