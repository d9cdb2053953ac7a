// Stand-in for the Android tools' com.android.ide.common.gradle.Version: a version number ordered as Gradle orders
// versions: parts split at '.', '-', '_', '+' and between digits and letters; numbers compare as numbers and above
// words; among words "dev" is lowest, then other words (alpha, beta, ...) alphabetically, then "rc", "snapshot",
// "final", "ga", "release", "sp"; when one version ends first, the longer one is higher if its next part is a number.
package com.android.ide.common.gradle

class Version private constructor(private val text: String, private val parts: List<Any>) : Comparable<Version> {
  /** A pre-release: a word part other than the release words. */
  val isPreview: Boolean
    get() = parts.any { it is String && it.lowercase() !in RELEASE_WORDS }

  val isSnapshot: Boolean
    get() = parts.lastOrNull().let { it is String && it.equals("snapshot", ignoreCase = true) }

  val major: Int? get() = numberAt(0)
  val minor: Int? get() = numberAt(1)
  val micro: Int? get() = numberAt(2)

  private fun numberAt(index: Int): Int? = parts.takeWhile { it is Int }.getOrNull(index) as Int?

  override fun compareTo(other: Version): Int {
    for (i in 0 until maxOf(parts.size, other.parts.size)) {
      val a = parts.getOrNull(i)
      val b = other.parts.getOrNull(i)
      when {
        a == null -> return if (b is Int) -1 else 1
        b == null -> return if (a is Int) 1 else -1
        a is Int && b is Int -> if (a != b) return a.compareTo(b)
        a is Int -> return 1
        b is Int -> return -1
        else -> {
          val order = compareValuesBy(a as String, b as String, { rank(it) }, { it.lowercase() })
          if (order != 0) return order
        }
      }
    }
    return 0
  }

  override fun equals(other: Any?) = other is Version && compareTo(other) == 0

  override fun hashCode() = parts.map { if (it is String) it.lowercase() else it }.hashCode()

  override fun toString() = text

  companion object {
    private val RELEASE_WORDS = setOf("final", "ga", "release", "sp")
    private val PART = Regex("\\d+|[A-Za-z]+")

    private fun rank(word: String) = when (word.lowercase()) {
      "dev" -> 0
      "rc" -> 2
      "snapshot" -> 3
      "final", "ga", "release" -> 4
      "sp" -> 5
      else -> 1
    }

    @JvmStatic
    fun parse(text: String): Version =
      Version(text, PART.findAll(text).map { it.value.toIntOrNull() ?: it.value }.toList())
  }
}
