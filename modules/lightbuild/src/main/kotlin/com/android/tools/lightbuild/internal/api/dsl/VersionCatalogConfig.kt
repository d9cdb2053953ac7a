package com.android.tools.lightbuild.internal.api.dsl

import kotlinx.serialization.Serializable

/**
 * `libs.catalog.yaml`: named versions and library aliases. A module names a library as
 * `libs.<alias>`.
 */
@Serializable
data class VersionCatalogConfig(
  val versions: Map<String, String> = emptyMap(),
  val libraries: Map<String, CatalogLibrary> = emptyMap(),
) {
  @Serializable
  data class CatalogLibrary(val group: String, val name: String, val version: String? = null)

  /** "group:name[:version]" of [alias], or null when the catalog does not have it. */
  fun coordinateOf(alias: String): String? =
    libraries[alias]?.let { lib -> listOfNotNull(lib.group, lib.name, lib.version?.let { versions[it] ?: it }).joinToString(":") }
}
