// Stand-in for com.android.repository.Revision: a package version such as 21.4.7075529.
package com.android.repository

data class Revision(val major: Int, val minor: Int = 0, val micro: Int = 0) : Comparable<Revision> {
  override fun compareTo(other: Revision) = compareValuesBy(this, other, { it.major }, { it.minor }, { it.micro })

  override fun toString() = "$major.$minor.$micro"

  companion object {
    /** Reads "major[.minor[.micro]]"; throws NumberFormatException otherwise. */
    @JvmStatic
    fun parseRevision(text: String): Revision {
      val parts = text.trim().split('.').map { it.trim().toInt() }
      return Revision(parts[0], parts.getOrElse(1) { 0 }, parts.getOrElse(2) { 0 })
    }
  }
}
