// Stand-in for sdklib's AndroidApiLevel: an API level "major" or "major.minor" (ro.build.version.sdk_full).
package com.android.sdklib

data class AndroidApiLevel(val majorVersion: Int, val minorVersion: Int = 0) : Comparable<AndroidApiLevel> {
  override fun compareTo(other: AndroidApiLevel) = compareValuesBy(this, other, { it.majorVersion }, { it.minorVersion })

  override fun toString() = if (minorVersion == 0) "$majorVersion" else "$majorVersion.$minorVersion"

  companion object {
    /** "35" or "36.1"; null for anything else. */
    fun fromString(value: String): AndroidApiLevel? {
      val parts = value.trim().split(".")
      val major = parts[0].toIntOrNull() ?: return null
      val minor = if (parts.size == 2) parts[1].toIntOrNull() ?: return null else if (parts.size == 1) 0 else return null
      return AndroidApiLevel(major, minor)
    }
  }
}
