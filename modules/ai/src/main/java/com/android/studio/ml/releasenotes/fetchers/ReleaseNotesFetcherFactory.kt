package com.android.studio.ml.releasenotes.fetchers

import com.android.studio.ml.releasenotes.MavenLibrary
import com.android.studio.ml.releasenotes.ReleaseNotesExtractorImpl
import com.android.studio.ml.releasenotes.ReleaseNotesFetcher

/** Picks the fetcher of a library's release notes, as the extractor does. */
object ReleaseNotesFetcherFactory {
  /** The first fetcher that handles [library]; none for BOMs, the Gradle wrapper, Kotlin's and the build tools' libraries. */
  fun create(library: MavenLibrary): ReleaseNotesFetcher? {
    if (library.artifact.endsWith("-bom") || library.artifact == ReleaseNotesExtractorImpl.GRADLE_WRAPPER_NAME ||
      library.group.startsWith("kotlin.") || library.group.startsWith("com.android.tools.build")) return null
    return listOf(JetpackReleaseNotesFetcher(), FirebaseReleaseNotesFetcher(), AgpReleaseNotesFetcher(), GithubChangeLogFetcher())
      .firstOrNull { it.canHandle(library) }
  }
}
