/*
 * Maps a few known Maven groups to raw GitHub changelog URLs and turns the fetched Markdown into
 * per-version release notes. The path runs from fetch, which resolves the URL, through
 * getReleasesFromMarkdownChangelogUrl, which loads the text from the content provider, to
 * extractReleasesFromMarkdownChangelog. That last step keeps only sections whose version is above
 * the installed one and at most the target.
 */
package com.android.studio.ml.releasenotes.fetchers

import com.android.ide.common.gradle.Version
import com.android.studio.ml.releasenotes.MavenLibrary
import com.android.studio.ml.releasenotes.ReleaseNotes
import com.android.studio.ml.releasenotes.ReleaseNotesContentProvider
import com.android.studio.ml.releasenotes.ReleaseNotesFetcher
import com.android.studio.ml.releasenotes.ReleaseNotesQuery
import java.net.URL

/** Fetches release notes from a GitHub repository CHANGELOG file. */
class GithubChangeLogFetcher : ReleaseNotesFetcher {
  /**
   * True only for the groups and artifact prefixes listed in findGithubChangelog.
   */
  override fun canHandle(library: MavenLibrary): Boolean {
    return findGithubChangelog(library.group, library.artifact) != null
  }

  override fun getReleaseNotesUrl(query: ReleaseNotesQuery): URL? {
    return findGithubChangelog(query.library.group, query.library.artifact)?.let { URL(it) }
  }

  override fun fetch(
    request: ReleaseNotesQuery,
    contentProvider: ReleaseNotesContentProvider,
  ): List<ReleaseNotes>? {
    val newVersion = request.targetVersion
    val oldVersion = request.library.version
    // Returns null for unmapped libraries, while a mapped library with no content yields an empty
    // list.
    val changeLog = findGithubChangelog(request.library.group, request.library.artifact) ?: return null
    return getReleasesFromMarkdownChangelogUrl(changeLog, newVersion, oldVersion.toString(), contentProvider)
  }

  private fun findGithubChangelog(group: String, artifact: String): String? {
    // Groups must match exactly, but artifacts match by prefix, so every coroutines module shares
    // one file.
    if (group == "org.jetbrains.kotlinx") {
      if (artifact.startsWith("kotlinx-coroutines-")) {
        return "https://raw.githubusercontent.com/Kotlin/kotlinx.coroutines/refs/heads/master/CHANGES.md"
      }
      if (artifact.startsWith("kotlinx-datetime")) {
        return "https://raw.githubusercontent.com/Kotlin/kotlinx-datetime/refs/heads/master/CHANGELOG.md"
      }
      if (artifact.startsWith("kotlinx-serialization")) {
        return "https://raw.githubusercontent.com/Kotlin/kotlinx.serialization/refs/heads/master/CHANGELOG.md"
      }
    }
    else if (group == "com.squareup.retrofit2") {
      return "https://raw.githubusercontent.com/square/retrofit/refs/heads/trunk/CHANGELOG.md"
    }
    else if (group == "io.coil-kt") {
      return "https://raw.githubusercontent.com/coil-kt/coil/refs/heads/main/CHANGELOG.md"
    }

    return null
  }

  private fun getReleasesFromMarkdownChangelogUrl(
    changelogUrl: String,
    newVersion: String,
    oldVersion: String,
    contentProvider: ReleaseNotesContentProvider,
  ): List<ReleaseNotes> {
    // If the provider returns nothing, the empty string produces no sections and an empty result.
    val markdown = contentProvider.getReleaseNotes(URL(changelogUrl))?.content ?: ""
    return extractReleasesFromMarkdownChangelog(markdown, newVersion, oldVersion)
  }

  /**
   * The heading structude that we expect here is one of these two:
   * ```
   * ## 1.2.3
   *
   * ... contents for 1.2.3 ....
   *
   * ##
   * ```
   *
   * or
   *
   * ```
   * 1.2.3
   * ========
   *
   * ... contents for 1.2.3 ...
   * ```
   */
  fun extractReleasesFromMarkdownChangelog(
    markdown: String,
    newVersion: String,
    oldVersion: String,
  ): List<ReleaseNotes> {
    val result = mutableListOf<ReleaseNotes>()
    val fromVersion = Version.parse(oldVersion)
    val toVersion = Version.parse(newVersion)

    var currentVersion: Version? = null
    val currentText = mutableListOf<String>()

    fun flush() {
      if (currentVersion != null) {
        // The joined body is trimmed, so blank lines around a section are dropped.
        result.add(ReleaseNotes(currentVersion!!, currentText.joinToString("\n").trim()))
        currentText.clear()
        currentVersion = null
      }
    }

    fun getVersion(line: String): Version? {
      // For example, "## Version 1.2.3 (beta)" becomes "1.2.3", and "## [1.2.3] notes" also
      // becomes "1.2.3".
      val title = line
        .removePrefix("## ")
        .removePrefix("Version ")
        .trim()
        .substringBefore(" ")
        .removeSurrounding("[", "]")
      if (title.isNotEmpty() && title[0].isDigit()) {
        return Version.parse(title)
      }
      else {
        return null
      }
    }

    val lines = markdown.lines()
    var lineNo = 0
    while (lineNo < lines.size) {
      val line = lines[lineNo]

      // Matches an ATX "## " heading with text, or a setext heading whose next line starts with
      // "===".
      if ((line.startsWith("## ") && line.length > 3) ||
          (lineNo < lines.size-1 && lines[lineNo+1].startsWith("==="))) {
        // Reached a new version; finish the previous version if any. Also check if
        // the new version number is in range.
        flush()

        val version = getVersion(line)
        // The lower bound is exclusive and the upper bound inclusive. With old 1.0.0 and new
        // 1.2.0, sections 1.1.0 and 1.2.0 are kept and 1.0.0 is not. An out-of-range heading
        // leaves currentVersion null, so its body lines are dropped.
        if (version != null && version > fromVersion && version <= toVersion) {
          currentVersion = version
          // The underline is skipped only for an in-range setext heading. Otherwise it would be
          // added to the section body.
          if (!line.startsWith("## ")) {
            // Skip the ===== underline of the heading
            lineNo++
          }
        }
      }
      else if (currentVersion != null) {
        // Not a new version; just accumulate lines of text
        currentText.add(line)
      }
      lineNo++
    }

    // Emits the final section, since no later heading triggers its flush.
    flush()
    return result
  }
}
