package com.android.tools.ndk.jni.utils

/** Gives names that differ from the [reservedNames] and from each other, numbering a name that is taken: `a`, `a1`, `a2`. */
class NameGenerator(reservedNames: Array<String> = emptyArray()) {
  private val used = reservedNames.toMutableSet()

  fun generateUniqueName(name: String): String {
    var candidate = name
    var n = 1
    while (!used.add(candidate)) candidate = name + n++
    return candidate
  }
}
