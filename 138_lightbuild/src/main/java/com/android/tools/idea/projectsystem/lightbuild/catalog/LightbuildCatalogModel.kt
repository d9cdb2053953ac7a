package com.android.tools.idea.projectsystem.lightbuild.catalog

/**
 * Represents a generated Lightbuild Version Catalog.
 */
data class LightbuildCatalogModel(
  val versions: List<Pair<String, String>>, // Ordered list of anchor -> version
  val libraries: List<LightbuildCatalogLibraryEntry> // Ordered list of libraries
) {
  /**
   * Serializes the catalog model into the Lightbuild YAML format.
   */
  fun serialize(): String = buildString {
    // An empty version list omits the section and its blank line.
    if (versions.isNotEmpty()) {
      appendLine("versions:")
      // Versions come first because each `&anchor` must be defined before libraries refer to it
      // with `*anchor`.
      versions.forEach { (anchor, version) ->
        appendLine("  - &$anchor \"$version\"")
      }
      appendLine()
    }

    // This header is always written, even when there are no libraries.
    appendLine("libraries:")
    libraries.forEach { entry ->
      appendLine("  ${entry.alias}: ${entry.toInlineFlowMapping()}")
    }
  }
}
