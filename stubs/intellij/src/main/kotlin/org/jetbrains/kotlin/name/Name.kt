// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.name.Name: a simple name.
package org.jetbrains.kotlin.name

data class Name(private val name: String) {
  fun asString(): String = name

  override fun toString() = name

  companion object {
    @JvmStatic
    fun identifier(name: String) = Name(name)
  }
}
