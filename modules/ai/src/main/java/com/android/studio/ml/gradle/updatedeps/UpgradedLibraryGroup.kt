package com.android.studio.ml.gradle.updatedeps

/** Libraries that are upgraded together (one group id), and whether the user includes them in the upgrade. */
class UpgradedLibraryGroup(var included: Boolean = true) : Comparable<UpgradedLibraryGroup> {
  val libraries: MutableList<UpgradedLibrary> = mutableListOf()

  /** In the order of the groups' first libraries. */
  override fun compareTo(other: UpgradedLibraryGroup): Int = libraries.first().compareTo(other.libraries.first())
}
