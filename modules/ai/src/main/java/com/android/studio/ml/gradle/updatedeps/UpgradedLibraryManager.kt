package com.android.studio.ml.gradle.updatedeps

/** The upgrades an analysis found, in groups, and what the user chose. */
class UpgradedLibraryManager {
  val groups: MutableList<UpgradedLibraryGroup> = mutableListOf()

  /** Upgrades that follow from the chosen ones (their dependencies), by artifact. */
  val indirectDependencies: MutableMap<String, UpgradedLibrary> = mutableMapOf()

  /** Whether the user asked to move the upgraded dependencies to the version catalog. */
  var migrateToCatalog: Boolean = false

  /** The libraries of the groups the user includes. */
  fun getIncludedLibraries(): List<UpgradedLibrary> = groups.filter { it.included }.flatMap { it.libraries }

  fun isEmpty(): Boolean = groups.isEmpty()

  companion object {
    /** Whether [artifact] is the Android Gradle plug-in (its Maven artifact or one of its plug-in ids). */
    fun isAgpArtifact(artifact: String): Boolean =
      artifact == "com.android.tools.build:gradle" || artifact.substringBefore(':') in AGP_PLUGIN_IDS

    private val AGP_PLUGIN_IDS = setOf("com.android.application", "com.android.library", "com.android.test", "com.android.dynamic-feature")
  }
}
