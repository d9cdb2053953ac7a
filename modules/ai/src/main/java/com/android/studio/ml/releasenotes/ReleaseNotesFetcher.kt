package com.android.studio.ml.releasenotes

import java.net.URL

/** Reads the release notes of one family of libraries (Jetpack, Firebase, AGP, GitHub projects). */
interface ReleaseNotesFetcher {
  /** Whether [library]'s notes are published where this fetcher reads. */
  fun canHandle(library: MavenLibrary): Boolean

  /** Where the notes of the query's library are published. */
  fun getReleaseNotesUrl(query: ReleaseNotesQuery): URL?

  /** The notes of the versions after the query's library version up to its target version, read through [contentProvider]. */
  fun fetch(request: ReleaseNotesQuery, contentProvider: ReleaseNotesContentProvider): List<ReleaseNotes>?
}
