/*
 * Builds AGP release notes for an upgrade by picking every stable x.y.0 version between the
 * project's current version and the target. For each of those versions it fetches one
 * documentation page through the content provider and turns that page's article body into
 * markdown. fetch narrows the versions through getVersions, which is open so it can be overridden,
 * then hands them to the private getAgpReleaseNotes. That method uses the newest version to decide
 * which URL each version loads. Page HTML passes through removeCodePre before markdown conversion,
 * and the companion's isAgpArtifact decides which libraries this fetcher accepts.
 */
package com.android.studio.ml.releasenotes.fetchers

import com.android.ide.common.gradle.Version
import com.android.studio.ml.releasenotes.MavenLibrary
import com.android.studio.ml.releasenotes.ReleaseNotes
import com.android.studio.ml.releasenotes.ReleaseNotesContentProvider
import com.android.studio.ml.releasenotes.ReleaseNotesFetcher
import com.android.studio.ml.releasenotes.ReleaseNotesQuery
import com.android.studio.ml.releasenotes.ReleaseNotesUtils
import com.android.tools.lint.checks.GradleDetector
import com.intellij.openapi.application.PathManager
import java.net.URL
import java.nio.file.Paths
import org.jetbrains.annotations.VisibleForTesting

open class AgpReleaseNotesFetcher : ReleaseNotesFetcher {
  override fun canHandle(library: MavenLibrary): Boolean {
    // Joins group and artifact as "group:artifact", the form isAgpArtifact matches, e.g.
    // "com.android.tools.build:gradle".
    return isAgpArtifact("${library.group}:${library.artifact}")
  }

  /**
   * No single URL is reported, because the page loaded differs per version in
   * getReleaseNotesHtmlPage.
   */
  override fun getReleaseNotesUrl(query: ReleaseNotesQuery): URL? =
    null

  override fun fetch(request: ReleaseNotesQuery, contentProvider: ReleaseNotesContentProvider): List<ReleaseNotes>? {
    val newVersion = request.targetVersion
    val oldVersion = request.library.version
    val from = oldVersion
    val to = Version.parse(newVersion)
    // Keeps only non-preview, non-snapshot x.y.0 releases in the inclusive range; upgrading 8.1.0
    // to 8.3.2 keeps 8.1.0, 8.2.0 and 8.3.0 when the repository lists them.
    val stableVersions = getVersions(
      "com.android.tools.build", "gradle"
    ) { version ->
      !version.isPreview && !version.isSnapshot && version.micro == 0 && version >= from && version <= to
    }

    return getAgpReleaseNotes(stableVersions, contentProvider)
  }

  protected open fun getVersions(
    groupId: String,
    artifactId: String,
    predicate: (Version) -> Boolean,
  ): Collection<Version> {
    // Versions come from a VersionRepository kept in an "agent-agp-versions" folder under the IDE
    // system path, and mkdirs creates that folder before the repository is built.
    val cacheFolder = Paths.get(PathManager.getSystemPath(), "agent-agp-versions")
    cacheFolder.toFile().mkdirs()
    val repository = VersionRepository(cacheFolder)
    val versions = repository.getVersions(groupId, artifactId)

    return versions.filter(predicate)
  }

  /**
   * Retrieves the release notes of all the given stable AGP versions. If no stable
   * versions were given, returns null.
   */
  private fun getAgpReleaseNotes(
    stableVersions: Collection<Version>,
    contentProvider: ReleaseNotesContentProvider,
  ): List<ReleaseNotes>? {
    // The newest version is compared against each entry below, so only that version loads the main
    // release notes page.
    val lastStable = stableVersions.maxOrNull() ?: return null

    val releaseNotes = mutableListOf<ReleaseNotes>()
    for (stableVersion in stableVersions) {
      val page = getReleaseNotesHtmlPage(stableVersion == lastStable, stableVersion, contentProvider)

      // Versions whose page the provider does not return are skipped, so the result can cover
      // fewer versions than were passed in.
      if (page != null) {
        releaseNotes.addAll(getAgpReleaseNotes(stableVersion, page.content))
      }
    }
    return releaseNotes
  }

  /**
   * Extracts the relevant development notes section from the developer.android.com documentation page and converts it to
   * markdown.
   */
  @VisibleForTesting
  internal fun getAgpReleaseNotes(version: Version, html: String): List<ReleaseNotes> {
    // Missing markers fall back to the whole page: with no article-body div the start is 0, and
    // with no footer the end is html.length.
    val start = html.indexOf("<div class=\"devsite-article-body", 0).let { if (it == -1) 0 else it }
    val end = html.indexOf("<devsite-content-footer", 0).let { if (it == -1) html.length else it }
    // Code tags directly inside pre blocks are removed before the HTML is converted to markdown.
    val devnotesHtml = removeCodePre(html.substring(start, end))
    val markdown = ReleaseNotesUtils.stripMarkdownJunk(ReleaseNotesUtils.convertToMarkdown(devnotesHtml))

    return if (markdown.isNotBlank()) {
      listOf(ReleaseNotes(version, markdown))
    }
    else {
      emptyList()
    }
  }

  /**
   * Removes the <code> tags directly inside <pre[^>]*> elements, keeping their contents.
   */
  private fun removeCodePre(html: String): String {
    val sb = StringBuilder()
    var offset = 0

    while (true) {
      // Each pass handles one "<pre" element, and offset marks how much of html has already been
      // copied to sb; the tail from offset is appended after the loop.
      val newOffset = html.indexOf("<pre", offset).takeIf { it != -1 } ?: break
      val preEndElementTagPos = html.indexOf('>', newOffset).takeIf { it != -1 } ?: break

      // Only a <code> that starts right after the pre's '>' is unwrapped, e.g. <pre
      // class="k"><code class="x">a</code></pre> becomes <pre class="k">a</pre>; any other pre is
      // passed over unchanged.
      if (html.startsWith("><code", preEndElementTagPos)) {
        val codeEndElementTagPos = html.indexOf('>', preEndElementTagPos + 1).takeIf { it != -1 } ?: break

        sb.append(html.substring(offset, preEndElementTagPos + 1))
        offset = preEndElementTagPos + 1
        // If no "</code></pre>" follows, the loop stops with offset just after the pre tag, so the
        // code tag and everything after it are copied verbatim.
        val endTag = html.indexOf("</code></pre>", codeEndElementTagPos).takeIf { it != -1 } ?: break

        sb.append(html.substring(codeEndElementTagPos + 1, endTag))
        // Resuming at "</pre" drops the "</code>" before it, and the pre closing tag is copied
        // with the next chunk.
        offset = html.indexOf("</pre", endTag)
      }
      else {
        offset = preEndElementTagPos + 1
      }
    }

    sb.append(html.substring(offset))
    return sb.toString()
  }

  /**
   * Retrieves the release notes page for the specified version.
   * For the latest version (isLastStable), it fetches the main release notes page.
   * For other versions, it fetches the specific page for that version's milestone (e.g. 7.0.0, 8.0.0).
   */
  private fun getReleaseNotesHtmlPage(
    isLastStable: Boolean,
    version: Version,
    contentProvider: ReleaseNotesContentProvider
  ): ReleaseNotesContentProvider.ReleaseNotesContent? {
    return if (isLastStable) {
      contentProvider.getReleaseNotes(URL("https://developer.android.com/build/releases/gradle-plugin"))
    } else {
      // Older versions load the page for their minor line, e.g. 8.2.0 loads
      // agp-8-2-0-release-notes.
      val url = "https://developer.android.com/build/releases/past-releases/agp-${version.major}-${version.minor}-0-release-notes/index.html"
      contentProvider.getReleaseNotes(URL(url))
    }
  }

  companion object {
    fun isAgpArtifact(artifactId: String): Boolean {
      if (artifactId.endsWith(".gradle.plugin") && artifactId.contains(":")) {
        // Convert "com.android.application:com.android.application.gradle.plugin" to "com.android.application"
        return isAgpArtifact(artifactId.substringBefore(":"))
      }
      // Otherwise the string must be one of GradleDetector's plugin IDs, one of a few fixed IDs,
      // or the AGP Maven coordinate.
      return artifactId in GradleDetector.ALL_PLUGIN_IDS ||  // Specified plugin ID
             artifactId == "android-library" ||
             artifactId == "android" ||
             artifactId == "com.android.tools.build:gradle" ||
             artifactId == "com.android.instant-app" ||
             artifactId == "com.android.feature"
    }
  }
}
