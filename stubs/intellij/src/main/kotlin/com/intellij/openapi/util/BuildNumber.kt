// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.BuildNumber: a build number such as AI-243.22562.218.2431.
package com.intellij.openapi.util

class BuildNumber(val productCode: String, vararg components: Int) : Comparable<BuildNumber> {
  val components: IntArray = components.copyOf()

  /** The first component, the platform's major version. */
  val baselineVersion: Int get() = components.firstOrNull() ?: 0

  override fun compareTo(other: BuildNumber): Int {
    for (i in 0 until maxOf(components.size, other.components.size)) {
      val c = (components.getOrNull(i) ?: 0).compareTo(other.components.getOrNull(i) ?: 0)
      if (c != 0) return c
    }
    return 0
  }

  override fun equals(other: Any?) = other is BuildNumber && productCode == other.productCode && components.contentEquals(other.components)

  override fun hashCode() = 31 * productCode.hashCode() + components.contentHashCode()

  override fun toString() = (if (productCode.isEmpty()) "" else "$productCode-") + components.joinToString(".")

  companion object {
    /** Reads "AI-243.1.2" or "243.1.2"; null when a component is not a number. */
    @JvmStatic
    fun fromString(text: String): BuildNumber? {
      val code = text.substringBefore('-', "")
      val numbers = text.substringAfter('-').split('.').map { it.toIntOrNull() ?: return null }
      return BuildNumber(code, *numbers.toIntArray())
    }
  }
}
