// Stand-in for the platform's fleet.util.enumSetOf: an EnumSet of the given values.
package fleet.util

import java.util.EnumSet

inline fun <reified E : Enum<E>> enumSetOf(vararg values: E): EnumSet<E> =
  EnumSet.noneOf(E::class.java).apply { addAll(values) }
