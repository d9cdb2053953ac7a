package org.melrator.core.dependencies.model

/**
 * A Maven repository: an http(s) or file URL. [groups] limits it to those group prefixes; empty
 * means any group.
 */
data class MavenRepository(val url: String, val groups: List<String> = emptyList()) {
  val isLocal: Boolean get() = url.startsWith("file:")

  fun containsGroup(groupId: String): Boolean =
    groups.isEmpty() || groups.any { groupId == it || groupId.startsWith("$it.") }

  companion object {
    /** Maven Central and Google's repository. */
    val defaultRepositories = listOf(
      MavenRepository("https://repo.maven.apache.org/maven2/"),
      MavenRepository("https://dl.google.com/dl/android/maven2/"),
    )

    /** Repository settings (name to an http(s) or file URL, or a folder below [projectRoot]). */
    fun parseEntries(entries: Collection<Map.Entry<String, String>>, projectRoot: java.io.File): List<MavenRepository> =
      entries.map { (_, location) ->
        if (Regex("^(https?|file):.*").matches(location)) MavenRepository(location)
        else MavenRepository(java.io.File(projectRoot, location).absoluteFile.toURI().toString())
      }
  }
}
