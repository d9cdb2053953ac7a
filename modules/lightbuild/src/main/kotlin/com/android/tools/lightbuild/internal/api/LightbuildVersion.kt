package com.android.tools.lightbuild.internal.api

/**
 * A Lightbuild version, "major.minor.patch" with an optional pre-release part ("0.0.20-alpha03"). Versions order by
 * their numbers, then a pre-release before its release, pre-releases by their text's letters and number
 * ("alpha02" < "alpha10" < "beta01" < "rc01").
 */
data class LightbuildVersion(val major: Int, val minor: Int, val patch: Int, val preRelease: String? = null) : Comparable<LightbuildVersion> {
  override fun compareTo(other: LightbuildVersion): Int =
    compareValuesBy(this, other, { it.major }, { it.minor }, { it.patch }).takeIf { it != 0 }
      ?: when {
        preRelease == other.preRelease -> 0
        preRelease == null -> 1
        other.preRelease == null -> -1
        else -> compareValuesBy(split(preRelease), split(other.preRelease), { it.first }, { it.second })
      }

  override fun toString() = "$major.$minor.$patch" + preRelease?.let { "-$it" }.orEmpty()

  companion object {
    /** The version whose YAML schemas the IDE holds as its own. */
    @JvmField val CURRENT = LightbuildVersion(1, 0, 0)

    private val FORM = Regex("""(\d+)\.(\d+)\.(\d+)(?:-([A-Za-z]+\d*))?""")

    private fun split(preRelease: String) = preRelease.takeWhile { it.isLetter() } to (preRelease.dropWhile { it.isLetter() }.toIntOrNull() ?: 0)

    /** The version [text] names; throws [IllegalArgumentException] on another form. */
    @JvmStatic
    fun parse(text: String): LightbuildVersion {
      val match = FORM.matchEntire(text.trim()) ?: throw IllegalArgumentException("Not a Lightbuild version: '$text'")
      val (major, minor, patch, preRelease) = match.destructured
      return LightbuildVersion(major.toInt(), minor.toInt(), patch.toInt(), preRelease.ifEmpty { null })
    }
  }
}
