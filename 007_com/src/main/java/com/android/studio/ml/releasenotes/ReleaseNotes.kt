package com.android.studio.ml.releasenotes

import com.android.ide.common.gradle.Version

/**
 * Represents release notes for a specific version of a library.
 *
 * This data class encapsulates the version information and the human-readable text
 * of the release notes. It is comparable, allowing release notes to be sorted by
 * version, with newer versions appearing first.
 *
 * @property version The version of the release.
 * @property text The content of the release notes.
 */
data class ReleaseNotes(val version: Version, val text: String) : Comparable<ReleaseNotes> {
  /**
   * Negated so a sort puts newer versions first: sorting releases 1.0 and 2.0 gives 2.0 before
   * 1.0.
   */
  override fun compareTo(other: ReleaseNotes) = -version.compareTo(other.version)

  override fun toString(): String = "ReleaseNotes(version='$version', text='$text')"
}
