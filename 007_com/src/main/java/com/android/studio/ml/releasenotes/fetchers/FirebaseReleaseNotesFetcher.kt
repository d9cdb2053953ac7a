/*
 * Pulls the notes for one Firebase library out of the single shared Firebase Android release notes
 * page. fetch loads the page through getReleaseNotesHtmlPage and maps the artifact to the anchor
 * prefix the page uses. It then walks the h3 and h4 version headings in document order and keeps
 * each section whose version lies in the inclusive range from the current version to the target.
 * Each kept section loses the lines matched by shouldExclude and those that follow them, is
 * converted to markdown, and is added if it is not blank.
 */
package com.android.studio.ml.releasenotes.fetchers

import com.android.ide.common.gradle.Version
import com.android.studio.ml.releasenotes.MavenLibrary
import com.android.studio.ml.releasenotes.ReleaseNotes
import com.android.studio.ml.releasenotes.ReleaseNotesContentProvider
import com.android.studio.ml.releasenotes.ReleaseNotesFetcher
import com.android.studio.ml.releasenotes.ReleaseNotesQuery
import com.android.studio.ml.releasenotes.ReleaseNotesUtils
import java.net.URL
import kotlin.math.min

class FirebaseReleaseNotesFetcher : ReleaseNotesFetcher {
  private val url = "https://firebase.google.com/support/release-notes/android/index.html"

  override fun canHandle(library: MavenLibrary): Boolean =
    library.group.startsWith("com.google.firebase")

  override fun getReleaseNotesUrl(query: ReleaseNotesQuery): URL {
    return URL(url)
  }

  override fun fetch(request: ReleaseNotesQuery, contentProvider: ReleaseNotesContentProvider): List<ReleaseNotes>? {
    val artifact = request.library.artifact
    val newVersion = request.targetVersion
    val oldVersion = request.library.version

    val html = getReleaseNotesHtmlPage(contentProvider)
    val from = oldVersion
    val to = Version.parse(newVersion)

    // Gradle plugin artifacts have their own anchor names, while other artifacts drop the
    // "firebase-" prefix, e.g. "firebase-auth" gives "auth".
    val artifactName = when (artifact) {
      "com.google.firebase.appdistribution.gradle.plugin" -> "appdistro_gradle_plugin"
      "com.google.firebase.crashlytics.gradle.plugin" -> "crashlytics_gradle_plugin"
      "com.google.firebase.firebase-perf.gradle.plugin" -> "performance_gradle_plugin"
      else -> artifact.removePrefix("firebase-")
    }
    var pos = 0
    val tag3 = "<h3 id=\"${artifactName}_v"
    val tag4 = "<h4 id=\"${artifactName}_v"
    val releaseNotes = mutableListOf<ReleaseNotes>()
    while (true) {
      val tag3Pos = html.indexOf(tag3, pos)
      val tag4Pos = html.indexOf(tag4, pos)
      // Takes the earlier of the next h3 or h4 heading; the loop ends when neither remains, so a
      // page without matching headings yields an empty list.
      val nextTagPos = when {
        tag3Pos == -1 -> if (tag4Pos == -1) break else tag4Pos
        tag4Pos == -1 -> tag3Pos
        else -> min(tag3Pos, tag4Pos)
      }

      // Both tags have the same length, so this offset works for either heading level.
      val versionStart = nextTagPos + tag3.length
      val versionEnd = html.indexOf("\"", versionStart).takeIf { it != -1 } ?: break
      // html[nextTagPos + 2] is the heading's level digit, so the matching closing tag is found
      // and its 5 characters are skipped; the section ends at the next line starting with "<h" or
      // at the end of the page.
      val sectionStart = html.indexOf("</h${html[nextTagPos + 2]}>", versionEnd).let { if (it == -1) nextTagPos else it + 5 }
      val sectionStartEnd = html.indexOf("\n<h", versionEnd).let { if (it != -1) it else html.length }
      // Anchor versions use dashes, so "auth_v22-1-0" yields 22.1.0.
      val version = Version.parse(html.substring(versionStart, versionEnd).replace("-", "."))

      if (version in from..to) {
        val sectionHtml = html.substring(sectionStart, sectionStartEnd)
          .replace("<li><p>", "<li>")
          .replace("</p></li>", "</li>")
          .let {
            val sb = StringBuilder()
            var richContent = false
            // An excluded line hides itself and every line after it until a non-excluded line
            // trimmed to begin with <li, <ul, </ul or <p>, which is kept.
            for (line in it.lines()) {
              if (richContent && !shouldExclude(line)) {
                val trimmed = line.trim()
                if (trimmed.startsWith("<li") || trimmed.startsWith("<ul") || trimmed.startsWith("</ul") || trimmed.startsWith("<p>")) {
                  richContent = false
                }
                else {
                  continue
                }
              }
              else if (shouldExclude(line)) {
                richContent = true
                continue
              }

              sb.append(line)
              sb.append("\n")
            }

            sb.toString()
          }
        val markdown = ReleaseNotesUtils.stripMarkdownJunk(ReleaseNotesUtils.convertToMarkdown(sectionHtml))

        if (markdown.isNotBlank()) {
          releaseNotes.add(ReleaseNotes(version, markdown))
        }
      }

      // Scanning resumes at the section end, past the heading just handled.
      pos = sectionStartEnd
    }

    return releaseNotes
  }

  /**
   * Retrieves the raw HTML of the Firebase release notes page.
   */
  private fun getReleaseNotesHtmlPage(
    contentProvider: ReleaseNotesContentProvider
  ): String {
    val releaseNotes = contentProvider.getReleaseNotes(URL(url))
    // A missing page becomes an empty string, which contains no headings.
    return releaseNotes?.content ?: ""
  }

  private fun shouldExclude(line: String): Boolean =
    line.contains("<span class=\"release-fixed\">") ||
    line.startsWith("<p>The Kotlin extensions library transitively includes")
}
