/*
 * Models one library upgrade from fromVersion to toVersion, belonging to an UpgradedLibraryGroup.
 * Release notes are fetched once through ReleaseNotesExtractor and cached. Instances can be linked
 * into a doubly linked chain with append. getDependencies compares a GoogleMavenRepository's
 * dependency lists for the two versions. Equality, hashing and ordering all use the normalized
 * artifact, and ordering also ranks special names and BOMs first.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.ide.common.gradle.Dependency
import com.android.ide.common.gradle.Version
import com.android.ide.common.repository.GoogleMavenRepository
import com.android.studio.ml.releasenotes.MavenLibrary
import com.android.studio.ml.releasenotes.ReleaseNotes
import com.android.studio.ml.releasenotes.ReleaseNotesExtractor
import com.android.studio.ml.releasenotes.ReleaseNotesQuery
import com.intellij.openapi.project.Project

class UpgradedLibrary(
  val libraryGroup: UpgradedLibraryGroup,
  artifact: String,
  var fromVersion: String,
  var toVersion: String,
  private var releaseNotes: List<ReleaseNotes>? = null,
) :
  Comparable<UpgradedLibrary> {
  /**
   * For names ending in ".gradle.plugin", only the text before the first colon is kept, so
   * "foo:foo.gradle.plugin" is stored as "foo", while a colon-free "foo.gradle.plugin" stays
   * unchanged.
   */
  val artifact = if (artifact.endsWith(".gradle.plugin")) {
      artifact.substringBefore(":")
    } else {
      artifact
    }
  val indirectDependencies: MutableMap<String, UpgradedLibrary> = mutableMapOf()

  /** Next library in the chain */
  var next: UpgradedLibrary? = null

  /** Previous library in the chain */
  var prev: UpgradedLibrary? = null

  fun getReleaseNotesAsString(project: Project): String =
    getReleaseNotes(project).joinToString("\n") { it.text }

  /**
   * A null field means the notes were never fetched; an empty result is also stored, so the
   * extractor is queried at most once per instance. An artifact without a colon yields no notes.
   */
  fun getReleaseNotes(project: Project): List<ReleaseNotes> {
    if (this.releaseNotes != null) {
      return this.releaseNotes!!
    }

    val releaseNotes = if (artifact.contains(':')) {
      val extractor = ReleaseNotesExtractor.getInstance(project)
      val artifact = MavenLibrary(groupId(), artifactId(), Version.parse(fromVersion))
      val query = ReleaseNotesQuery(artifact, toVersion)
      val notes = extractor.getReleaseNotes(query)
      notes?.map { ReleaseNotes(it.version, it.text ) } ?: emptyList()
    } else {
      emptyList()
    }
    this.releaseNotes = releaseNotes
    return releaseNotes
  }

  /**
   * Walks from this node to the tail, returning early if an equal library (same artifact and
   * versions) is already in the chain; otherwise links the library after the tail.
   */
  fun append(library: UpgradedLibrary) {
    var curr = this
    while (curr.next != null) {
      if (curr == library) {
        return
      }
      curr = curr.next ?: break
    }
    if (curr == library) {
      return
    }

    library.prev = curr
    curr.next = library
  }

  fun groupId() = artifact.substringBefore(':')

  fun artifactId() = artifact.substringAfter(':')

  val isBom: Boolean
    get() = artifact.endsWith("-bom")

  /**
   * For each "group:name" key that the toVersion artifact depends on, returns a pair of
   * (dependency at fromVersion, dependency at toVersion) when they differ; the first element is
   * null for a newly added dependency. Dependencies present only at fromVersion are not reported.
   * Unknown groups give an empty list.
   */
  fun getDependencies(
    repository: GoogleMavenRepository,
    requiredScope: String,
  ): List<Pair<Dependency?, Dependency>> {
    val groupId = groupId()
    if (!repository.hasGroupId(groupId)) {
      return emptyList()
    }
    val artifactId = artifactId()
    // The indirect dependencies of either the old or the new artifact may have been updated.
    if (repository.hasGroupId(groupId)) {
      val old = repository
        .findDependencies(
          groupId,
          artifactId,
          Version.parse(fromVersion),
          requiredScope
        )
        .associateBy { "${it.group}:${it.name}" }
      val new = repository
        .findDependencies(
          groupId,
          artifactId,
          Version.parse(toVersion),
          requiredScope
        )
        .associateBy { "${it.group}:${it.name}" }

      if (old.isNotEmpty() || new.isNotEmpty()) {
        val list = mutableListOf<Pair<Dependency?, Dependency>>()
        new.forEach { (coordinate, newDependency) ->
          val existing = old[coordinate]
          if (existing != newDependency) {
            list.add(Pair(existing, newDependency))
          }
        }
        return list
      }
    }
    return emptyList()
  }

  /**
   * An AGP artifact is shown as "Android Gradle Plugin (AGP)" only when it is the group's sole AGP
   * artifact; a name of the form "x:x.gradle.plugin" is shown as "x".
   */
  override fun toString(): String {
    // Use the libraryGroup to look up the number of libraries
    if (UpgradedLibraryManager.isAgpArtifact(artifact) &&
      libraryGroup.libraries.count { UpgradedLibraryManager.isAgpArtifact(it.artifact) } == 1
    ) {
      return "Android Gradle Plugin (AGP)"
    }
    return if (artifact.endsWith(".gradle.plugin")) {
      if (artifact.contains(":")) {
        val rest = artifact.substringBefore(":")
        if (artifact == "$rest:$rest.gradle.plugin") {
          rest
        } else {
          artifact
        }
      } else {
        artifact
      }
    } else {
      artifact
    }
  }

  /**
   * Only the artifact and the two version strings count, so the group, notes and chain links are
   * ignored, consistent with hashCode.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as UpgradedLibrary

    if (artifact != other.artifact) return false
    if (fromVersion != other.fromVersion) return false
    if (toVersion != other.toVersion) return false

    return true
  }

  override fun hashCode(): Int {
    var result = artifact.hashCode()
    result = 31 * result + fromVersion.hashCode()
    result = 31 * result + toVersion.hashCode()
    return result
  }

  /**
   * Sorts by nameRank, then by artifact name, then by parsed fromVersion; for example, "a-bom"
   * (rank 3) sorts before "a" (rank 4) regardless of version.
   */
  override fun compareTo(other: UpgradedLibrary): Int {
    val nameRank1 = nameRank(this)
    val nameRank2 = nameRank(other)
    val nameDelta = nameRank1 - nameRank2

    return if (nameDelta != 0) {
      nameDelta
    } else {
      val artifactDelta = artifact.compareTo(other.artifact)
      if (artifactDelta != 0) {
        artifactDelta
      } else {
        Version.parse(fromVersion).compareTo(Version.parse(other.fromVersion))
      }
    }
  }

  private fun nameRank(library: UpgradedLibrary): Int {
    return when (library.artifact) {
      "compileSdkVersion" -> 0
      "Android Gradle Plugin (AGP)" -> 1
      "Gradle Wrapper" -> 2
      else -> if (library.isBom) 3 else 4
    }
  }
}
