package com.android.tools.asfp.soong

import java.nio.file.Path

/**
 * Throws on an empty set; the element taken follows the set's iteration order.
 */
fun <T> MutableSet<T>.pop() = first().also(::remove)

/** Returns the deepest relative path that is a prefix of every path in the set. */
fun Set<Path>.lowestCommonAncestor(): Path {
  if (isEmpty()) throw IllegalArgumentException("Set of paths must not be empty")
  if (any { it.isAbsolute }) throw IllegalArgumentException("All paths must be relative")

  val candidatePath = first()
  var candidate: Path = Path.of("")
  var previous: Path = candidate
  for (i in 0 until candidatePath.nameCount) {
    candidate = candidate.resolve(candidatePath.getName(i))
    // {a/b/c, a/b/d} yields a/b; {a, b} yields the empty path.
    if (!all { it.startsWith(candidate) }) {
      return previous
    }
    previous = candidate
  }
  return candidate
}
