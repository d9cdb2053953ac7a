package org.melrator.core.dependencies

/**
 * A Maven version, ordered the way Maven orders them: numbers numerically, qualifiers by their
 * rank (alpha < beta < milestone < rc < snapshot < release < sp) and other words alphabetically
 * after them. "1.0" equals "1.0.0"; "1.0-rc1" comes before "1.0".
 */
class MavenVersion(val value: String) : Comparable<MavenVersion> {
  private val items: List<Any> = parse(value.lowercase())

  override fun compareTo(other: MavenVersion): Int {
    val n = maxOf(items.size, other.items.size)
    for (i in 0 until n) {
      val c = compareItem(items.getOrNull(i), other.items.getOrNull(i))
      if (c != 0) return c
    }
    return 0
  }

  override fun equals(other: Any?) = other is MavenVersion && compareTo(other) == 0

  override fun hashCode() = trimmed().hashCode()

  override fun toString() = value

  private fun trimmed() = items.dropLastWhile { it == 0L || it == "" }

  companion object {
    private val QUALIFIERS = listOf("alpha", "beta", "milestone", "rc", "snapshot", "", "sp")
    private val ALIASES = mapOf("a" to "alpha", "b" to "beta", "m" to "milestone", "cr" to "rc", "ga" to "", "final" to "", "release" to "")

    private fun parse(v: String): List<Any> =
      Regex("\\d+|[a-z]+").findAll(v).map { m -> m.value.toLongOrNull() ?: (ALIASES[m.value] ?: m.value) }.toList()

    private fun rank(q: String): String = QUALIFIERS.indexOf(q).let { if (it >= 0) "$it" else "${QUALIFIERS.size}-$q" }

    private fun compareItem(a: Any?, b: Any?): Int =
      when {
        a == null && b == null -> 0
        a == null -> -compareItem(b, null)
        a is Long && b == null -> if (a == 0L) 0 else 1
        a is String && b == null -> rank(a).compareTo(rank(""))
        a is Long && b is Long -> a.compareTo(b)
        a is Long -> 1 // a number is newer than a qualifier
        b is Long -> -1
        else -> rank(a as String).compareTo(rank(b as String))
      }

    /** Whether [version] lies in a Maven range such as "[1.0,2.0)" or "[1.5,)"; a plain version matches itself. */
    fun inRange(range: String, version: String): Boolean {
      val r = range.trim()
      if (!(r.startsWith("[") || r.startsWith("("))) return MavenVersion(r) == MavenVersion(version)
      val lowIncl = r.startsWith("[")
      val highIncl = r.endsWith("]")
      val body = r.substring(1, r.length - 1)
      val v = MavenVersion(version)
      if (!body.contains(',')) return v == MavenVersion(body)
      val (low, high) = body.split(',', limit = 2).map { it.trim() }
      if (low.isNotEmpty()) {
        val c = v.compareTo(MavenVersion(low))
        if (c < 0 || (c == 0 && !lowIncl)) return false
      }
      if (high.isNotEmpty()) {
        val c = v.compareTo(MavenVersion(high))
        if (c > 0 || (c == 0 && !highIncl)) return false
      }
      return true
    }
  }
}
