package com.android.studio.ml.releasenotes

/**
 * Represents a query to retrieve version-specific release notes for a single library.
 *
 * @property library The [MavenLibrary] for which to fetch release notes, including its current version.
 * @property targetVersion This field defines the version of the library to which the dependency will
 * be upgraded.
 */
data class ReleaseNotesQuery(
    val library: MavenLibrary,
    val targetVersion: String
)
