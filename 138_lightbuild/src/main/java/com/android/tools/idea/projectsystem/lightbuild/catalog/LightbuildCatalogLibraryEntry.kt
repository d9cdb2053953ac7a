package com.android.tools.idea.projectsystem.lightbuild.catalog

/** A single library entry in the catalog. */
data class LightbuildCatalogLibraryEntry(
  val alias: String,
  val group: String?,
  val name: String,
  val versionAnchor: String?,
) {
  /**
   * A null group yields just the name; group "g" and name "n" yield "g:n".
   */
  fun getModule(): String = if (group != null) "$group:$name" else name

  /** Serializes this library entry as an inline YAML flow mapping: `{ module: "group:name", version: *anchor }` */
  fun toInlineFlowMapping(): String = buildString {
    append("{ ")
    append("module: \"${getModule()}\"")
    // Without an anchor, the version key is left out entirely.
    if (versionAnchor != null) {
      append(", version: *$versionAnchor")
    }
    append(" }")
  }
}
