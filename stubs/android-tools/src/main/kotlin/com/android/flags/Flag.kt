// Stand-in for the Android tools' com.android.flags.Flag: a named setting with a default, overridden by the system
// property studio.flags.<id>.
package com.android.flags

class Flag<T>(val id: String, private val defaultValue: T, private val parse: (String) -> T) {
  fun get(): T = System.getProperty("studio.flags.$id")?.let(parse) ?: defaultValue

  companion object {
    fun ofBoolean(id: String, defaultValue: Boolean) = Flag(id, defaultValue) { it.toBoolean() }

    fun ofLong(id: String, defaultValue: Long) = Flag(id, defaultValue) { it.toLong() }

    fun ofString(id: String, defaultValue: String) = Flag(id, defaultValue) { it }

    inline fun <reified E : Enum<E>> ofEnum(id: String, defaultValue: E) = Flag(id, defaultValue) { enumValueOf<E>(it) }
  }
}
